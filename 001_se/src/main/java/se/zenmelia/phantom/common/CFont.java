/*
 * Refers to a font either by an index or by an actual Font, optionally with a list of fonts whose
 * first entry is the primary one. When a Font is present, getIndex reports -1 instead of the
 * index.
 */
package se.zenmelia.phantom.common;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CFont
{
    private int index;
    private Font font;
    private ArrayList<Font> fonts;

    public CFont()
    {
    }
    
    public CFont(int index)
    {
        this.index = index;
    }

    public CFont(Font font)
    {
        this.font = font;
    }

    public CFont(Font... fonts)
    {
        // With no fonts nothing is set, so getIndex returns 0 and getFonts returns an empty array.
        if (fonts.length > 0)
        {
            font = fonts[0];

            this.fonts = new ArrayList<Font>(Arrays.asList(fonts));
        }
    }

    public CFont(List<Font> fonts)
    {
        if (fonts.size() > 0)
        {
            font = fonts.get(0);

            this.fonts = new ArrayList<Font>(fonts);
        }
    }

    public int getIndex()
    {
        return font != null ? -1 : index;
    }

    public Font getFont()
    {
        return font;
    }
    
    public Font[] getFonts()
    {
        // Uses a copy of the list first, then the single font, then an empty array.
        return fonts != null ? fonts.toArray(new Font[fonts.size()]) : font != null ? new Font[] {font} : new Font[0];
    }
}
