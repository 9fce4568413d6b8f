package se.zenmelia.phantom.client;

/**
 * This holds the location and size of a control
 */
public class Bounds
{
    public int x, y, cx, cy;
}
