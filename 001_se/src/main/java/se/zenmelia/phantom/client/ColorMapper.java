/*
 * Maps 1-based color numbers (1..32) to AWT colors through a lazily filled cache in colors, backed
 * by the RGB table colorMap. createColor fills empty cache entries, taking numbers 22, 23, 24, 29,
 * 31 and 32 from the Plaf control background and all others from the table. loadColors overwrites
 * table and cache entries from a server message. clearCache drops only the Plaf-derived entries so
 * they are rebuilt on next use. getColors and setColors take and restore a full snapshot of the
 * cache, and every cache access except loadColors locks on the colors array.
 */
package se.zenmelia.phantom.client;

import java.awt.Color;

import se.zenmelia.phantom.common.Transaction;

public class ColorMapper {
    /**
     * Color numbers start at 1, so number n lives at index n-1 in both colorMap and colors.
     */
    public static final int BLACK = 1;
    public static final int BLUE = 2;
    public static final int RED = 3;
    public static final int PINK = 4;
    public static final int GREEN = 5;
    public static final int CYAN = 6;
    public static final int YELLOW = 7;
    public static final int DARKGRAY = 8;
    public static final int DARKBLUE = 9;
    public static final int DARKRED = 10;
    public static final int DARKPINK = 11;
    public static final int DARKGREEN = 12;
    public static final int DARKCYAN = 13;
    public static final int BROWN = 14;
    public static final int PALEGRAY = 15;
    public static final int WHITE = 16;
    public static final int WINDOWSTATICTEXT = 17;
    public static final int WINDOWTEXT = 18;
    public static final int HELPTEXT = 19;
    public static final int HELPHILITE = 20;
    public static final int OUTPUTTEXT = 21;
    public static final int BUTTONLIGHT = 22;
    public static final int BUTTONMIDDLE = 23;
    public static final int BUTTONDARK = 24;
    public static final int HILITEFOREGROUND = 25;
    public static final int HILITEBACKGROUND = 26;
    public static final int ICONTEXT = 27;
    public static final int SHADOW = 28;
    public static final int DIALOGBACKGROUND = 29;
    public static final int ENTRYFIELD = 30;
    public static final int CUSTOMLIGHT = 31;
    public static final int CUSTOMDARK = 32;

    /* Default color map, indexed by color number - 1 */
    public static final int[] colorMap = {
        0x00000000, // BLACK
        0x000000FF, // BLUE
        0x00FF0000, // RED
        0x00FF00FF, // PINK
        0x0000FF00, // GREEN
        0x0000FFFF, // CYAN
        0x00FFFF00, // YELLOW
        0x00808080, // DARKGRAY
        0x00000080, // DARKBLUE
        0x00800000, // DARKRED
        0x00800080, // DARKPINK
        0x00008000, // DARKGREEN
        0x00008080, // DARKCYAN
        0x00808000, // BROWN
        0x00C0C0C0, // PALEGRAY
        0x00FFFFFF, // WHITE
        0x00000080, // WINDOWSTATICTEXT
        0x00000000, // WINDOWTEXT
        0x00000080, // HELPTEXT
        0x00800000, // HELPHILITE
        0x00000000, // OUTPUTTEXT
        0x00FFFFFF, // BUTTONLIGHT
        0x00C0C0C0, // BUTTONMIDDLE
        0x00808080, // BUTTONDARK
        0x00FFFFFF, // HILITEFOREGROUND
        0x00000080, // HILITEBACKGROUND
        0x00FFFFFF, // ICONTEXT
        0x00C0C0C0, // SHADOW
        0x00C0C0C0, // DIALOGBACKGROUND
        0x00FFFFFF, // ENTRYFIELD
        0x00FFFFFF, // CUSTOMLIGHT
        0x00808080, // CUSTOMDARK
    };

    /**
     * Cache of built colors, where null means not built yet; the array also serves as the lock
     * object for createColor, clearCache, getColors and setColors.
     */
    public static final Color[] colors = new Color[32];

    public static Color createColor(int colorNumber) {
       // Converts the number to an index, and out-of-range numbers fall back to index 0 (BLACK):
       // createColor(0) gives -1 and then 0, createColor(33) gives 32 and then 0.
       --colorNumber;
       if (colorNumber < 0 || colorNumber >= colors.length) {
          colorNumber = 0;
       }
       synchronized (colors) {
          Color color = colors[colorNumber];
          if (color == null) {
              // Switches on the number again (index + 1) so the named constants can be used; the
              // light and dark variants are brighter() and darker() of the same control
              // background.
              switch (colorNumber + 1) {
                 case BUTTONLIGHT:
                 case CUSTOMLIGHT:
                    color = Plaf.getControlBGColor().brighter();
                    break;
                 case BUTTONMIDDLE:
                    color = Plaf.getControlBGColor();
                    break;
                 case BUTTONDARK:
                 case CUSTOMDARK:
                    color = Plaf.getControlBGColor().darker();
                    break;
                 case DIALOGBACKGROUND:
                    color = Plaf.getControlBGColor();
                    break;
                 default:
                    color = new Color(colorMap[colorNumber]);
                    break;
              }
              // The result stays cached until clearCache, setColors or loadColors replaces it.
              colors[colorNumber] = color;
          }
          return color;
       }
    }

    /**
     * Read a color map to be used instead of the default colors.
     * @param msgIn the message used to read data from
     */
    static void loadColors(Transaction msgIn) {
        // Reads (byte number, int definition) pairs until a number of 255 ends the list.
        for (;;) {
            int colorNumber = msgIn.readByte();
            if (colorNumber == 255) {
                break;
            }
            int colorDefinition = msgIn.readLong();
            colorNumber--;
            // The definition has already been read before this check, so skipping a bad number
            // keeps the following pairs aligned with the stream.
            if (colorNumber < 0 || colorNumber >= colorMap.length || colorNumber >= colors.length) {
                continue;
            }
            colorMap[colorNumber] = colorDefinition;
            // Built like the default table's values: the top byte is ignored and the color is
            // opaque.
            colors[colorNumber] = new Color(colorDefinition);
        }
    }

    public static void clearCache() {
        synchronized (colors) {
            // Indexes 21, 22, 23, 28, 30 and 31 hold numbers 22, 23, 24, 29, 31 and 32, the ones
            // built from the control background; table-based colors keep their cached value.
            colors[23] = colors[22] = colors[31]
                = colors[30] = colors[21] = colors[28] = null;
        }
    }

    public static Color[] getColors() {
       synchronized (colors) {
          // Nulls are filled in the copy through createColor, which re-locks colors (Java monitors
          // are reentrant) and also stores each new color in the shared cache.
          Color[] colorsCopy = colors.clone();
          for (int ix = colorsCopy.length; --ix >= 0;) {
             if (colorsCopy[ix] == null) {
                colorsCopy[ix] = createColor(ix + 1);
             }
          }
          return colorsCopy;
       }
    }

    public static void setColors(Color[] newColors) {
       synchronized (colors) {
          // Copies exactly colors.length (32) entries, so newColors needs at least that many or
          // arraycopy throws IndexOutOfBoundsException; null entries are rebuilt lazily by
          // createColor.
          System.arraycopy(newColors, 0, colors, 0, colors.length);
       }
    }
}
