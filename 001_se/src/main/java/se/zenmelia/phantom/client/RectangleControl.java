package se.zenmelia.phantom.client;

import java.awt.Container;

import se.zenmelia.phantom.common.Transaction;

/**
 * Rectangle and round rectangle visualization component.
 * 
 */
class RectangleControl extends PControl
{
    private PJRectangle rectangle;

	@Override
	void create(PPanel panel, int index, Container container, Transaction t, int version)
	{
		super.create(panel, index, container, t, version);
		// Type 10 draws a filled rectangle; any other type draws an outline.
		boolean filled = getType() == 10;
		int color = t.readByte();
		int ellipseParam = t.readByte();
		// Bit 0x80 marks a negative value; e.g. 0x85 becomes -5.
		if((ellipseParam & 0x80) != 0)
			ellipseParam = -(ellipseParam & 0x7f);
		rectangle = new PJRectangle(filled, ellipseParam, color, panel.getContainer().getBackground());
		initComponent(rectangle);
	}
	
	@Override
	void update2(Transaction t)
	{
		super.update2(t);
	}
}
