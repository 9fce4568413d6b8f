/*
 * Builds an AWT font from server settings and keeps the style index unchanged. Flag bit 1 means
 * bold and bit 2 means italic. A weight of 400 or more becomes the point size weight/100 (700
 * gives 7.0), while a smaller weight is used directly as the size; FontManager then scales the
 * result.
 */
package se.zenmelia.phantom.client;

import java.awt.Font;

class StyledFont {
    final int fontStyleIndex;
    final Font font;

    StyledFont(Phantom p, FontManager fontManager, String fontName, int fontWeight, int fontStyleFlags,
              int fontStyle) {
        fontStyleIndex = fontStyle;
        int fStyle = 0;
        if ((fontStyleFlags & 1) != 0) {
            fStyle |= Font.BOLD;
        }
        if ((fontStyleFlags & 2) != 0) {
            fStyle |= Font.ITALIC;
        }
        Font baseFont;
        if (fontWeight >= 400) {
            baseFont = new Font(fontName, fStyle, 1);
            float weight = fontWeight / 100f;
            baseFont = baseFont.deriveFont(weight);
        } else {
            baseFont = new Font(fontName, fStyle, fontWeight);
        }
        font = fontManager.deriveScaled(baseFont);
    }
}
