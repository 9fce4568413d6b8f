/*
 * Keeps a local copy of one host terminal screen, shows it in its own JFrame or inside a panel's
 * internal frame, and turns the user's keys, characters, clicks and clipboard actions into
 * transactions sent through the Phantom instance. Host commands come in through processCommand,
 * which updates the character and attribute arrays, re-scans the changed rows for hot spots and
 * repaints them. It then reads the lock state back from the TerminalWindow and replays any keys
 * queued while the keyboard was locked. Typing goes to the FieldManager while the host has handed
 * over local field input, and to the host otherwise. Window moves, resizes and closes are saved
 * back into the Terminal so the next window opens with the same bounds and maximized state.
 */
package se.zenmelia.phantom.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenuBar;
import javax.swing.WindowConstants;

import se.zenmelia.phantom.common.HotSpot;
import se.zenmelia.phantom.common.TerminalWindow;
import se.zenmelia.phantom.common.TerminalWindowListener;
import se.zenmelia.phantom.common.Transaction;
import se.zenmelia.phantom.common.Utilities;

// Client-side owner of one terminal window: keeps the screen characters and attributes,
// buffers keystrokes while the host is busy, sends input to the host and supplies
// hot spots to the TerminalWindow.
public class TerminalWindowInstance implements ComponentListener, WindowListener, VetoableChangeListener, CloseWindow, TerminalWindowListener {
	private final Phantom phantom;
	final Terminal terminal;
	JFrame frame;
	PanelFrame internalFrame;
	PPanel panel;
	private PopupMenuController popupMenu;
	/**
	 * Screen size and cursor as last set by the host; a cell index is always cursorX + cursorY *
	 * columns, so with 80 columns the cell at column 5 of row 1 is index 85.
	 */
	int columns, rows, cursorX, cursorY;
	/**
	 * Row-major screen cells; the 2000-cell start size fits 80 by 25, but the first loadScreen
	 * replaces both arrays because columns and rows start at 0.
	 */
	char[] chars = new char[2000];
	int[] attributes = new int[2000];
	TerminalWindow terminalWindow;
	private FieldManager inputState;
	boolean insertMode;
	/**
	 * Queue of Character and Integer (mapped key) entries typed while the keyboard is locked; it
	 * is null outside terminal mode, and then nothing is buffered.
	 */
	private Vector<Object> pendingKeys;
	/**
	 * locked mirrors the TerminalWindow lock, hostBusy is set by command 15 and cleared only once
	 * the lock is gone, and flushingKeys stops flushPendingKeys from re-entering its replay loop.
	 */
	private boolean locked, hostBusy, flushingKeys;
	private PMenu menu;
	/**
	 * One hot spot list per screen row, indexed by row number; updateHotSpots swaps in a new list
	 * object for a row whenever that row's hot spots change.
	 */
	private final List<HotSpot>[] hotSpots = new List[64];
	/**
	 * True only for the constructor that draws into the panel's existing frame, which changes how
	 * close, componentMoved and the bounds report behave.
	 */
	private boolean internal;

	/**
	 * Builds a separate top-level frame. The content pane stays hidden and the menu bar is moved
	 * over from the panel's own frame before the screen is shown, and the saved bounds (or the
	 * default bounds grown by the menu bar height) are applied before showing. It is displayed
	 * only outside the editor, and it is maximized when the last session state says so, or when
	 * there is no saved state (negative index) and the terminal was maximized.
	 */
	TerminalWindowInstance(Terminal terminal, PPanel panel, Transaction t, String title, boolean doUnlock, boolean hasBarComponent) {
		this.terminal = terminal;
		this.panel = panel;
		phantom = terminal.phantom;
		init();
		frame = new PJFrame(null, false);
		frame.setTitle(title);
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(this);
		JMenuBar menuBar = null;
		JFrame currentFrame = null;
		Container contentPane = frame.getContentPane();
		contentPane.setVisible(false);
		createWindow(frame, contentPane);
		loadScreen(t);
		if (panel != null) {
			Container container = panel.getFrame();
			if (container instanceof JFrame) {
				currentFrame = (JFrame)container;
				frame.setIconImage(currentFrame.getIconImage());
			}
			menu = panel.getMenu();
			if (menu != null) {
				frame.setTitle(panel.title);
				menuBar = menu.getMenuBar(false);
				if (menuBar != null) {
					if (currentFrame != null) currentFrame.setJMenuBar(null);
					menuBar.setVisible(false);
					frame.setJMenuBar(menuBar);
					// Without a bar component the window must be taller by the menu bar, because
					// the terminal area keeps its own height.
					if (!hasBarComponent) terminal.bounds.height += menuBar.getPreferredSize().height;
				}
			}
			attachBarComponent(contentPane, menuBar, hasBarComponent);
		}
		Rectangle bounds = (terminal.savedBounds != null)? terminal.savedBounds : terminal.bounds;
		frame.setBounds(bounds);
		phantom.removeConnectWindow();
		if (menuBar != null) menuBar.setVisible(true);
		contentPane.setVisible(true);
		if (doUnlock && panel != null) panel.getSessionManager().setLockState(false);
		if (!phantom.isEditor()) {
			frame.show();
			frame.toFront();
			if ((terminal.lastSessionIndex == 1) || (terminal.maximized && terminal.lastSessionIndex < 0)) Plaf.maximize(frame);
			PFocusManager.setFocus(terminalWindow);
			frame.repaint();
		}
		frame.addComponentListener(this);
		TraceInterface tracer = phantom.getTraceInterface();
		if (tracer != null) tracer.onTerminalDisplayed(terminalWindow);
	}

	/**
	 * Reuses the panel's PanelFrame: the first component of the bar container is replaced by a new
	 * content panel, and the frame is then clamped inside its parent. For example, with a parent
	 * 800 wide (pw 799), x 600 and width 300, the right edge 900 overflows, so x becomes 499; a
	 * frame larger than the parent ends up at 0.
	 */
	TerminalWindowInstance(Terminal terminal, PPanel panel, Transaction t, String title) {
		this.terminal = terminal;
		this.panel = panel;
		phantom = terminal.phantom;
		internal = true;
		init();
		PanelFrame panelFrame = (PanelFrame)panel.getFrame();
		Container barContainer = panel.getBarContainer();
		PJPanel contentPanel = new PJPanel(panel, new BorderLayout());
		barContainer.remove(0);
		barContainer.add(contentPanel, BorderLayout.CENTER);
		createWindow(panelFrame, contentPanel);
		panelFrame.lastFocusOwner = terminalWindow;
		loadScreen(t);
		menu = panel.getMenu();
		Rectangle bounds = (terminal.savedBounds != null) ? terminal.savedBounds : terminal.bounds;
		int x = panelFrame.getX();
		int y = panelFrame.getY();
		int width = bounds.width;
		int height = bounds.height;
		Container parent = panelFrame.getParent();
		int pw = parent.getWidth() - 1;
		int ph = parent.getHeight() - 1;
		if (x + width > pw) x = pw - width;
		if (y + height > ph) y = ph - height;
		if (x < 0) x = 0;
		if (y < 0) y = 0;
		panelFrame.setBounds(x, y, width, height);
		panelFrame.show();
		PFocusManager.setFocus(terminalWindow);
		panelFrame.repaint();
		panelFrame.addComponentListener(this);
		TraceInterface tracer = phantom.getTraceInterface();
		if (tracer != null) tracer.onTerminalDisplayed(terminalWindow);
	}

	/**
	 * Moves the first PJBarVisualComponent found in the panel's bar container to the north of the
	 * new content pane; at most one component is moved, and the bounds grow by its height plus 2
	 * only when there is a menu bar and no bar component was announced.
	 */
	private void attachBarComponent(Container contentPane, JMenuBar menuBar, boolean hasBarComponent) {
		Container container = panel.getBarContainer();
		int i = 0;
		int n = container.getComponentCount();
		while (i < n) {
			Component comp = container.getComponent(i);
			if (comp instanceof PJBarVisualComponent) {
				container.remove(i);
				contentPane.add(BorderLayout.NORTH, comp);
				if (menuBar != null) {
					if (!hasBarComponent) terminal.bounds.height += comp.getPreferredSize().height + 2;
					((PhantomMenuBar)menuBar).setBorderPainted(true);
				}
				break;
			} else i++;
		}
	}

	/**
	 * Must run before createWindow, because clearScreen clears the hot spot lists made here; only
	 * the panel's first popup menu is used.
	 */
	private void init() {
		initPendingKeys();
		for (int i = 0; i < 64; i++) hotSpots[i] = new ArrayList<>();
		if (panel != null) {
			PopupMenuController[] popupMenus = panel.popupMenus;
			if (popupMenus != null) popupMenu = popupMenus[0];
		}
	}

	/**
	 * For a separate frame, bounds are saved only when the window is not maximized, and the
	 * maximized flag is updated as a side effect of the test. For an internal frame owned
	 * elsewhere, it is saved as normal bounds when maximized and plain bounds otherwise; the
	 * internal variant only drops its listener.
	 */
	void close() {
		terminalWindow.dispose();
		if (internalFrame != null) {
			if (internal) internalFrame.removeComponentListener(this);
			else if (internalFrame.isShowing() && internalFrame.isVisible()) terminal.bounds = (terminal.maximized = internalFrame.isMaximum()) ? Plaf.getNormalBounds(internalFrame) : internalFrame.getBounds();
			Utilities.disposeInternalFrame(internalFrame);
			internalFrame = null;
		} else if (frame != null) {
			if (frame.isVisible() && !(terminal.maximized = Plaf.isMaximized(frame))) terminal.bounds = frame.getBounds();
			frame.setVisible(false);
			frame.dispose();
			frame = null;
		}
	}
	
	void setup(TerminalWindow.SetUp setUp) {
		terminalWindow.setup(setUp);
		clearHotSpots();
		// Rebuilds hot spots over the whole screen once its size is known, since the new setup may
		// change which hot spot types are active.
		if (columns != 0 && rows != 0) updateHotSpots(0, columns * rows - 1);
	}
	
	void clearHotSpots() {
		for (int i = 0; i < 64; i++) hotSpots[i].clear();
	}

	void setTitle(String title) {
		if (frame != null) frame.setTitle(title);
		else if (internalFrame != null) internalFrame.setTitle(title);
	}

	@Override
	public boolean onActivateMenu(boolean popup) {
		if (popup) {
			if (popupMenu != null) {
				Point p = terminalWindow.getCursorPoint();
				popupMenu.showPopup(terminalWindow, p.x, p.y);
				return true;
			}
		}
		else {
			if (panel != null) {
				panel.getMenu().openFirstMenu();
				return true;
			}
		}
		return true;
	}

	@Override
	public boolean onActivateMenu(char c) {
		if (panel != null) {
			panel.getMenu().handleMnemonic((KeyEvent)null, (int)c, 0);
			return true;
		}
		return false;
	}

	@Override
	public boolean onPopup(MouseEvent e) {
		if (popupMenu != null && panel != null && panel.isLastPanel()) {
			e.consume();
			popupMenu.showPopup(e.getComponent(), e.getX(), e.getY());
			return true;
		}
		else return false;
	}

	@Override
	public void vetoableChange(PropertyChangeEvent e) throws PropertyVetoException {
		if (e.getPropertyName().equals(JInternalFrame.IS_SELECTED_PROPERTY)) {
			if (((Boolean)e.getNewValue()).booleanValue() && panel != null && !panel.isLastPanel()) throw new PropertyVetoException("", null);
		}
	}

	private void createWindow(Container window, Container container) {
		// The terminal window shares the chars and attributes arrays by reference, so it sees
		// writes to them until setScreenSize hands over new arrays.
		terminalWindow = phantom.createTerminalWindow(window, container, terminal.colors, LocalizedText.getText(23), LocalizedText.getText(22), LocalizedText.getText(21), LocalizedText.getText(46), LocalizedText.getText(47), columns, rows, 0, 0, chars, attributes, this);
		terminalWindow.setup(terminal.windowSetUp);
		// Hot spot lists are handed to the window only when key hot spots or hyperlinks are
		// enabled.
		if (terminal.keyHotSpotActive || terminal.hyperlinkActive) terminalWindow.setup(hotSpots);
		clearScreen();
	}
	
	/**
	 * Order matters: the command may change the lock, the lock is read back from the window, and
	 * only then are queued keys replayed against the new state.
	 */
	void processCommand(int code, Transaction t) {
		dispatchCommand(code, t);
		locked = terminalWindow.isLocked();
		flushPendingKeys();
	}

	@Override
	public void windowActivated(WindowEvent event) {
		if (terminalWindow != null) PFocusManager.setFocus(terminalWindow);
	}

	@Override
	public void windowClosing(WindowEvent e) {
		if (frame != null) onCloseWindow();
	}

	@Override
	public void windowOpened(WindowEvent event) {}

	@Override
	public void windowIconified(WindowEvent event) {}

	@Override
	public void windowDeiconified(WindowEvent event) {}

	@Override
	public void windowDeactivated(WindowEvent event) {}

	@Override
	public void windowClosed(WindowEvent event) {}

	@Override
	public void onCloseWindow() {
		phantom.getSessionManager().setLock();
		Transaction t = new Transaction();
		t.appendByte(7);
		phantom.sendTransaction(t);
	}

	private void clearScreen() {
		// Blank cells get attribute 2: foreground 2 on background 0, so updateHotSpots still scans
		// them.
		for (int i = chars.length - 1; i >= 0; i--) {
			chars[i] = ' ';
			attributes[i] = 2;
		}
		for (int i = 0; i < 64; i++) hotSpots[i].clear();
		terminalWindow.repaint();
	}

	void initPendingKeys() {
		// Called whenever the queue must be dropped: host busy, field input ending, or a key that
		// resets input.
		pendingKeys = (terminal.terminalMode)? new Vector<Object>() : null;
	}

	void finishInput(Transaction transaction) {
		if (inputState != null) {
			inputState.resyncFields(transaction);
			inputState = null;
		}
	}

	void clearInsertMode() {
		// Only matters when lines do not wrap; the FieldManager is told so it can report the mode
		// change with its next update.
		if (!terminal.wrapLines && insertMode) {
			if (inputState != null) inputState.insertModeChanged = true;
			terminalWindow.setInsertMode(insertMode = false);
		}
	}

	@Override
	public void sendKey(KeyEvent e, boolean rightCtrl) {
		boolean doClear = false;
		synchronized (this) {
			int mappedKey = -1;
			if (e == null) mappedKey = 12;
			else {
				int keyCode = e.getKeyCode();
				boolean ctrl = e.isControlDown();
				// The right Control key is looked up as 0x1000 | VK_CONTROL, so it can map to a
				// different host key than the left one.
				if (rightCtrl && keyCode == KeyEvent.VK_CONTROL) {
					keyCode = 0x1000 | KeyEvent.VK_CONTROL;
					ctrl = true;
				}
				else if (keyCode == KeyEvent.VK_ENTER && Plaf.isRightCtrl(e)) keyCode |= 0x1000;
				mappedKey = terminal.lookupColorIndex(keyCode, e.isShiftDown(), ctrl, e.isAltDown());
			}
			if (inputState != null) {
				if (mappedKey == -1) {
					terminal.beep();
					return;
				}
				else if (mappedKey == 12) e = null;
				else if (!hostBusy) {
					Vector v = pendingKeys;
					// Once anything is queued, later keys queue too even after unlocking, so
					// replay keeps the typing order.
					if (v != null && (!isUnlocked() || v.size() > 0)) {
						v.addElement(Integer.valueOf(mappedKey));
						return;
					}
					if (inputState.handleKey(mappedKey, cursorX + cursorY * columns)) return;
				}
				else if (terminal.echoLocal) doClear = true;
				else if (mappedKey != 63 && mappedKey != 57) {
					terminal.beep();
					return;
				}
			}
			else if (terminal.suppressDisplay) {
				Vector v = pendingKeys;
				if (v != null && (v.size() > 0 || !isUnlocked())) {
					if (mappedKey < 0) {
						terminal.beep();
						return;
					}
					else if (mappedKey != 12) {
						v.addElement(Integer.valueOf(mappedKey));
						return;
					}
					e = null;
				}
			}
		}
		if (e == null || doClear) {
			initPendingKeys();
			if (inputState != null) clearInsertMode();
		}
		// Pending field edits are sent before the key so the host applies them first.
		stopInput();
		Transaction transaction = new Transaction();
		transaction.appendByte(5);
		if (e == null) transaction.appendByte(2);
		else {
			transaction.appendByte(0);
			int keyCode = e.getKeyCode();
			// Modifier flags are packed into the high bits of the key code
			if (keyCode == KeyEvent.VK_CONTROL) {
				keyCode |= 0x4000;
				if (rightCtrl) keyCode |= 0x1000;
			}
			else if (keyCode == KeyEvent.VK_ENTER && Plaf.isRightCtrl(e)) keyCode |= 0x1000;
			if (e.isShiftDown()) keyCode |= 0x2000;
			if (e.isControlDown()) keyCode |= 0x4000;
			if (e.isAltDown()) keyCode |= 0x8000;
			transaction.appendUShort(keyCode);
			if (doClear) {
				Transaction temp = new Transaction();
				temp.appendByte(5);
				temp.appendByte(2);
				temp.append(transaction);
				transaction = temp;
			}
		}
		phantom.sendTransaction(transaction);
	}

	@Override
	public void sendHostKey(int hostKey) {
		if (hostKey == 12) initPendingKeys();
		// Keys that hand control to the host lock the keyboard until it answers
		if ((hostKey >= 20 && hostKey <= 43) || hostKey == 3 || hostKey == 1 || hostKey == 48 || hostKey == 49 || hostKey == 50 || hostKey == 51 || hostKey == 52 || hostKey == 53 || hostKey == 57 || hostKey == 63 || hostKey == 5 || hostKey == 92) {
			locked = true;
			terminalWindow.setLocked(true);
		}
		stopInput();
		Transaction transaction = new Transaction();
		transaction.appendByte(5);
		transaction.appendByte(5);
		transaction.appendByte(hostKey);
		phantom.sendTransaction(transaction);
	}

	@Override
	public void sendCharacter(char c) {
		boolean doClear = false;
		synchronized (this) {
			if (inputState != null) {
				if (!hostBusy) {
					Vector v = pendingKeys;
					if (v != null && (v.size() > 0 || !isUnlocked())) {
						v.addElement(Character.valueOf(c));
						return;
					}
					if (inputState.typeChar(c, cursorX + cursorY * columns)) return;
				}
				else if (terminal.echoLocal) doClear = true;
			}
			else if (terminal.suppressDisplay) {
				Vector v = pendingKeys;
				if (v != null && (v.size() > 0 || !isUnlocked())) {
					v.addElement(Character.valueOf(c));
					return;
				}
			}
		}
		sendChar(c, doClear);
	}

	/**
	 * Subcode 7 (with the insert mode flag) is used while display is suppressed for field input,
	 * subcode 1 otherwise; a clear prefix also drops the queue.
	 */
	private void sendChar(char c, boolean doClear) {
		stopInput();
		boolean hidden = terminal.suppressDisplay;
		Transaction transaction = new Transaction();
		transaction.appendByte(5);
		transaction.appendByte(hidden ? 7 : 1);
		char[] chars = new char[1];
		chars[0] = c;
		transaction.appendString(new String(chars));
		if (hidden) transaction.appendBoolean(insertMode);
		if (doClear) {
			Transaction temp = new Transaction();
			temp.appendByte(5);
			temp.appendByte(2);
			temp.append(transaction);
			transaction = temp;
			initPendingKeys();
		}
		phantom.sendTransaction(transaction);
	}

	private void sendPosition(int x, int y) {
		stopInput();
		Transaction transaction = new Transaction();
		transaction.appendByte(5);
		transaction.appendByte(3);
		transaction.appendByte(x);
		transaction.appendByte(y);
		phantom.sendTransaction(transaction);
	}

	@Override
	public boolean setCursor(int x, int y) {
		synchronized (this) {
			if (inputState != null) {
				int result = inputState.setCursor(x, y);
				if (result == 0) return true;
				else if (result > 0) return false;
			}
			sendPosition(x, y);
			return true;
		}
	}

	/**
	 * Arrays are replaced only when the size changes, so any other code holding the old arrays no
	 * longer sees the screen.
	 */
	private void setScreenSize(int columns, int rows) {
		if (columns != this.columns || rows != this.rows) {
			synchronized (this) {
				this.columns = columns;
				this.rows = rows;
				int size = columns * rows;
				chars = new char[size];
				attributes = new int[size];
				clearScreen();
			}
			terminalWindow.setScreenSize(columns, rows, chars, attributes);
		}
	}

	/**
	 * Reads columns, rows, cursor x and y, then size characters and size attribute bytes. Field
	 * input is dropped when its screen size no longer matches, and setScreenSize must run before
	 * getChars so the arrays hold size cells.
	 */
	private void loadScreen(Transaction t) {
		int columns = t.readByte();
		int rows = t.readByte();
		int size = columns * rows;
		synchronized (this) {
			if (inputState != null && inputState.screenSize != size) {
				terminalWindow.setNormalPainting(true);
				inputState = null;
			}
		}
		cursorX = t.readByte();
		cursorY = t.readByte();
		setScreenSize(columns, rows);
		t.readString().getChars(0, size, chars, 0);
		synchronized (this) {
			byte[] iso = t.readBytes(size);
			for (int i = 0; i < size; i++) {
				byte b = iso[i];
				// keep the low 7 bits and move bit 7 up to bit 10
				attributes[i] = (b & 127) | ((b << 3) & 1024);
			}
			if (inputState != null) inputState.reset();
		}
		for (int i = 0; i < 64; i++) hotSpots[i].clear();
		updateHotSpots(0, size - 1);
		terminalWindow.setCursor(cursorX, cursorY);
		terminalWindow.repaintStatusLine();
	}
	
	/**
	 * Painting is switched to normal for the update and back to field painting at the end when
	 * field input is active; cell positions in commands 3 and 4 are linear indexes into chars.
	 */
	private void dispatchCommand(int code, Transaction t) {
		TerminalWindow terminalWindow = this.terminalWindow;
		if (terminalWindow != null) terminalWindow.setNormalPainting(true);
		switch (code) {
			case 2:  // set cursor
				cursorX = t.readByte();
				cursorY = t.readByte();
				synchronized (this) {
					if (inputState != null) inputState.clearCursorMoved();
				}
				terminalWindow.setCursor(cursorX, cursorY);
				break;
			case 3:  // characters sharing one attribute
				int pos = t.readUShort();
				int pos2 = pos;
				// One attribute value for all characters of the string; the run is then re-scanned
				// for hot spots and repainted as a single range.
				int cesu8 = t.readUShort();
				String s = t.readString();
				synchronized (this) {
					for (int i = 0, n = s.length(); i < n; i++, pos++) {
						chars[pos] = s.charAt(i);
						attributes[pos] = cesu8;
					}
					if (inputState != null) inputState.refreshFieldsAt(pos2, pos - 1);
				}
				updateHotSpots(pos2, pos - 1);
				terminalWindow.repaintText(pos2, pos - 1);
				break;
			case 4:  // characters with an attribute each
				pos2 = t.readUShort();
				pos = pos2;
				s = t.readString();
				synchronized (this) {
					for (int i = 0, n = s.length(); i < n; i++, pos++) {
						chars[pos] = s.charAt(i);
						int bbii = t.readByte();
						attributes[pos] = (bbii & 127) | ((bbii << 3) & 1024);
					}
					if (inputState != null) inputState.refreshFieldsAt(pos2, pos - 1);
				}
				updateHotSpots(pos2, pos - 1);
				// Hands the hot spot array back to the window after rows may have been given new
				// lists.
				terminalWindow.setup(hotSpots);
				terminalWindow.repaintText(pos2, pos - 1);
				break;
			case 0:  // clear
				synchronized (this) {
					inputState = null;
					clearScreen();
				}
				break;
			case 1:  // resize
				synchronized (this) {
					inputState = null;
				}
				setScreenSize(t.readByte(), t.readByte());
				break;
			case 15:  // host busy
				// Locks the keyboard and drops queued keys; flushPendingKeys clears hostBusy only
				// after the window reports unlocked.
				locked = true;
				hostBusy = true;
				terminalWindow.setLocked(true);
				initPendingKeys();
				break;
			case 16:
				initPendingKeys();
				break;
			case 11:  // local field input starts
				terminal.suppressDisplay = true;
				inputState = new FieldManager(this, t);
				break;
			case 13:
				// Without field input the payload is skipped so the transaction is fully consumed.
				if (inputState == null) t.skipBytes(t.getRemainingReadSize());
				else inputState.acknowledge(t);
				break;
			case 17:  // local field input ends
				terminal.suppressDisplay = false;
				initPendingKeys();
				break;
			case 5:  // mark
				switch (t.readByte()) {
					case 1:
						terminalWindow.selectAll();
						break;
					case 0:
						terminalWindow.removeMark();
						break;
					case 2:
						// Replies with the mark rectangle (zeros when nothing is marked) and the
						// window bounds; a maximized window reports a negative height, and an
						// internal window reports position 0,0.
						Transaction markTransaction = new Transaction();
						markTransaction.appendByte(3);
						Transaction temp = new Transaction();
						temp.appendByte(5);
						Rectangle markRect = terminalWindow.getMark();
						if (markRect == null) {
							temp.appendLong(0);
							temp.appendUShort(0);
						}
						else {
							temp.appendByte(markRect.x);
							temp.appendByte(markRect.y);
							temp.appendShort(markRect.width);
							temp.appendShort(markRect.height);
						}
						Rectangle bounds = new Rectangle((terminal.savedBounds != null)? terminal.savedBounds : terminal.bounds);
						// a negative height reports a maximized window
						if ((terminal.lastSessionIndex == 1) || (terminal.lastSessionIndex < 0 && terminal.maximized)) bounds.height = -bounds.height;
						if (internal) {
							bounds.y = 0;
							bounds.x = 0;
						}
						temp.appendShort(bounds.x);
						temp.appendShort(bounds.y);
						temp.appendShort(bounds.width);
						temp.appendShort(bounds.height);
						markTransaction.appendSubTransaction(temp);
						phantom.sendTransaction(markTransaction);
						break;
				}
				break;
		}
		TerminalWindow window = this.terminalWindow;
		if (inputState != null && window != null) window.setNormalPainting(false);
	}
	
	boolean isUnlocked() {
		return !locked;
	}
	
	@Override
	public void onClipboard(int operation, Rectangle area) {
		stopInput();
		Transaction transaction = new Transaction();
		transaction.appendByte(5);
		transaction.appendByte(4);
		transaction.appendByte(operation);
		if (operation != 9) {
			String text = "";
			if (operation == 4 || operation == 5 || operation == 6) {
				text = Plaf.getClipboardString();
				if (text == null) text = "";
			}
			transaction.appendByte(area.x);
			transaction.appendByte(area.y);
			transaction.appendShort(area.width);
			transaction.appendShort(area.height);
			transaction.appendString(text);
		}
		phantom.sendTransaction(transaction);
	}

	@Override
	public boolean checkPrintWindow(KeyEvent e) {
		if (phantom.getSessionManager().isPrintWindow(e)) {
			e.consume();
			printScreen();
			return true;
		}
		else if (menu != null && e.getID() == KeyEvent.KEY_PRESSED) {
			int shortcut = KeyMapper.keyEventToCode(e);
			if (shortcut > 0 && menu.fireShortcut(shortcut)) {
				e.consume();
				return true;
			}
		}
		return false;
	}

	void printScreen() {
		// Prints whichever container holds the terminal, then returns focus to the terminal.
		Container container = (frame != null)? frame : internalFrame;
		if (container != null) {
			Plaf.printWindow(phantom, container, Phantom.doShowPrintDialogOnce());
			PFocusManager.setFocus(terminalWindow);
		}
	}

	void setCursorPosition(int x, int y) {
		synchronized (this) {
			// Repaints the cursor only when it actually moves.
			if (x != cursorX || y != cursorY) terminalWindow.setCursor(cursorX = x, cursorY = y);
		}
	}

	/**
	 * Pushes pending field edits to the host; called before every outgoing transaction.
	 */
	void stopInput() {
		FieldManager inputState = this.inputState;
		if (inputState != null) inputState.sendUpdate();
	}

	/**
	 * Replays queued entries only while field input is active; without it the queue stays as it
	 * is. Each character or key is offered to the FieldManager first. An unhandled character is
	 * sent and ends the replay, and an unhandled key is sent as a host key, which may lock the
	 * window and stop the loop on the next pass. Keys 11 and 87 are dropped as handled.
	 */
	void flushPendingKeys() {
		if (!locked) hostBusy = false;
		if (hostBusy) initPendingKeys();
		synchronized (this) {
			if (flushingKeys || !terminal.terminalMode || locked) return;
			Vector v = pendingKeys;
			if (v == null || v.size() <= 0) return;
			if (inputState != null) {
				flushingKeys = true;
				do {
					if (hostBusy || locked) break;
					v = pendingKeys;
					if (v == null || v.size() == 0) break;
					Object object = v.firstElement();
					v.removeElementAt(0);
					if (object instanceof Character) {
						char c = ((Character)object).charValue();
						if (!inputState.typeChar(c, cursorX + cursorY * columns)) {
							sendChar(c, false);
							break;
						}
					}
					else {
						int hostKey = ((Integer)object).intValue();
						boolean handled = (hostKey == 11 || hostKey == 87) || inputState.handleKey(hostKey, cursorX + cursorY * columns);
						if (!handled) sendHostKey(hostKey);
					}
				}
				while (v.size() > 0);
				flushingKeys = false;
			}
		}
	}

	@Override
	public Color getBackground(Color background, int x, int y) {
		return terminalWindow.getBackground(background, x, y);
	}

	public TerminalWindow getTerminalWindow() {
		return terminalWindow;
	}

	public Container getFrame() {
		Container container = internalFrame;
		return (container != null) ? container : frame;
	}

	public PPanel getPanel() {
		return panel;
	}

	public String getToolTipText(MouseEvent e) {
		return null;
	}
	
	/**
	 * For each row from pos1's row to pos2's row, copies the line, blanks hidden cells, collects
	 * matches from every terminal hot spot type and repaints the row only if the list differs in
	 * size or in any element.
	 */
	private void updateHotSpots(int pos1, int pos2) {
		int row1 = pos1 / columns;
		int row2 = pos2 / columns;
		for (int row = row1; row <= row2; row++) {
			char[] line = new char[columns];
			int pos = row * columns;
			System.arraycopy(chars, pos, line, 0, columns);
			// hide characters whose foreground equals their background
			for (int i = 0; i < columns; i++) {
				int attributes = this.attributes[pos++];
				// For example, attribute 0x22 has foreground 2 equal to background 2, so the cell
				// is hidden and cannot form a hot spot.
				if ((attributes & 0xf) == ((attributes >> 4) & 0xf)) line[i] = 0;
			}
			List newList = new ArrayList();
			if (terminal.keyHotSpotActive || terminal.hyperlinkActive) {
				for (HotSpot hotSpot : terminal.hotSpots) newList.addAll(hotSpot.parse(line, hotSpots[row]));
			}
			boolean changed = false;
			int size = newList.size();
			if (newList.size() == hotSpots[row].size()) {
				for (int i = 0; i < size; i++) {
					if (!newList.get(i).equals(hotSpots[row].get(i))) changed = true;
				}
			}
			else changed = true;
			if (changed) {
				hotSpots[row] = newList;
				terminalWindow.repaintText(row * columns, (row + 1) * columns - 1);
			}
		}
	}

	@Override
	public void componentMoved(ComponentEvent e) {
		if (!internal) updateWindowState(e);
	}

	@Override
	public void componentResized(ComponentEvent e) {
		updateWindowState(e);
	}

	@Override
	public void componentShown(ComponentEvent e) {
	}

	@Override
	public void componentHidden(ComponentEvent e) {
	}

	/**
	 * Records lastSessionIndex 1 for maximized and 0 otherwise. Internal frames save their normal
	 * bounds when maximized and none while iconified, while a top-level frame saves bounds only
	 * when not maximized. The internal variant reads the frame from the event because
	 * internalFrame is not set for it.
	 */
	private void updateWindowState(ComponentEvent e) {
		if (internalFrame != null) {
			terminal.lastSessionIndex = internalFrame.isMaximum() ? 1 : 0;
			if (!internalFrame.isIcon()) terminal.savedBounds = (terminal.lastSessionIndex == 0) ? internalFrame.getBounds() : internalFrame.getNormalBounds();
		} else if (frame != null) {
			terminal.lastSessionIndex = Plaf.isMaximized(frame) ? 1 : 0;
			if (terminal.lastSessionIndex == 0) terminal.savedBounds = frame.getBounds();
		} else if (internal && e.getComponent() instanceof JInternalFrame) {
			JInternalFrame internalFrame = (JInternalFrame)e.getComponent();
			terminal.lastSessionIndex = internalFrame.isMaximum() ? 1 : 0;
			if (!internalFrame.isIcon()) terminal.savedBounds = (terminal.lastSessionIndex == 0) ? internalFrame.getBounds() : internalFrame.getNormalBounds();
		}
	}
}
