/*
 * Pairs a foreground and a background ColorItem. Items are cloned on the way in and on the way
 * out, so callers cannot change the stored items through their own references.
 */
package se.zenmelia.phantom.common;

public class Colors implements Cloneable
{
    private final ColorItem foreground;
    private final ColorItem background;

    public Colors()
    {
        foreground = new ColorItem();
        background = new ColorItem();
    }

    public Colors(ColorItem fg, ColorItem bg)
    {
        foreground = fg.clone();
        background = bg.clone();
    }

    public ColorItem getForeground()
    {
        return foreground.clone();
    }

    public ColorItem getBackground()
    {
        return background.clone();
    }

    public void append(Transaction tran)
    {
        // ToDo: Not done
    }

    public void set(Transaction tran)
    {
        // ToDo: Not done
    }

    @Override
    public Colors clone()
    {
        try
        {
            // The copy shares the same two ColorItem objects as the original, while the getters
            // still hand out clones.
            return (Colors) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            return null;
        }
    }
}
