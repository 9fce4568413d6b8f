package se.zenmelia.phantom.common;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * A one-pixel, two-colour frame.
 */
public class ThinBorder extends AbstractBorder{
	/**
	 * Identifies a border that rises above the surface of a component.
	 */
	public static final int RAISED = 0;
	
	/**
	 * Identifies a border that is lowered below the surface of a component.
	 */
	public static final int LOWERED = 1;

	/**
	 * Identifies a thin line border.
	 */
	public static final int LINE = 2;
	
	private transient Color topLeftColor, bottomRightColor;
	
	/**
	 * Creates a border of one of the following border styles:
	 * <pre>
	 * <ul>
	 * <li> RAISED
	 * <li> LOWERED
	 * <li> LINE
	 * </ul>
	 * </pre>
	 * @param border The desired border style.
	 */
	public ThinBorder(int border){
		// Any value other than RAISED or LOWERED, LINE included, draws all four sides gray.
		switch (border){
			case RAISED:
				topLeftColor = Color.white;
				bottomRightColor = Color.gray;
				break;
			case LOWERED:
				topLeftColor = Color.gray;
				bottomRightColor = Color.white;
				break;
			default:
				topLeftColor = bottomRightColor = Color.gray;
				break;
		}
	}
	
	/**
	 * Paints the actual border.
	 * @param c The component for which this border is being painted.
	 * @param g The paint graphics.
	 * @param x The x position of the painted border.
	 * @param y The y position of the painted border.
	 * @param width The width of the painted border.
	 * @param height The height of the painted border.
	 */
	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height){
		Color	bc=g.getColor();
		int		h=height,w=width;
		// Drawing works in coordinates relative to the border's own origin. The translation is
		// undone below, and the colour restored, so the shared Graphics is returned unchanged.
		g.translate(x,y);
		g.setColor(topLeftColor);
		// The left and top edges take topLeftColor; the top edge starts at x=1 to avoid drawing
		// the corner twice.
		g.drawLine(0,0,0,h-1);
		g.drawLine(1,0,w-1,0);
		g.setColor(bottomRightColor);
		// The right edge stops at h-2 so the bottom-right pixel is drawn once. For w=10 and h=5,
		// the bottom row spans x 1 to 9 at y=4, and the right edge spans y 1 to 3 at x=9.
		g.drawLine(1,h-1,w-1,h-1);
		g.drawLine(w-1,1,w-1,h-2);
		g.translate(-x,-y);
		g.setColor(bc);
	}

	/**
	 * Returns the insets of the border.
	 * @param c The component for which this border insets value applies.
	 */
	@Override
	public Insets getBorderInsets(Component c){
		// The order is Insets(top, left, bottom, right), giving top 2, left 1, bottom 2, right 1.
		return new Insets(2,1,2,1);
	}
	
	/**
	 * Reinitialize the insets parameter with this Border's current Insets. Does not allocate an Insets object.
	 * @param c The component for which this border insets value applies.
	 * @param insets The Insets object to be reinitialised.
	 * @return The reinitialized <CODE>insets</CODE> parameter is returned.
	 */
	@Override
	public Insets getBorderInsets(Component c, Insets insets){
		// Writes into the caller's object and allocates nothing.
		insets.right = 2;
		insets.left = 2;
		insets.bottom = 1;
		insets.top = 1;
		return insets;
	}
}
