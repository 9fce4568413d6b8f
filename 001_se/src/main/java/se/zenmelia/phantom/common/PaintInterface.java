/*
 * One method hands an implementer a Graphics, a TerminalWindow and an x, y, width, height area.
 */
package se.zenmelia.phantom.common;

import java.awt.Graphics;

public interface PaintInterface {
	public void paint(Graphics g,TerminalWindow aFrame,int x,int y,int width,int height);
}
