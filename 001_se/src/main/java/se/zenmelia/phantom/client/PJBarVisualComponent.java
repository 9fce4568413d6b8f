/*
 * Lays out a bar's items in one row at absolute positions. Fixed-width items go left to right with
 * scaled gaps, and an item reporting width -1 takes the leftover space. The height is the larger
 * of the bar's row height and the tallest item, plus a scaled margin. It is cached until add or
 * removeAll resets it, and revalidateIfNeeded uses that reset as its signal to validate.
 */
package se.zenmelia.phantom.client;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * The visual component for a bar.
 */
public class PJBarVisualComponent extends JComponent {
	final PJBar bar;
	private int cachedHeight=-1;

	/**
	 * This List stores pending children until the next layout.
	 */
	private ArrayList<JComponent> pendingChildren;
	 
	PJBarVisualComponent(final PJBar bar) {
		this.bar=bar;
		// Bars with no parent panel keep their children in pendingChildren until the first
		// doLayout adds them.
		if (bar.parentPanel==null)
			pendingChildren=new ArrayList<JComponent>();
		setLayout(null);
		enableEvents(AWTEvent.MOUSE_EVENT_MASK | 
			AWTEvent.MOUSE_MOTION_EVENT_MASK);
	}
	
	@Override
	public boolean isFocusTraversable() {
		return false;
	}
	
	void computeHeight() {
		cachedHeight=bar.getRowHeight();
		for (BarControl item: bar.getItems())
			cachedHeight=Math.max(cachedHeight, item.getHeight());
		// With rowHeight 18, items 16 and 22 high and scaleY 1.5, the maximum 22 plus 6 gives 28.
		cachedHeight+=(int) (4*bar.imageManager.getScaleY());
	}
	
	public int getBarHeight() {
		computeHeight();
		return cachedHeight;
	}
	
	@Override
	public void doLayout() {
		if (pendingChildren!=null) {
			for (JComponent comp : pendingChildren)
			{
				super.add(comp);
			}
			pendingChildren=null;
			invalidate();
		}
		computeHeight();
		final double scaleX=bar.imageManager.getScaleX();
		final int spacer=10*bar.getCharWidth();
		int x=(int) (5*scaleX);
		final Dimension size=getSize();
		final int containerWidth=size.width-x, containerHeight=size.height;
		int gap=(int) (7*scaleX);
		BarControl varItem=null;
		
		// First pass: total the fixed widths, adding a gap before each non-spacer; the last item
		// of width -1 becomes the variable item.
		for (BarControl item: bar.getItems()) {
			final int width=item.getWidth();
			if (width==-1)
				varItem=item;
			else {
				if (!item.isSpacer())
					x+=gap;
				x+=width;
			}
		}
		int varWidth=0;
		// With scaleX 1, width 400 (395 usable), fixed items 100 and 50, x is 169; with charWidth
		// 9 the 90-pixel minimum fits, so a non-spacer variable item gets 226.
		if (varItem!=null)
			if (varItem.isSpacer())
				if (x<containerWidth)
					varWidth=containerWidth-x;
				else
					varWidth=(int) (3*scaleX);
			else if (x+spacer<containerWidth)
				varWidth=containerWidth-x;
			else
				varWidth=spacer;
		x=(int) (5*scaleX);	// horiz. position of children
		gap=(int) (7*scaleX);
		// Second pass: each non-spacer is centred vertically, and every width -1 item gets
		// varWidth; spacers only advance x, and the gap follows each item so the totals match the
		// first pass.
		for (BarControl item: bar.getItems()) {
			int width=item.getWidth();
			if (width==-1)
				width=varWidth;
			if (item.isSpacer())
				;
			else {
				final int itemHeight=item.getHeight();
				item.layout(x, (containerHeight-itemHeight)/2,
					width, itemHeight, containerHeight);
				x+=gap;
			}
			x+=width;
		}
	}
	
	@Override
	public Dimension getPreferredSize() {
		return getMinimumSize();
	}
	
	@Override
	public Dimension getMinimumSize() {
		if (cachedHeight<0)
			computeHeight();
		// Only the height is reported; width is left to the parent's layout.
		return new Dimension(0, Math.max(0, cachedHeight));
	}

	public void add(JComponent toInclude)
	{
		// Resetting the height makes the next revalidateIfNeeded validate.
		cachedHeight=-1;
		if (pendingChildren!=null)
			pendingChildren.add(toInclude);
		else
			super.add(toInclude);
	}
	
	@Override
	public void removeAll() {
		cachedHeight=-1;
		super.removeAll();
	}
	
	void revalidateIfNeeded() {
		if (cachedHeight<0) {
			validate();
			repaint();
		}
	}
}
