/*
 * Builds a bar of items from a transaction stream and keeps it in step with later updates.
 * readItems decodes the bar flags, font and item list into BarControl objects. Each item is
 * attached to the PJBarVisualComponent, which does the actual layout and is placed north or south
 * in the parent panel's bar container. update either applies per-item state or rebuilds the whole
 * list, then asks the visual component to re-lay out. An item's position in the items vector is
 * the identifier sent in user window events, so item order must match the transaction.
 */
package se.zenmelia.phantom.client;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JComponent;

import se.zenmelia.phantom.common.Transaction;

/**
 * A window position for VCD bars.
 * A PJBar can be located in the top or the bottom position of a container,
 * depending on the situation.
 */
public class PJBar extends JComponent {
	private CUserWindow userWindow;
	boolean northPosition;
	final PPanel parentPanel;
	private int barFlags;
	private Vector<BarControl> items;
	public final PJBarVisualComponent visualBarComponent;
	private Font barFont;
	private int charWidth, rowHeight;
	final boolean editorMode;
	final FontManager fontManager;
	final IImageManager imageManager;
	
	public PJBar(final FontManager fontManager, 
			final IImageManager imageManager, final CUserWindow userWindow, 
			final PPanel parentPanel, final Transaction t, 
			final boolean northPosition) {
		this.fontManager=fontManager;
		this.imageManager=imageManager;
		if (imageManager instanceof ImageManager)
			setVisible(false);
		this.userWindow=userWindow;
		this.parentPanel=parentPanel;
		visualBarComponent=new PJBarVisualComponent(this);
		// readItems runs after visualBarComponent and fontManager are assigned, because items
		// attach to the visual component as they are read.
		editorMode=parentPanel!=null && parentPanel.getPhantomApplet().isEditor();
		readItems(t);
		this.northPosition=northPosition;
		// Without a parent panel the visual component is placed nowhere, and PJBarVisualComponent
		// then queues its children until its first layout.
		if (parentPanel!=null)
			parentPanel.getBarContainer().add(visualBarComponent, 
				northPosition? BorderLayout.NORTH: BorderLayout.SOUTH);
	}

	@Override
	public boolean isFocusTraversable() {
		return false;
	}
	
	void readItems(final Transaction t) {
		items=new Vector<BarControl>();
		// When the bar is given by file name, only the name is consumed, so the bar keeps no items
		// and no font.
		if (t.readBoolean()) { 	// file name
			t.readString();
		}
		else {	// direct def.
			barFlags=t.readUShort();
			rowHeight=t.readUShort();
			// The transmitted rowHeight only selects the font; it is replaced below by the
			// measured font height plus 4.
			barFont=fontManager.getFont(rowHeight+512);
			final Graphics g=Plaf.getGraphics(this);
			g.setFont(barFont);
			final FontMetrics metrics=getFontMetrics(barFont);
			rowHeight=fontManager.getFontHeight(metrics)+4;
			// charWidth is the width of "W" plus 1; the visual component uses ten of these as the
			// minimum width of a variable item.
			charWidth=metrics.stringWidth("W")+1;
			g.dispose();
			boolean hasColorFont=false;
			int length=t.readShort();
			// A negative count means each item is followed by a font id, a foreground byte and a
			// background byte, so -3 means three items, each carrying that extra data.
			if (length<0) {
				length=-length;
				hasColorFont=true;
			}
			BarControl item;
			for (int i=0; i<length; i++) {
				final int type=t.readUShort();
				// The top bit of the type is a flag passed only to the two button classes; the low
				// 15 bits select the item class.
				final boolean fileName=(type & 0x8000)!=0;
				switch (type & 0x7fff) {
				case 0:		// 0: message
					item=new BarMessage(this, t);
					break;
				case 1:		// 1: text
					item=new PJBarTextItem(this, t);
					break;
				case 2:		// 2: host field
					item=new BarHostField(this, t);
					break;
				case 3:		// 3: keyboard indicator
					item=new BarKbdIndicator(this, t);
					break;
				case 4:		// 4: date/time display
					item=new BarDateTime(this, t);
					break;
				case 5:		// 5: button with icon
					item=new PJBarIconButton(this, t, fileName);
					break;
				case 6:
					item=new BarBmpButton(this, t, fileName);
					break;
				case 7:		// 7: bitmap
					item=new PJBarBitmap(this, t);
					break;
				case 8:
					item=new BarSpacer(this, t);
					break;
				case 9:
					item=new BarSpacer2(this, t);
					break;
				default:
					parentPanel.getPhantomApplet().logEvent(
						"PJBar.createBar: type? "+type);
					continue;
				}
				items.addElement(item);
				// A zero font id or a color index of zero or less leaves the item's default
				// unchanged.
				if (hasColorFont) {
					final int fontId=t.readUShort();
					if (fontId!=0)
						item.setFont(fontManager.getFont(fontId));
					final int fgIndex=t.readByte();
					if (fgIndex>0)
						item.setForeground(ColorMapper.createColor(fgIndex));
					final int bgIndex=t.readByte();
					if (bgIndex>0)
						item.setBackground(ColorMapper.createColor(bgIndex));
				}
				item.addTo(visualBarComponent);
			}
		}
	}

	public void update(final Transaction t) {
		// A first byte of 1 rebuilds every item; any other value is followed by pairs of item
		// index and state, ended by 0xff, and each index must lie within items.
		if (t.readByte()!=1)
			while (true) {
				final int itemIdx=t.readByte();
				if (itemIdx==0xff)
					break;
				items.elementAt(itemIdx).readState(t);
			}
		else {
			// removeAll also resets the visual component's cached height, so the relayout below
			// validates and repaints.
			visualBarComponent.removeAll();
			readItems(t);
		}
		// relayout validates and repaints only if the cached height was reset by add or removeAll.
		relayout();
	}
	
	void relayout() {
		visualBarComponent.revalidateIfNeeded();
	}
	
	public void dispose() {
		final Enumeration<BarControl> e=items.elements();
		while (e.hasMoreElements())
			e.nextElement().dispose();
	}

	final Vector<BarControl> getItems() {
		return items;
	}
	
	boolean isScrollable() {
		return (barFlags & 4)!=0;
	}
	
	boolean isFixedWidth() {
		return (barFlags & 32)!=0;
	}

	@Override
	public Font getFont() {
		return barFont;
	}
	
	int getCharWidth() {
		return charWidth;
	}
	
	int getRowHeight() {
		return rowHeight;
	}
	
	/**
	 * Issues a user window event for the item.
	 */
	public void issueActionEvent(final BarControl item) {
		// The item's position in items becomes the identifier of the user window event; an item
		// not in the list sends nothing.
		final int itemIdx=items.indexOf(item);
		if (itemIdx==-1 || itemIdx>=items.size())
			return;		// invalid item (should not happen)
		AEvent.sendUserWindowEvent(userWindow, itemIdx, true, true, null);
	}
	
	/**
	 * Applies the state of program controls to bar items.
	 */
	public void updateStates() {
		final Enumeration<BarControl> e=items.elements();
		while (e.hasMoreElements()) {
			final BarControl item=e.nextElement();
			item.connectControl();
		}
	}
}
