/*
 * Holds a color either as an index or as an explicit Color. Each setter clears the other form, and
 * getIndex returns -1 whenever a Color is set.
 */
package se.zenmelia.phantom.common;

import java.awt.Color;

public class ColorItem implements Cloneable
{
    private int index;
    private Color color;

    public void set(int index)
    {
        this.index = index;
        this.color = null;
    }

    public void set(Color color)
    {
        this.color = color;
        this.index = 0;
    }

    public int getIndex()
    {
        return color != null ? -1 : index;
    }

    public Color getColor()
    {
        return color;
    }

    @Override
    public ColorItem clone()
    {
        try
        {
            // Cannot throw, because the class implements Cloneable.
            return (ColorItem) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            return null;
        }
    }
}
