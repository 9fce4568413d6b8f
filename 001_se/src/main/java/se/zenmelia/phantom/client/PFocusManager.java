/*
 * Replaces Swing's default focus manager for windows built from PPanel and PControl objects. Each
 * key event enters processKeyEvent, which filters leftover keypad characters, tracks a lone Alt
 * press so its release can open a menu, and may queue the key as type-ahead. Otherwise it offers
 * the key in turn to menus, terminal windows, the control, its panel and the enclosing application
 * panel, then falls back to the default handling. Tab and arrow traversal, and Swing's traversal
 * queries, walk a panel's controls by index, step into and out of notebook pages and treat
 * check-box runs as groups. A background thread replays queued keys to whichever component owns
 * focus on the event thread.
 */
package se.zenmelia.phantom.client;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Vector;

import javax.swing.DefaultFocusManager;
import javax.swing.FocusManager;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JRootPane;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

import se.zenmelia.phantom.common.TerminalWindow;

public class PFocusManager extends DefaultFocusManager implements WindowListener, Runnable {
	private Phantom phantom;

	/**
	 * Armed by an Alt press while no menu is showing; cleared by any later key except Shift, by
	 * Ctrl+Alt, and by deactivating, iconifying or closing the tracked window, so only an
	 * uninterrupted Alt press and release opens the menu.
	 */
	private boolean altPressed;
	/**
	 * Character whose next KEY_TYPED event is swallowed, because keypad plus and minus are fully
	 * handled on KEY_PRESSED; 0 means nothing is pending.
	 */
	private char pendingKeyChar;
	/**
	 * Component that run() advances focus from; set together with pendingKeyChar and cleared by
	 * run().
	 */
	private Component pendingComponent;
	/**
	 * Only window this manager listens to: the latest one in which Alt was armed.
	 */
	private Window trackedWindow;
	
	/**
	 * -1 until initTypeAhead has read the parameter, then 0 (disabled) or 1 (enabled).
	 */
	private int typeAheadState = -1;
	/**
	 * Guarded by the typeAheadQueue lock; true while the playback thread drains the queue, and
	 * while true every new key is queued rather than processed.
	 */
	private boolean playbackActive;
	private final Vector<KeyEvent> typeAheadQueue = new Vector<KeyEvent>();
	private EventQueue systemEventQueue;
	/**
	 * Written on the event thread by focusOwnerFetcher in check mode and read afterwards by the
	 * playback thread.
	 */
	private boolean keyPending;
	private boolean inPlaybackCheck;
	private Component playbackFocusOwner;
	/**
	 * Always run on the event thread through invokeAndWait; inPlaybackCheck picks the mode: probe
	 * whether the system event queue still holds an event, or capture the current focus owner for
	 * replay.
	 */
	private final Runnable focusOwnerFetcher = () -> {
		if (inPlaybackCheck) {
			keyPending = systemEventQueue.peekEvent() != null;
		} else {
			playbackFocusOwner = Plaf.plaf.getFocusOwner();
		}
	};

	public PFocusManager(Phantom phantom) {
		this.phantom = phantom;
		SessionManager sessionManager = phantom.getSessionManager();
		if (sessionManager != null) sessionManager.focusManager = this;
	}
	
	/**
	 * Posted with invokeLater by the keypad plus/minus handling, so focus advances only after the
	 * current key event has been fully dispatched.
	 */
	@Override
	public void run() {
		// focus advance key event
		focusNextComponent(pendingComponent);
		pendingComponent = null;
	}

	/**
	 * Losing the window clears the armed Alt, so a later Alt release elsewhere does not open a
	 * menu.
	 */
	@Override
	public void windowDeactivated(WindowEvent event) {
		altPressed = false;
	}
	
	@Override
	public void windowIconified(WindowEvent event) {
		altPressed = false;
	}
	
	@Override
	public void windowClosed(WindowEvent event) {
		altPressed = false;
	}
	
	@Override
	public void windowOpened(WindowEvent event) {
	}
	

	@Override
	public void windowActivated(WindowEvent event) {
	}

	@Override
	public void windowDeiconified(WindowEvent event) {
	}

	@Override
	public void windowClosing(WindowEvent event) {
	}

	
	/**
	 * Static entry point that hands the event to whichever focus manager is installed; does
	 * nothing when none is installed.
	 */
	public static void processKeyEvent2(Component component, KeyEvent event) {
		FocusManager focusManager = FocusManager.getCurrentManager();
		if (focusManager != null) {
			focusManager.processKeyEvent(component, event);
		}
	}

	/**
	 * Gives callers Swing's default key handling, bypassing this class's override.
	 */
	public void super_processKeyEvent(Component component, KeyEvent event) {
		super.processKeyEvent(component, event);
	}

	@Override
	public void processKeyEvent(Component component, KeyEvent event) {
		// route the key through the panel and its controls before the default focus handling

		if (component == null || event.isConsumed()) return;
		
		TraceInterface trace = phantom.getTraceInterface();
		if (trace != null) trace.onProcessKeyEvent(component, event);

		int key = event.getKeyCode();
		int id = event.getID();
		boolean ctrl = event.isControlDown();
		boolean shift = event.isShiftDown();
		boolean alt = event.isAltDown();
		boolean press = id == KeyEvent.KEY_PRESSED;
		boolean altEnterPress = false;

		// Example: keypad minus appends "-" on press and sets pendingKeyChar to '-'; the KEY_TYPED
		// '-' that follows is eaten here so a second minus is not inserted.
		if (pendingKeyChar != 0 && id == KeyEvent.KEY_TYPED && pendingKeyChar == event.getKeyChar()) {
			event.consume();
			pendingKeyChar = 0;
			return;
		}

		// handle ctrl+space
		if (ctrl && !alt && press && key == KeyEvent.VK_SPACE) {
			// The print dialog is toggled without consuming the event, so the key still goes
			// through all later steps.
			Plaf.togglePrintDialog();
		}

		PPanel panel = PPanel.getPanelFromComponent(component);
		// The exact class must be TerminalWindow, so subclasses are not treated as terminal
		// events.
		boolean terminalEvent = component.getClass().equals(TerminalWindow.class) && panel != null && panel.terminalWindow != null;

		// handle alt pressed before key typed
		if (key != KeyEvent.VK_SHIFT) {
			// Shift events skip this block entirely, so Shift+Alt can still arm and release; any
			// other key, or Alt with Ctrl down, disarms.
			if (key != KeyEvent.VK_ALT || ctrl) {
				altPressed = false;
			} else {
				if (press) {
					// Alt never arms while a menu already has a selected path.
					altPressed = !isMenuActive();
					if (altPressed) {
						Window win = SwingUtilities.windowForComponent(component);
						// The listener moves to the new window, leaving at most one window
						// listened to at a time.
						if (win != trackedWindow) {
							// we're listening to just one window - the most recent on that was pressed with alt down
							if (trackedWindow != null) trackedWindow.removeWindowListener(this);
							trackedWindow = win;
							if (trackedWindow != null) trackedWindow.addWindowListener(this);
						}
					}
				} else if (id == KeyEvent.KEY_RELEASED && altPressed) {
					altEnterPress = true;	// alternate way of opening the menu
					altPressed = false;
				}
			}
		}

		// A queued event has been consumed, so no other step sees it until playback posts a copy.
		if (queueTypeAhead(panel, component, event)) return;

		PControl control = null;

		// check the panel state
		if (panel != null) {
			// A panel being disposed only gets default handling; a locked panel swallows every
			// key.
			if (panel.isDisposeInProgress()) {
				if (!event.isConsumed()) super.processKeyEvent(component, event);
				return;
			}
			if (panel.isPanelLocked()) {
				event.consume();
				return;
			}
		}

		// Walks up the parents to the nearest PJPanel; null for components that are not panel
		// controls, which sends the event on to the root pane and application panel branches
		// below.
		control = getPControl(component);
		
		// check menu navigation
		if (press && (control == null || control.getType() != 14) && isMenuActive()) {				

			// ensure menu navigation takes precedence among other things
			MenuNavigationUI.handleKeyEvent(panel, event);
			if (event.isConsumed()) return;
		}

		if (panel != null) {
			// The terminal window receives the raw key first; default handling runs only if the
			// terminal left the event unconsumed.
			if (panel.terminalWindow != null && terminalEvent) {
				((TerminalWindow)component).processKeyEvent0(event);
				if (key == KeyEvent.VK_ALT) {
					// avoid opening the menu
					event.consume();
				} else {
					if (!event.isConsumed()) super.processKeyEvent(component, event);
				}
				return;
			}
			boolean contextMenu = Phantom.isContextMenuEvent(event);
			// A menu opens on Alt release or on a context-menu key press; Shift held at release,
			// or the context-menu key, picks the context form.
			if (altEnterPress || (press && contextMenu)) {			
				if (openMenu(panel, control, shift || contextMenu)) {
					event.consume();
					return;
				}
			}
		}
				
		if (control != null) {
			// Enter in a CMLE control goes straight to the default handling and never reaches the
			// panel's key processing.
			if (press && control instanceof CMLE && key == KeyEvent.VK_ENTER) {
				super.processKeyEvent(component, event);	// let super handle this key for focus advance
				return;
			}

			// keypad plus/minus for controls that lock the num lock
		
			if (control instanceof TextEntryControl && ((TextEntryControl)control).lockNumLock) {
				// Only for text entry controls with lockNumLock: press, typed and release of
				// keypad plus and minus are all consumed here, and on press focus advances later
				// through run().
				if (key == KeyEvent.VK_ADD) {
					event.consume();
					if (press) {
						pendingKeyChar = '+';
						pendingComponent = component;
						EventQueue.invokeLater(this);
					}
					return;
				}
				if (key == KeyEvent.VK_SUBTRACT) {
					event.consume();
					if (press) {
						JTextComponent textComponent = (JTextComponent)component;
						Document doc = textComponent.getDocument();
						// The minus is always appended at the document end, whatever the caret
						// position; insertion failures are silently dropped.
						try { doc.insertString(doc.getLength(), "-", null); } catch (Exception e) {
						}
						pendingKeyChar = '-';
						pendingComponent = component;
						EventQueue.invokeLater(this);
					}
					return;
				}
			}

			if (press) {
				if (component instanceof JTextComponent) {
					JTextComponent textComponent = (JTextComponent)component;
					if (!alt) {
						// handle copy paste shortcut for editable fields
						if (ctrl && !shift && key == KeyEvent.VK_INSERT) {
							textComponent.copy();
						} else if (ctrl && !shift && key == KeyEvent.VK_INSERT) {
							textComponent.paste();
						} else if (!ctrl && shift && key == KeyEvent.VK_DELETE) {
							textComponent.cut();
						} else if (ctrl && !shift) { // undo/redo for editor components
							UndoManager undoManager = null;
							if (textComponent instanceof PJEntryField) {
								undoManager = ((PJEntryField)textComponent).undoManager;
							} else if (textComponent instanceof LimitedTextArea) {
								undoManager = ((LimitedTextArea)textComponent).undoManager;
							} else if (textComponent instanceof PJListBox.CellEditor) {
								undoManager = ((PJListBox.CellEditor)textComponent).undoManager;
							}
							if (undoManager != null) {
								if (key == KeyEvent.VK_Z) {
                                    try { undoManager.undo(); } catch (CannotUndoException e1) { }
                                    event.consume();
									return;
								} else if (key == KeyEvent.VK_Y) {
                                    try { undoManager.redo(); } catch (CannotRedoException e) { }
                                    event.consume();
									return;
								}
							}
						}
					}
				} 
				// This check runs even when the JTextComponent branch above did not consume the
				// key.
				if (component instanceof PJMuLineLabel) {
					// handle copy shortcut for labels
					PJMuLineLabel textComponent = (PJMuLineLabel)component;
					if ((key == KeyEvent.VK_INSERT || key == KeyEvent.VK_C) && ctrl && !shift && !alt) {
						textComponent.copy();
						event.consume();
						return;
					}
				}
			
				// check if comboBox is open
				if (control instanceof ComboBoxControl && (key == KeyEvent.VK_ESCAPE || key == KeyEvent.VK_ENTER)) {
					PJComboBox cb = (PJComboBox)control.getComponent();
					if (cb.isPopupVisible()) {
						cb.hidePopup();
						event.consume();
						return;
					}
				}
			
				// let the panel handle the key for this control
				
				control.getPPanel().processKeyPress(event, control, true);
	
				// Only a key the panel consumed stops here; a key left unconsumed continues to the
				// arrow and Tab handling.
				if (event.isConsumed()) return;
			}
		
			boolean upArrow = key == KeyEvent.VK_UP;
			boolean downArrow = key == KeyEvent.VK_DOWN;
			boolean leftArrow = key == KeyEvent.VK_LEFT;
			boolean rightArrow = key == KeyEvent.VK_RIGHT;
			// A KEY_TYPED Tab carries VK_UNDEFINED but the '\t' character, so both tests are
			// needed to catch all three Tab events.
			boolean tab = key == KeyEvent.VK_TAB || event.getKeyChar() == '\t';	// normalise
			
			// Arrows and Tab on a control always return here, so they never reach the application
			// panel or default handling; for Tab, press, typed and release are all consumed, but
			// focus moves only on an unmodified or Shift press.
			if (upArrow || downArrow || leftArrow || rightArrow || tab) {
				boolean consume = false;

				if (tab) {
					consume = true;
					if (press && !ctrl && !alt) {
						if (shift) {
							focusPreviousWithEvent(component, event);
						} else {
							focusNextWithEvent(component, event);
						}
					}
				} else if (rightArrow || leftArrow) {
					// Left and right are taken only by the control types listed in
					// handleSpecialControl; up and down use handleNavigationKey, which accepts one
					// more type.
					consume = handleSpecialControl(control, event, rightArrow, press);
				} else {
					consume = handleNavigationKey(control, event, downArrow, press);
				}
	
				if (consume) {
					event.consume();
				}
				return;
			}

		} else if (component instanceof JRootPane && press) {
			// find the panel held by the root pane
			Container container = ((JRootPane)component).getContentPane(); 
			// The panel is found from the content pane's first child, which must be either a
			// PJPanel or a PJScrollPane; any other child skips this step.
			int count = container.getComponentCount();
			if (count > 0) {
				container = (Container)container.getComponent(0);
				PPanel rootPPanel = null;
				if (container instanceof PJPanel) {
					rootPPanel = ((PJPanel)container).getPPanel();
				} else if (container instanceof PJScrollPane) {
					rootPPanel = ((PJScrollPane)container).getOwner();
				}

				if (rootPPanel != null && !rootPPanel.isDisposeInProgress()) {
					if (altEnterPress && openMenu(rootPPanel, null, shift)) {
						event.consume();
						return;
					}
					
					rootPPanel.processKeyPress(event, null, true);
					if (event.isConsumed()) return;
				}

			}
		}

	
		// Any Tab that reaches this point clears a menu selection that may still be open.
		if (key == KeyEvent.VK_TAB || event.getKeyChar() == '\t') {
			// ensure we clear the menu in case it was open
			clearSelectedMenuPath();
		}
		
		
		// let the application panel handle the key or open its menu
		if (press || altEnterPress) {
			// Climbs the parents to the first PJFrame or DesktopPane that yields a panel; the
			// search stops there even when that panel is not eligible.
			Component p = component;
			while (p != null) {
				PPanel rootPPanel = null;
				if (p instanceof PJFrame) {
					rootPPanel = ((PJFrame)p).getPanel();
				} else if (p instanceof DesktopPane) {
					rootPPanel = ((DesktopPane)p).getPanel();
					if (rootPPanel == null) {
						SessionManager sessionManager = ((DesktopPane)p).getSessionManager();
						if (sessionManager != null) rootPPanel = sessionManager.getApplicationPanel();
					}
				}
						
				if (rootPPanel != null) {
					// Only an application panel that is not being disposed, not locked and has no
					// message box showing may take the key.
					if (rootPPanel.isApplicationPanel() && !rootPPanel.isDisposeInProgress() && !rootPPanel.isPanelLocked() && !rootPPanel.getPhantomApplet().isMessageBoxDisplayed()){
						if (altEnterPress) {
							if (openMenu(rootPPanel, null, shift)) {
								event.consume();
							}
						} else {
							rootPPanel.processKeyPress(event, null, true);
						}
						if (event.isConsumed()) return;
					}
					break;
				}
				p = p.getParent();
			}
		}
		// Final fallback for any event no step consumed.
		if (!event.isConsumed()) super.processKeyEvent(component, event);
	}

	
	/**
	 * Context form: the control's own popup is tried first, then the panel's popup menu, then a
	 * notebook page's host panel menu, centred on the control or panel (a 200x40 component gives
	 * point 100,20). Plain form: opens the application panel's first menu, or the host notebook
	 * panel's, only when that menu has no popup menu. Returns whether a menu was shown.
	 */
	private static boolean openMenu(PPanel rootPPanel, PControl control, boolean contextMenu) {
		Component c = null;
		if (contextMenu) {
			if (control != null && control.showPopupIfAny()) return true;
			c = rootPPanel.getContainer();
			if (control != null) c = control.getComponent();
			PMenu menu = rootPPanel.getMenu();
			Dimension size = c.getSize();
			if (menu != null && menu.hasPopupMenu()) {
				menu.showContextMenu(c, size.width / 2, size.height / 2);
				return true;
			} else if (rootPPanel.isNoteBookPage()) {
				menu = rootPPanel.getHostControl().getPPanel().getMenu();
				if (menu != null && menu.hasPopupMenu()) {
					menu.showContextMenu(c, size.width / 2, size.height / 2);
					return true;
				}
			}
			// The result of this last fallback is passed straight back to the caller.
			return PJPopupMenu.showAtComponent(rootPPanel, c, size.width / 2, size.height / 2);
		} else {
			PMenu menu;
			PPanel appPanel = rootPPanel.getSessionManager().getApplicationPanel();
			if (appPanel != null) {
				menu = appPanel.getMenu();
			} else {
				TabbedNotebookControl tabbedNotebookControl = rootPPanel.getHostControl();
				if (tabbedNotebookControl != null) rootPPanel = tabbedNotebookControl.getPPanel();
				menu = rootPPanel.getMenu();
			}
			if (menu != null && !menu.hasPopupMenu()) {
				menu.openFirstMenu();
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns true for the listed types on every event kind, so press, typed and release are all
	 * consumed, but focus moves only on press.
	 */
	private boolean handleSpecialControl(PControl control, KeyEvent event, boolean rightArrow, boolean press) {

		// Support arrow navigation to pass focus within certain components
		
		int type = control.getType();
		switch (type) {
			case 4:
			case 5:
			case 6:
				if (press) moveFocusWithin(control, event, rightArrow);
				return true;
		}
		return false;
	}

	/**
	 * Any throwable from the menu manager is swallowed.
	 */
	public static void clearSelectedMenuPath() {
		try {
			MenuSelectionManager manager = MenuSelectionManager.defaultManager();
			manager.clearSelectedPath();
		} catch (Throwable e) {
			// ignore
		}
	}

	/**
	 * A menu counts as active whenever the shared selection path is non-empty.
	 */
	static boolean isMenuActive() {
		MenuSelectionManager mgr = MenuSelectionManager.defaultManager();
		return mgr.getSelectedPath().length > 0;
	}

	private boolean handleNavigationKey(PControl control, KeyEvent event, boolean forward, boolean press) {
		int type = control.getType();

		// Support up/down navigation keys to pass focus between certain components
		
		switch (type) {
			case 2:
			case 4:
			case 5:
			case 6:
				if (press) moveFocusWithin(control, event, forward);
				return true;
		}
		return false;
	}

	/**
	 * Forward: scans later controls by index and stops without focusing at the first isAttribute7
	 * control. Backward: a control that is itself isAttribute7 does not move; otherwise it tries
	 * earlier controls and stops after trying one marked isAttribute7. Example: controls 3
	 * (isAttribute7), 4 and 5; from 5 backward, 4 is tried, then 3, then the scan ends. A check
	 * box that gets focus is also checked.
	 */
	private void moveFocusWithin(PControl control, KeyEvent event, boolean forward) {
		PControl origin = control;
		PPanel panel = control.getPPanel();
		int index;
		int count;
		if (forward) {
			count = panel.getControlCount();
			index = control.getIndex();
			for (int i = index + 1; i < count; i++) {
				control = panel.getControl(i);
				if (control.isAttribute7()) return;
				if (focusControl(control, event, origin, true, true)) {
					if (control instanceof CheckBoxControl2) {
						CheckBoxControl2 checkBoxControl = (CheckBoxControl2)control;
						checkBoxControl.check();
					}
					return;
				}
			} 
		} else {
			if (control.isAttribute7()) return;
			// backtracking
			for (int i = control.getIndex(); --i >= 0;) {
				control = panel.getControl(i);
				if (focusControl(control, event, origin, true, true)) {
					if (control instanceof CheckBoxControl2) {
						CheckBoxControl2 checkBoxControl = (CheckBoxControl2)control;
						checkBoxControl.check();
					}
					return;
				}
				if (control.isAttribute7()) break;
			}
		}
	}
	
	/**
	 * Returns the control for the child directly below the first PJPanel that has a PPanel, or
	 * null on reaching a window, an internal frame or the top; a PJPanel with no PPanel is climbed
	 * past.
	 */
	public static PControl getPControl(Component c) {
		if (c != null) {
			for (;;) {
				Component p = c.getParent();
				if (p == null || p instanceof Window || p instanceof JInternalFrame) {
					return null;
				} else if (p instanceof PJPanel) {
					PJPanel panel = (PJPanel)p;
					PPanel pPanel = panel.getPPanel();
					if (pPanel != null) return pPanel.getControl(c);
				}
				c = p;
			}
		}
		return null;
	}
	
	/**
	 * Makes a Tab press so FieldCheck and list-box rules see a Tab; returns false only when no
	 * focus manager is installed.
	 */
	public static boolean focusNextComponent2(Component comp) {
		FocusManager manager = FocusManager.getCurrentManager();
		if (manager == null) return false;

		if (manager instanceof PFocusManager) {
			KeyEvent event = new KeyEvent(comp, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_TAB, '\t');
			((PFocusManager)manager).focusNextWithEvent(comp, event);
		} else {
			manager.focusNextComponent(comp);
		}
			
		return true;
	}

	public void super_focusNextComponent(Component comp) {
		super.focusNextComponent(comp);
	}

	@Override
	public void focusNextComponent(Component comp) {
		focusNextWithEvent(comp, null);
	}

	/**
	 * For a notebook control, focus goes into its selected page. A normal panel wraps within
	 * itself; a notebook page does not wrap, and at its end the search continues after the host
	 * notebook in the host's panel, with wrap. When nothing is found, handleTabOut gets the event.
	 */
	private void focusNextWithEvent(Component comp, KeyEvent event) {
		PControl control = getPControl(comp);
		if (control == null) {
			super.focusNextComponent(comp);
			return;
		}
		
		PControl origin = control;
		PControl nextControl = null;

		if (control instanceof TabbedNotebookControl) {
			nextControl = findNextControl(null, ((TabbedNotebookControl)control).getSelectedPanel(), event, false);
			if (nextControl != null) {
				focusControl(nextControl, event, origin, true, true);
				return;
			}
		}

		PPanel panel = control.getPPanel();
		if (!panel.isNoteBookPage()) {
			nextControl = findNextControl(control, panel, event, true);
		} else {
			PControl c = findNextControl(control, panel, event, false);
			if (c != null) {
				nextControl = c;
			} else {
				nextControl = panel.getHostControl();
				c = findNextControl(nextControl, nextControl.getPPanel(), event, true);
				if (c != null) nextControl = c;
			}
		}
		if (nextControl != null) {
			focusControl(nextControl, event, origin, true, true);
		} else {
			handleTabOut(event, origin);	
		}
	}
	
	
	/**
	 * With a null control, start is -1 and wrapping is off, so the search yields the lowest-index
	 * focusable control. From a check box, loopStart moves to just before the next isAttribute7
	 * control, so the search begins after the group. Example: count 5, start 3, autoWrap: tries 4,
	 * then index 5 wraps to 0, tries 0, 1 and 2, and ends at 3.
	 */
	private static PControl findNextControl(PControl control, PPanel panel, KeyEvent event, boolean autoWrap) {
		int count = panel.getControlCount();
		int start = control == null ? -1 : control.getIndex();
		if (control == null) autoWrap = false;

		int loopStart = start;
		if (control != null && control instanceof CheckBoxControl2) {
			// exit range of control(s) for loop
			for (int i = start + 1; i < count; i++) {
				control = panel.getControl(i);
				if (control.isAttribute7()) {
					loopStart = i - 1;
					break;
				}
			}
		}
		
		if (count == 0) return null;
		// A lone FieldCheck on a plain panel is its own next control; focusControl still runs its
		// de-focus check, because its same-control short cut excludes FieldCheck.
		if (count == 1 && control instanceof FieldCheck && !panel.isNoteBookPage()) {
			return control;
		}
		
		for (int index = (loopStart + 1) % count; index != start;) {
			if (index == count) {
				if (start == -1) return null;
				index = 0;
			}
			
			if (autoWrap || index > start) {
				control = panel.getControl(index);
				// moveFocus false only probes whether the control could take focus;
				// findFocusableControl then picks the selected box when the hit is a check box.
				if (focusControl(control, event, true, false)) {
					return findFocusableControl(control, 1);
				}
				index++;
			} else break;
		}
		return null;					
	}
	
	public void super_focusPreviousComponent(Component comp) {
		super.focusPreviousComponent(comp);
	}
	
	@Override
	public void focusPreviousComponent(Component comp) {
		focusPreviousWithEvent(comp, null);
	}
		

	/**
	 * A notebook page does not wrap, and at its start focus goes to the host notebook control; a
	 * normal panel wraps, and a notebook control found there is entered at the last focusable
	 * control of its selected page.
	 */
	private void focusPreviousWithEvent(Component comp, KeyEvent event) {
		PControl control = getPControl(comp);
		if (control == null) {
			super.focusPreviousComponent(comp);
			return;
		}

		PControl origin = control;
		PControl nextControl;
		PPanel panel = control.getPPanel();
		if (panel.isNoteBookPage()) {
			PControl c = findPreviousControl(control, panel, event, false);
			nextControl = c == null ? panel.getHostControl() : c;
		} else {			
			nextControl = findPreviousControl(control, panel, event, true);
			// Check if parent panel had a notebook that should be used for back-tracking
			if (nextControl instanceof TabbedNotebookControl) {
				PControl c = findPreviousControl(null, ((TabbedNotebookControl)nextControl).getSelectedPanel(), event, false);
				if (c != null) nextControl = c;
			}
		}
		if (nextControl != null) {
			focusControl(nextControl, event, origin, true, true);
		} else {
			handleTabOut(event, origin);	
		}
	}
	
	/**
	 * Only a list box reached by a real Tab key: if it allows leaving, isKeyConsumed is called
	 * with the event and its result is not used.
	 */
	private static void handleTabOut(KeyEvent event, PControl origin) {
		// tab out from a list box
		if (origin instanceof CListBox && event != null && event.getKeyCode() == KeyEvent.VK_TAB) {
			if (((CListBox)origin).isDeFocusAllowed(event, origin)) {
				origin.isKeyConsumed(event);
			}
		}
	}
	
	/**
	 * With a null control, start equals count, so no index meets it and the scan ends when it
	 * drops below 0, yielding the highest-index focusable control. A check box not at its group's
	 * start moves loopStart to the group's isAttribute7 control. Example: count 5, start 1,
	 * autoWrap: tries 0, then 4, 3 and 2, and ends at 1.
	 */
	private static PControl findPreviousControl(PControl control, PPanel panel, KeyEvent event, boolean autoWrap) {
		int count = panel.getControlCount();
		int start = control == null ? count : control.getIndex();
		if (control == null) autoWrap = false;

		int loopStart = start;
		if (control != null && control instanceof CheckBoxControl2) {
			if (!control.isAttribute7()) {
				// backtrack to range start
				for (int i = start; --i >= 0;) {
					control = panel.getControl(i);
					if (control.isAttribute7()) {
						loopStart = i;
						break;
					}
				}
			}
		}
		
		if (count == 0) return null;
		
		for (int index = loopStart - 1; true; index--) {
			if (index < 0) {
				if (autoWrap) index = count - 1; 
				else return null;
			}
			if (index == start) return null;
			control = panel.getControl(index);
			if (focusControl(control, event, true, false)) {
				return findFocusableControl(control, -1);
			} 
		}
	}
	
	/**
	 * Only check boxes are redirected. Forward scans the rest of the group up to the next
	 * isAttribute7 control, skipping isAttribute8 ones; backward scans earlier controls and stops
	 * after checking one marked isAttribute7. Both return the first selected, visible, enabled
	 * box, else the control passed in.
	 */
	private static PControl findFocusableControl(PControl control, int find1) {
		PPanel panel;
		if (!(control instanceof CheckBoxControl2)) return control;	// verify we have a check box
			
		if (find1 > 0) {
			panel = control.getPPanel();
			int controlCount = control.getPPanel().getControlCount();
			for (int i = control.getIndex() + 1; i < controlCount; i++) {
				PControl c = panel.getControl(i);
				if (c.isAttribute7()) break;
				if (c.isAttribute8()) continue;
				if (!(c instanceof CheckBoxControl2)) continue;
				CheckBoxControl2 checkBoxControl = (CheckBoxControl2)c;
				if (checkBoxControl.isSelected()) {
					Component component = c.getComponent();
					if (component.isVisible() && component.isEnabled()) return c;
				}
			}
		} else {
			for (int backStart = control.getIndex(); --backStart >= 0;) {
				PControl c = control.getPPanel().getControl(backStart);
				if (c instanceof CheckBoxControl2) {
					CheckBoxControl2 checkBoxControl = (CheckBoxControl2)c;
					if (checkBoxControl.isSelected()) {
						Component component = c.getComponent();
						if (component.isVisible() && component.isEnabled())  return c;
					}
				}
				if (c.isAttribute7()) break;
			}
		}
		return control;
	}
	
	/**
	 * Moves focus to a specified PControl Object
	 * @param control the control to receive focus
	 * @return true if focus moved
	 */
	public static boolean focusControl(PControl control) {
		return focusControl(control, null, null, false, true);
	}
	
	public static boolean focusControl(PControl control, KeyEvent event) {
		return focusControl(control, event, null, false, true);
	}

	public static boolean focusControl(PControl control, KeyEvent event, boolean selectCheckBox, boolean moveFocus) {
		return focusControl(control, event, null, selectCheckBox, moveFocus);
	}
	
	/**
	 * Returns true when the control can take focus; with moveFocus false it only probes. A
	 * FieldCheck origin that refuses to lose focus, or a control whose isKeyConsumed takes the
	 * event, still returns true without moving focus. Focus goes to the next focusable component
	 * when that lies inside the control, otherwise to the control itself.
	 */
	public static boolean focusControl(PControl control, KeyEvent event, PControl origin, boolean selectCheckBox, boolean moveFocus) {
		if (control == origin && !(origin instanceof FieldCheck)) return true;	// no focus change
		if (selectCheckBox && control.isAttribute8()) return false;
		Component component = control.getComponent();
		
		// skip read only text fields
		if (component instanceof JTextComponent && !((JTextComponent)component).isEditable()) return false;
		
		if (component instanceof JComponent && component.isVisible() && component.isEnabled()) {
			JComponent c = (JComponent)component;
			if (c.isFocusTraversable()) {
				// find focus target
				JComponent target = c;
				Component c2 = c.getNextFocusableComponent();
				if (c2 != null && c2 instanceof JComponent) {
					c2 = (JComponent)c2;
					if (SwingUtilities.isDescendingFrom(c2, c)) {
						target = (JComponent)c2;
					}
				}
				if (moveFocus) {
					if (origin != null && origin instanceof FieldCheck && !((FieldCheck)origin).isDeFocusAllowed(event, control)) return true;
					control.scrollIntoView();
					// The panel records the target as most recent focus before isKeyConsumed, even
					// when that call then stops the focus change.
					control.getPPanel().setMostRecentFocus(target);
					if (control.isKeyConsumed(event)) return true;
				
					// use helper to set focus
					setFocus(target);
				}
				return true;
			}
		}
		return false;
	}

	public static void setFocus(JComponent component) {
		Plaf.setFocus(component);
	}

	/**
	 * Runs its body only once; parameter value 1 enables type-ahead, and any other value or any
	 * throwable leaves it disabled.
	 */
	private void initTypeAhead() {
		if (typeAheadState < 0) {
			// initialise
			try {
				typeAheadState = phantom.getValueParameter("TYPEAH") == 1 ? 1 : 0;
				if (typeAheadState == 1) {
					systemEventQueue = Toolkit.getDefaultToolkit().getSystemEventQueue();
					System.out.println("Type-ahead enabled");
				}
			} catch (Throwable e) {
				typeAheadState = 0;
			}
		}
	}
	
	/**
	 * Drops all queued keys; a running playback thread then finds the queue empty and stops.
	 */
	void clearTypeAhead() {
		playbackActive = false;
		typeAheadQueue.removeAllElements();
	}
	
	private boolean queueTypeAhead(PPanel panel, Component component, KeyEvent event) {
		initTypeAhead();
		if (typeAheadState == 0) return false;
		// PKeyEvent instances are always processed and never queued.
		if (event instanceof PKeyEvent) return false;	// process this event!
		synchronized (typeAheadQueue) {
			if (playbackActive || phantom.sessionManager.isSessionLocked()) {
				typeAheadQueue.addElement(event);
				event.consume();
				return true;		// queue for later processing
			}
			return false;	// playback not started => process this event
		}
	}
	
	/**
	 * playbackActive, set under the lock, lets only one playback thread run at a time; an empty
	 * queue starts none.
	 */
	void startPlayback(boolean playbackInProgress) {
		initTypeAhead();
		if (typeAheadState == 0) return;
		if (playbackInProgress) return;	// avoid interleave

		synchronized (typeAheadQueue) {
			if (playbackActive || typeAheadQueue.size() == 0) return;
			playbackActive = true;
		}
		
		new Thread(() -> {
			// The counter is not reset between keys: the first 16 rounds only probe and yield, and
			// after that each key is sent once a probe finds the system event queue empty.
			int spin = 16;		// how many rounds to check for queued keys
			for (;;) {
				synchronized (typeAheadQueue) {
					if (typeAheadQueue.isEmpty()) {
						playbackActive = false;
						break;
					}
				}
			
				inPlaybackCheck = true;
				try {
					EventQueue.invokeAndWait(focusOwnerFetcher);
				} catch (Exception e) {
					// ignore
				}
				inPlaybackCheck = false;
				
				if (spin-- > 0) {
					Thread.yield();		// ensure focus events are processed
					continue;			// proceed to check again
				}
				
				if (keyPending) {
					Thread.yield();
					continue;			// wait until the pending events are processed
				}
				
				// The head key is removed before dispatch, so a key that finds no focus owner is
				// lost along with the rest of the queue.
				KeyEvent event = typeAheadQueue.firstElement();
				typeAheadQueue.removeElementAt(0);
				int retry = 0;
				for (;;) {
					try {
						EventQueue.invokeAndWait(focusOwnerFetcher);
					} catch (Exception e) {
						// ignore
					}
					if (playbackFocusOwner != null) {
						// input control available for processing
						Component source = playbackFocusOwner;
						playbackFocusOwner = null;
						systemEventQueue.postEvent(Plaf.copyKeyEvent(source, event));
						break;
					}
					// give up and drop the queue after 10 retries
					if (retry == 10) {
						synchronized (typeAheadQueue) {
							typeAheadQueue.removeAllElements();
							playbackActive = false;
						}
						return;
					}
					Thread.yield();
					retry++;
				}
			}
			typeAheadQueue.removeAllElements();
			playbackActive = false;
		}, "PlayBack").start();
	}
		
	/**
	 * Controls on the same panel compare by control index; other pairs use the default order, and
	 * if that throws the first component is put first.
	 */
	@Override
	public boolean compareTabOrder(Component first, Component second) {
		PControl firstControl = getPControl(first);
		if (firstControl != null) {
			PControl secondControl = getPControl(second);
			if (secondControl != null && firstControl.getPPanel() == secondControl.getPPanel()) {
				return firstControl.getIndex() < secondControl.getIndex();
			}
		}
		try {
			return super.compareTabOrder(first, second);
		} catch (Exception e) {
			if (Phantom.verbose) e.printStackTrace(System.err);
		}
		return true;	// sort earliest elements first
	}
	

	/**
	 * Each group records the query in progress, so a re-entrant call for the same root (and
	 * component) returns null instead of recursing; only the call that set a group clears it, in
	 * its finally block.
	 */
	private Container firstQueryRoot;
	private Container lastQueryRoot;
	private Container afterQueryRoot;
	private Component afterQueryComponent;
	private Container beforeQueryRoot;
	private Component beforeQueryComponent;
	
	/**
	 * For a panel, returns the component of the lowest-index focusable control; any exception
	 * yields null.
	 */
	@Override
	public Component getFirstComponent(Container root) {
		// guard against recursion
		boolean acquired = false;
		if (firstQueryRoot == null) {
			firstQueryRoot = root;
			acquired = true;
		} else if (firstQueryRoot == root) {
			return null;
		}
		try {
			PPanel panel = PPanel.getPanelFromComponent(root);
			if (panel == null) return super.getFirstComponent(root);
			PControl firstControl = findNextControl(null, panel, null, false);
			if (firstControl == null) return null;
			return firstControl.getComponent();
		} catch (Exception e) {
			if (Phantom.verbose) e.printStackTrace(System.err);
		} finally {
			if (acquired) firstQueryRoot = null;
		}
		return null;
	}
	
	/**
	 * For a panel, returns the component of the highest-index focusable control; any exception
	 * yields null.
	 */
	@Override
	public Component getLastComponent(Container root) {
		// guard against recursion
		boolean acquired = false;
		if (lastQueryRoot == null) {
			lastQueryRoot = root;
			acquired = true;
		} else if (lastQueryRoot == root) {
			return null;
		}
		try {		
			PPanel panel = PPanel.getPanelFromComponent(root);
			if (panel == null) return super.getLastComponent(root);
			PControl lastControl = findPreviousControl(null, panel, null, false);
			if (lastControl == null) return null;
			return lastControl.getComponent();
		} catch (Exception e) {
			if (Phantom.verbose) e.printStackTrace(System.err);
		} finally {
			if (acquired) lastQueryRoot = null;
		}
		return null;
	}
	
	@Override
	public Component getComponentAfter(Container root, Component component) {
		// guard against recursion
		boolean acquired = false;
		if (afterQueryRoot == null) {
			afterQueryRoot = root;
			afterQueryComponent = component;
			acquired = true;
		} else if (afterQueryRoot == root && afterQueryComponent == component) {
			return null;
		}
		try {	
			// A component that is not a panel control gives a null control, so the query then
			// returns the panel's first focusable component; no wrapping is done.
			PControl control = getPControl(component);
			PPanel panel = PPanel.getPanelFromComponent(component);
			if (panel == null) return super.getComponentAfter(root, component);
			PControl afterControl = findNextControl(control, panel, null, false);
			if (afterControl == null) return null;
			return afterControl.getComponent();
		} catch (Exception e) {
			if (Phantom.verbose) e.printStackTrace(System.err);
		} finally {
			if (acquired) {
				afterQueryRoot = null;
				afterQueryComponent = null;
			}
		}
		return null;
	}
	
	@Override
	public Component getComponentBefore(Container root, Component component) {
		// guard against recursion
		boolean acquired = false;
		if (beforeQueryRoot == null) {
			beforeQueryRoot = root;
			beforeQueryComponent = component;
			acquired = true;
		} else if (beforeQueryRoot == root && beforeQueryComponent == component) {
			return null;
		}
		try {	
			// As with the query above, a null control makes the backward search begin from the
			// panel's end, and the search never wraps.
			PControl control = getPControl(component);
			PPanel panel = PPanel.getPanelFromComponent(component);
			if (panel == null) return super.getComponentBefore(root, component);
			PControl beforeControl = findPreviousControl(control, panel, null, false);
			if (beforeControl == null) return null;
			return beforeControl.getComponent();
		} catch (Exception e) {
			if (Phantom.verbose) e.printStackTrace(System.err);
		} finally {
			if (acquired) {
				beforeQueryRoot = null;
				beforeQueryComponent = null;
			}
		}
		return null;
	}


}
