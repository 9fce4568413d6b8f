/*
 * Transparent overlay that shows a wait cursor and swallows mouse input while the panel is busy or
 * locked, and lets the user drag a rectangle over the panel to copy it. A plain button-1 press
 * starts a selection in beginSelection, dragSelection grows it and shows the overlay once the
 * pointer is 20 pixels away, and endSelection captures an image and the panel's text inside it. A
 * later press inside the rectangle opens a Copy/Append menu or starts a drag export of the
 * captured data; any other press discards it. dragStart and dragging together hold the selection
 * state that painting, event handling and the clipboard actions share.
 */
package se.zenmelia.phantom.client;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

public class GlassPane extends JComponent implements ActionListener {

	public static final Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	public static final Cursor defaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	
	private PPanel panel;
	private Point dragStart, dragEnd;
	private boolean dragging;
	private static final Color selectionFill = new Color(178, 209, 239, 64);
	private static final Color selectionBorder = new Color(71, 161, 251, 225);
	
	/**
	 * Filled by captureSelection and read by the clipboard action and the transferable; cleared
	 * with the selection.
	 */
	private Image copiedImage;
	private String copiedText;
	/**
	 * Built on first use and reused, with its Append item re-enabled on each show.
	 */
	private PopupMenu contextMenu;
	
	
	public GlassPane(PPanel panel, boolean busy) {
		this.panel = panel;
		
		// Starts hidden; enableEvents lets processEvent receive mouse events without listeners.
		setVisible(false);
		enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
	}
	
	
	public void setPPanel(PPanel p) {
		panel = p;
	}
	
	
	void setBusy(boolean busy) {
		boolean on = busy;
		PPanel panel = this.panel;
		boolean opaque = false;
		// A locked panel keeps the overlay shown whatever busy says.
		if (panel != null && panel.isPanelLocked()) {
			opaque = true;
			on = true;
		}
		// Visibility already matches, so only the cursor is refreshed: for an unlocked busy panel,
		// and otherwise only for an application panel.
		if (on == isVisible()) {
			if (opaque != on || panel != null && panel.isApplicationPanel()) {
				setCursor(busy? waitCursor : defaultCursor);
				setWaitCursor(getTopLevelAncestor(), busy);
			}
			return;
		}

		if (on) {
			setVisible(true);
			setCursor(waitCursor);
		}
		else {
			setCursor(defaultCursor);
			setVisible(false);
		}
		// Showing or hiding for busy state drops any selection.
		clearSelection();
		setWaitCursor(getTopLevelAncestor(), on);
	}
	
	
	@Override
	protected void processEvent(AWTEvent e) {
		boolean stop = false;
		if (e instanceof MouseEvent && isVisible()) {
			final MouseEvent me = (MouseEvent)e;
			final int id = e.getID();
			final PPanel panel = this.panel;
			final boolean button1Down = (me.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) != 0;

			// Except on exit, events are consumed and stopped unless the session is unlocked, the
			// panel is an application panel or topmost, and button 1 is held.
			if (id != MouseEvent.MOUSE_EXITED) {
				boolean wait = true;
				if (panel != null) {
					SessionManager SM = panel.getSessionManager();
					wait = SM.isSessionLocked();
					if (!wait && !panel.isApplicationPanel)
						wait = (panel.getFrame() != SM.getTopMostPanel());
				}
				if (wait || !button1Down) {
					setCursor(wait? waitCursor : defaultCursor);
					me.consume();
					stop = true;
				}
			}

			if (id == MouseEvent.MOUSE_PRESSED) {
				// Bring the clicked panel's session to front
				if (panel != null) {
					SessionManager.Session current = panel.getSessionManager().getCurrentSession();
					if (current != null) {
						SessionManager.Session panelSession = panel.getSession();
						if (panelSession != null && current != panelSession) {
							// Selects the internal frame of that session's last panel; a vetoed or
							// failing selection is ignored.
							int c = panelSession.getPanelCount();
							if (c >= 0) {
								PPanel topPanel = panelSession.getPanel(c - 1);
								if (topPanel != null) {
									Container C = topPanel.getFrame();
									if (C instanceof JInternalFrame) {
										try { ((JInternalFrame)C).setSelected(true); }
										catch (Exception x) {}
									}
								}
							}
						}
					}
	
					// A press inside a finished selection opens the menu or starts a drag copy,
					// then returns without passing the event on.
					if (
							dragStart != null
							&& dragging
							&& selectionBounds().contains(me.getPoint())
					) {
						me.consume();
	
						if (Plaf.isContextMenu(me))
							showContextMenu(me.getX(), me.getY());
						else {
							TransferHandler TH = createTransferHandler();
							TH.exportAsDrag(this, me, TransferHandler.COPY);
						}
						return;
					}
				}
	
				// Any other press discards the captured data and hides the overlay.
				if (dragStart != null)
					resetSelection();	// discard captured data
			}

		}
		if (!stop)
			super.processEvent(e);
	}
	
	
	public static void setWaitCursor(final Component c, final boolean doIt) {
		if (c == null)
			return;

		c.setCursor(doIt? waitCursor : defaultCursor);
	}
	
	
	void beginSelection(final MouseEvent e) {
		// Starts only when the overlay is hidden, no selection exists and button 1 is the sole
		// button or modifier down.
		if (!isVisible()
				&& dragStart == null
				&& (e.getModifiersEx() & (InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK | InputEvent.META_DOWN_MASK | InputEvent.ALT_DOWN_MASK | InputEvent.BUTTON1_DOWN_MASK | InputEvent.BUTTON2_DOWN_MASK | InputEvent.BUTTON3_DOWN_MASK))==InputEvent.BUTTON1_DOWN_MASK
		) {
			dragging = false;
			// Converted to this pane's coordinates and clamped so the rectangle stays inside it.
			dragStart = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), this);
			clampPoint(dragStart);
			dragEnd = dragStart;
			e.consume();
			return;
		}
		// Anything else clears the selection and hides the overlay unless the panel is locked.
		clearSelection();
		setBusy(false);
	}


	/**
	 * Normalises the two corners: start (50,40) and end (10,70) give x 10, y 40, width 40, height
	 * 30.
	 */
	private Rectangle selectionBounds() {
		int x1 = Math.min(dragStart.x, dragEnd.x);
		int y1 = Math.min(dragStart.y, dragEnd.y);
		return new Rectangle(x1, y1, Math.max(dragStart.x, dragEnd.x) - x1, Math.max(dragStart.y, dragEnd.y) - y1);
	}
	
	
	private void updateSelection(final Point p) {
		Rectangle r = selectionBounds();
		dragEnd = p;
		// Repaints old and new bounds together, grown by one pixel each side, so the previous
		// border is erased.
		r = r.union(selectionBounds());
		r.x--;
		r.y--;
		r.width += 2;
		r.height += 2;
		repaint(r);
	}


	@Override
	public void paint(Graphics g) {
		if (dragStart != null && dragging) {
			Rectangle r = selectionBounds();
			int x1 = r.x;
			int y1 = r.y;
			int w = r.width;
			int h = r.height;
			g.setColor(selectionFill);
			// Fill is inset by one pixel; drawRect draws the border one pixel past width and
			// height.
			g.fillRect(x1 + 1, y1 + 1, w - 1, h - 1);
			g.setColor(selectionBorder);
			g.drawRect(x1, y1, w, h);
		}
	}


	/**
	 * Keeps the point within 0 to width-1 and 0 to height-1.
	 */
	private void clampPoint(Point p) {
		if (p.x < 0)
			p.x = 0;
		int x2 = getWidth();
		if (p.x >= x2)
			p.x = x2 - 1;
		if (p.y < 0)
			p.y = 0;
		int y2 = getHeight();
		if (p.y >= y2)
			p.y = y2 - 1;
	}


	void dragSelection(final MouseEvent e) {
		if (dragStart == null)
			return;

		Point p = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), this);
		clampPoint(p);
		// Until the pointer is 20 pixels from the start, events are not consumed, so the component
		// below still gets them, and no rectangle is drawn.
		if (!dragging)
			if (p.distance(dragStart) >= 20) {
				dragging = true;
				setVisible(true);
			}
		if (!p.equals(dragEnd))
			updateSelection(p);
		if (dragging)
			e.consume();
	}
	
	
	private TransferHandler createTransferHandler() {
		// Refuses every import and only offers copy.
		TransferHandler TH = new TransferHandler() {
			private InputEvent me;

			@Override
			public boolean canImport(JComponent comp, DataFlavor[] flavors) {
				return false;
			}
			
			@Override
			public boolean canImport(TransferHandler.TransferSupport support) {
				return false;
			}
			@Override
			public boolean importData(JComponent comp, Transferable t) {
				return false;
			}

			@Override
			public boolean importData(TransferHandler.TransferSupport support) {
				return false;
			}
			
			@Override
			protected Transferable createTransferable(JComponent c) {
				// Control held: image only
				return Plaf.createTransferable(me.isControlDown()? null : copiedText, copiedImage);
			}
			
			@Override
			public void exportAsDrag(JComponent comp, InputEvent e, int action) {
				// Keeps the starting event so createTransferable can check whether Control was
				// held.
				me = e;
				super.exportAsDrag(comp, e, action);
			}
			
			@Override
			protected void exportDone(JComponent c, Transferable t, int action) {
				// Whether or not the drop completed, the selection is discarded and the overlay
				// hidden.
				resetSelection();
			}
			
			@Override
			public int getSourceActions(JComponent c) {
				return COPY;
			}
		};
		setTransferHandler(TH);
		return TH;
	}
	
	
	void endSelection(final MouseEvent e) {
		if (dragStart == null)
			return;

		dragSelection(e);
		// A drag under 20 pixels is treated as a click and leaves no selection.
		if (!dragging) {
			clearSelection();
			return;
		}
		
		e.consume();

		if (!captureSelection()) {
			clearSelection();
			return;
		}
	}
	
	
	/**
	 * Repaints the parent so the rectangle disappears; does nothing without a selection.
	 */
	private void clearSelection() {
		if (dragStart != null) {
			copiedImage = null;
			copiedText = null;

			dragging = false;
			dragStart = null;
			getParent().repaint();
		}
	}
	
	
	void resetSelection() {
		clearSelection();
		setBusy(false);
	}
	
	
	private void showContextMenu(final int x, final int y) {
		MenuItem file;
		if (contextMenu == null) {
			contextMenu = new PopupMenu();
			contextMenu.setFont(FontManager.getInstance().DEFAULT);
			
			// Copy, separator and Append are added in that order, so the separator is item 1 and
			// Append item 2.
			Mnemonic m = new Mnemonic(LocalizedText.getText(42, "~Copy"));
			file = new MenuItem(m.getText());
			m.applyActionCommand(file);
			file.addActionListener(this);
			contextMenu.add(file);

			contextMenu.addSeparator();
			
			m = new Mnemonic(LocalizedText.getText(48, "~Append"));
			file = new MenuItem(m.getText());
			m.applyActionCommand(file);
			file.addActionListener(this);
			contextMenu.add(file);
			
			getParent().add(contextMenu);
		}
		else
			file = contextMenu.getItem(2);	// the cached Append item

		// Append is enabled only when the clipboard holds text.
		file.setEnabled(hasClipboardText());
		
		contextMenu.show(getParent(), x, y);
	}
	
	
	private boolean hasClipboardText() {
		return (Plaf.getClipboardString() != null);
	}
	
	
	private boolean captureSelection() {
		copiedImage = null;
		copiedText = null;
		if (dragStart != null && dragging) {
			boolean wasDragging = dragging;
			// While dragging is false, this pane's paint draws no rectangle; it is restored after
			// rendering.
			dragging = false;
			Container C = panel.getFrame();
			// Converted from the parent's coordinates to the frame's before cropping.
			Rectangle r = SwingUtilities.convertRectangle(getParent(), selectionBounds(), C);
			
			Image pi = ComponentPrinter2D.createPrintImage(C, new Dimension());
			if (pi != null) {
				copiedImage = C.createImage(r.width, r.height);
				Graphics g = copiedImage.getGraphics();
				// Copies the selected area of the rendered frame into a new image of the same
				// size.
				g.drawImage(pi, 0, 0, r.width, r.height, r.x, r.y, r.x + r.width, r.y + r.height, C);
				g.dispose();
			}
			
			dragging = wasDragging;

			copiedText = panel.getTextInRectangle(r);
			// Returns true even if no image could be made; actionPerformed then writes nothing to
			// the clipboard.
			return true;
		}
		return false;
	}
	
	
	@Override
	public void actionPerformed(final ActionEvent e) {
		if (dragStart == null)
			return;

		// Writes only when both image and text exist, then always clears the selection and hides
		// the overlay.
		if (copiedImage != null && copiedText != null) {
			String content = copiedText;
			// "A" is the Append command: prefix the current clipboard text
			if (e.getActionCommand().equals("A")) {
				String prefs = Plaf.getClipboardString();
				if (prefs != null) {
					// Clipboard "abc" plus selection "def" becomes "abc\r\ndef"; text already
					// ending in "\n" gets no separator.
					if (!prefs.endsWith("\n"))
						prefs += "\r\n";
					content = prefs + content;
				}
			}
			Plaf.setClipboard(content, copiedImage);
		}
		
		clearSelection();
		setBusy(false);
	}
}
