/*
 * Filters and limits keyboard input for one Swing text component, driven by a flag byte whose low
 * six bits pick a character filter mode, whose 0x40 bit makes the field read-only and whose 0x80
 * bit is a separate filter switch. keyTyped rejects a typed character, with a beep, when the field
 * is full, read-only or the filter maps it to 0. When advanceOnFull is set, keyTyped queues this
 * object on the event queue, and run then moves focus once the text reaches maxLength. In
 * clear-on-empty mode, keyPressed defers a check that empties the following text entries on the
 * same panel. filter applies the same filterChar to a whole string and signals rejection with an
 * Exception that handleInvalidInput recognises.
 */
package se.zenmelia.phantom.client;

import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

import se.zenmelia.phantom.common.Transaction;

class ComboKeyHandler implements KeyListener, Runnable {
	
	/**
	 * Returns true only for an exception whose message is "I!", the marker that filter throws. It
	 * then beeps and refocuses the component so the caller can treat the input as handled. Any
	 * other exception returns false for the caller to deal with.
	 */
	static boolean handleInvalidInput(Exception ex, JComponent c) {
		if (ex.getMessage().equals("I!")) {
			Beep.INVALID.play(c);

			// Give the focus back so the input can be corrected.
			
			c.grabFocus();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Selects a case in filterChar; a value outside 1 to 6 leaves characters unchanged.
	 */
	private int filterMode;
	private boolean filterEnabled;
	private boolean readOnly;
	private boolean locked;
	/**
	 * -1 means no limit, because keyTyped only checks the length when maxLength is 0 or more.
	 */
	private int maxLength = -1;
	private JTextComponent textComponent;
	private boolean advanceOnFull;
	private boolean clearOnEmpty;

	ComboKeyHandler(JTextComponent c, int filterMask, int maxLength) {
		init(c, filterMask, maxLength);
	}
    
	ComboKeyHandler(JTextComponent c, Transaction trans, int maxLength) {
		// Reads the flag byte from the transaction, so the transaction must be positioned on it.
		init(c, trans.readByte(), maxLength);
	}
    
	private void init(JTextComponent c, int filterMask, int maxLength) {
		this.textComponent = c;
		setFlags(filterMask);
		// Zero or a negative maxLength keeps the default of -1 (no limit).
		if (maxLength > 0) {
			this.maxLength = maxLength;
		}
    }
	
	// ================================
	
	void readFlags(Transaction trans){
		setFlags(trans.readByte());
	}
	
	/**
	 * Example: flags 0xC4 give filterMode 4 (digits), set filterEnabled through the 0x80 bit and
	 * readOnly through the 0x40 bit. The component's editable state is set from the result.
	 */
	void setFlags(int flags){
		filterMode = flags & 0x3F; // mask out filter mode
		filterEnabled = (flags & 0x80) != 0;
		readOnly = (flags & 0x40) != 0;
		readOnly |= this.locked;        // A locked control stays read-only
		textComponent.setEditable(!readOnly);
	}
	
	void setUpperCase() {
		filterMode = 1;
	}

	void setDigitsOnly() {
		filterMode = 4;
	}

	void lock() {
		this.locked = true;
		this.readOnly = true;
	}
	
	void enableAdvance() {
		advanceOnFull = true;
	}

	void enableClearOnEmpty() {
		clearOnEmpty = true;
	}
	
	String filter(String text)
	throws Exception {
		if (!filterEnabled) {
			int len = text.length();
			StringBuilder result = new StringBuilder(len);
			
			// Each character goes through filterChar, and one mapped to 0 aborts the whole string.
			// For example, in mode 3 "ab1" becomes "AB1", while "a-b" throws "I!".
			for (int i = 0; i < len; ++i) {
				char ch = filterChar(text.charAt(i));
				if (ch == 0) {
					throw new Exception("I!");
				}
				result.append(ch);
			}
			return result.toString();
		} else {
			return text;
		}
	}

	// ================================
	
	@Override
	public void keyTyped(KeyEvent e) {
    	// Stays true only for a key that was let through as input; it gates the deferred focus
    	// move at the end.
    	boolean advance = true;
    	char ch = e.getKeyChar();
    	// The field counts as full only when nothing is selected, because a typed character
    	// replaces a selection instead of lengthening the text.
    	if (maxLength >= 0 && textComponent.getText().length() >= maxLength
    	&&  textComponent.getSelectedText() == null) {
    		// Field is full: only editing and control keys pass
	        if ((ch != KeyEvent.VK_BACK_SPACE) && (e.getKeyCode() != KeyEvent.VK_DELETE)
	        &&	(ch != KeyEvent.VK_ENTER)
	        &&	(ch != '\r')
	        &&	(ch != KeyEvent.VK_DELETE)
	        &&	(ch != KeyEvent.VK_ESCAPE)) {
	            e.consume();  // ignore event
	            advance = false;
	            Beep.INVALID.play(textComponent);
	        }
    	} else if (this.readOnly) {
    		// Field is not entrable
    		advance = false;
    		e.consume();  // ignore event
    	} else if (filterEnabled) {
    		// Filter typed characters but let deletion and control keys through
    		if (ch != KeyEvent.CHAR_UNDEFINED && ch != KeyEvent.VK_BACK_SPACE
                && ch != KeyEvent.VK_ESCAPE && ch != '\r' && ch != KeyEvent.VK_ENTER && ch != KeyEvent.VK_DELETE) {
    			// The converted character is written back into the event, so the component inserts
    			// it. For example, mode 3 turns a typed 'a' into 'A', while '-' maps to 0 and is
    			// consumed.
    			ch = filterChar(ch);
    			if (ch != 0) {
                    e.setKeyChar(ch);
                } else {
                    // not accepted: reject the event
                    advance = false;
                    e.consume();
                    Beep.INVALID.play(textComponent);
                }
    		} else {
    	        // Escape and Enter pass to the component but must not move focus on.
    	        if ((ch == KeyEvent.VK_ESCAPE) || (ch == '\r') || (ch == KeyEvent.VK_ENTER)) {
    	        	advance = false;
    	        } else if ((ch != KeyEvent.VK_BACK_SPACE) && (ch != KeyEvent.VK_DELETE)) {
	            	// Only deletion is let through here.
	            	e.consume();  // ignore event
	            }
    		}
    	} else {
	        // Without a filter every typed character passes; only Escape and Enter suppress the
	        // advance.
	        if ((ch == KeyEvent.VK_ESCAPE) || (ch == '\r') || (ch == KeyEvent.VK_ENTER)) {
	        	advance = false;
	        }
    	}

    	if (!readOnly && advanceOnFull && advance) {
    		// Deferred so that run sees the text after the component has inserted the character.
    		EventQueue.invokeLater(this);
    	}
	}

	@Override
	public void keyPressed(KeyEvent e) {
		if (this.readOnly) {
			// Reject the event by consuming it before it reaches the JTextComponent
			int keyCode = e.getKeyCode();
			if (keyCode == KeyEvent.VK_DELETE || keyCode == KeyEvent.VK_BACK_SPACE) {
				e.consume();
			}
		} else if (clearOnEmpty) {  // When empty, clear the following text entry fields up to the first one that does not clear on empty.
				// Deferred so the text reflects this key press, such as a Backspace removing the
				// last character. Clearing only happens if the field is empty afterwards.
				EventQueue.invokeLater(() -> {
					if (textComponent.getText().length() == 0) {
						PControl ctrl = PFocusManager.getPControl(textComponent);
						if (ctrl != null) {
							PPanel pform = ctrl.getPPanel();
							try {
								// Walks the controls after this one in panel order and skips
								// non-text controls. The first field whose handler lacks
								// clearOnEmpty is still cleared before the walk stops. Example:
								// with A and B clearing on empty, C not, and D after it, emptying
								// A clears B and C and leaves D.
								int i = ctrl.getIndex() + 1;
								int count = pform.getControlCount();
								while (i < count) {
									ctrl = pform.getControl(i);
									if (ctrl instanceof TextEntryControl) {
										TextEntryControl te = (TextEntryControl) ctrl;
										JTextComponent field = (JTextComponent) ctrl.getComponent();
										field.setText("");
										field.selectAll();
										if (!te.getKeyHandler().clearOnEmpty) {
											break;
										}
									}
									++i;
								}
								
							} catch (Throwable t) {
								// Any failure, such as a component that is not a JTextComponent,
								// is logged instead of escaping into the event queue.
								pform.getPhantomApplet().logInternalProgramError(t);
							}
						}
					}
				});
			}
		}

	@Override
	public void keyReleased(KeyEvent e) {
		if (this.readOnly) {
			// Reject the event by consuming it before it reaches the JTextComponent
			int keyCode = e.getKeyCode();
			if (keyCode == KeyEvent.VK_DELETE || keyCode == KeyEvent.VK_BACK_SPACE) {
				e.consume();
			}
		}
	}
	
	// ================================

    private char filterChar(char ch) {
        // Returns 0 to reject a character. Modes 2 to 6 test only ASCII ranges, so a letter like
        // 'é' is rejected there, while mode 1 uppercases any character.
        switch (filterMode) {
        	case 1:  // uppercase
        		ch = Character.toUpperCase(ch);
        		break;
        	case 2:  // alphanumeric
        		if (!(ch >= '0' && ch <= '9')
        		&& !(ch >= 'a' && ch <= 'z')
        		&& !(ch >= 'A' && ch <= 'Z')) {
        			ch = 0;
                }
        		break;
        	case 3:  // alphanumeric, uppercased
        		if (ch >= 'a' && ch <= 'z') {
        			ch = Character.toUpperCase(ch);
                } else if ((ch >= '0' && ch <= '9')
        		        || (ch >= 'A' && ch <= 'Z')) {
        			// accepted as is
                } else {
        			ch = 0;
        		}
        		break;
        	case 4:  // Numeric
        		if (!(ch >= '0' && ch <= '9')) {
        			ch = 0;
        		}
        		break;
        	case 5:  // decimal
        		if (!(ch >= '0' && ch <= '9')
        		&&  !(ch == '+' || ch == '-')) {
        			ch = 0;
        		}
        		break;
        	// Accepts digits plus the sign, comma, dot and colon characters listed below.
        	case 6:  // finance
        		if (!(ch >= '0' && ch <= '9')
        		&&  !(ch == '+' || ch == '-' || ch == ',' || ch == '.' || ch == ':')) {
        			ch = 0;
        		}
        		break;
        	default:
        }
        return ch;
    }

    void setMaxLength(int maxLength) {
		// Unlike init, this stores the value as given. A negative value turns the limit off, and 0
		// makes keyTyped treat the field as always full.
		this.maxLength = maxLength;
	}

	@Override
	public void run() {
		try {
			// Needs an exact match, so text that is already longer than maxLength does not move
			// focus.
			if (textComponent.getText().length() == maxLength) {
				PFocusManager.focusNextComponent2(textComponent);
			}
		} catch (Throwable t){
			// Errors are printed and not passed on to the event queue.
			t.printStackTrace();
		}
	}
    
}
