package se.zenmelia.phantom.client;

import java.awt.Color;
import java.awt.Container;

import javax.swing.JScrollPane;
import javax.swing.border.EtchedBorder;

import se.zenmelia.phantom.common.Transaction;

/**
 * Scroll pane visualization component.
 * 
 */
class ScrollPaneControl extends PControl
{
	private PJScrollPane scrollPane;

	@Override
	void create(PPanel panel, int index, Container container, Transaction t, int version)
	{
		super.create(panel, index, container, t, version);

		int borderFlags = t.readByte();
		// Bit 1 adds an etched border; bits 2 and 4 force horizontal and vertical scrollbars on,
		// otherwise they are never shown.
		scrollPane = new PJScrollPane(panel, 
			(borderFlags & 1) == 0 ? null : new EtchedBorder(
			    ColorMapper.createColor(31), 
			    ColorMapper.createColor(32)));
		
		int hPolicy = (borderFlags & 2) == 0 ? JScrollPane.HORIZONTAL_SCROLLBAR_NEVER : 
			JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS;
		scrollPane.setHorizontalScrollBarPolicy(hPolicy);

		int vPolicy = (borderFlags & 4) == 0 ? JScrollPane.VERTICAL_SCROLLBAR_NEVER : 
			JScrollPane.VERTICAL_SCROLLBAR_ALWAYS;
		scrollPane.setVerticalScrollBarPolicy(vPolicy);
		
		Color frameBackground = container.getBackground();
		scrollPane.setBackground(frameBackground);
		
		// Child controls go in this inner panel, which takes the frame background and the panel
		// font.
		Container sub = scrollPane.getPanel();
		sub.setBackground(frameBackground);
		sub.setFont(panel.getContainer().getFont());
        initComponent(scrollPane);
	}
	
	Container getViewport()
	{
		return scrollPane.getPanel();
	}
}
