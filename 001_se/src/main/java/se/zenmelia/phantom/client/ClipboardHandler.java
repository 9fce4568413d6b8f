package se.zenmelia.phantom.client;

import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.text.JTextComponent;

import se.zenmelia.phantom.common.ZendaTecConstants;
import se.zenmelia.phantom.common.Transaction;

/**
 * Base key handler for formatted text fields, with cut and paste support.
 */
abstract class ClipboardHandler implements KeyListener, Runnable, FieldCheck, ZendaTecConstants {

    /** The prefix width. */
    int prefixWidth;

    /** The suffix width. */
    int suffixWidth;

    /** Number of decimals. */
    int decimalCount;

    /**
     * Read from the fourth setup byte; the constructor also uses the same byte as the sign flags.
     */
    int maxIntDigits;

    /** Decimal separator. */
    char decimalSeparator;

    /** Thousand separator. */
    char thousandSeparator;

    /**
     * The text component, used for the text, the caret, selections and the .copy() method.
     */
    private JTextComponent textComponent;

    /** Pending updates: 1 = text changed, 2 = caret moved. */
    int pendingFlags;

    /** The maximum length */
    int maxLength;

    /** The formatted length */
    int formattedLength;

    /** The caret position */
    int caretPosition;

    /** Sign flags: 1 allows '-', 2 allows '+'. */
    int flags;

    /**
     * Set from bit 0x100 of the field flags.
     */
    boolean leadingZeros;

    /** If the field is read-only. */
    boolean readOnly;

    /** If the field is in an invalid state */
    boolean invalid;

    /**
     * The initial template of the value as an array of chars.
     */
    char[] template;

    /** The digits as a StringBuilder */
    StringBuilder digits;

    /** The display text */
    StringBuilder displayText;

    /** If the integer part is grouped with a thousand separator. */
    boolean groupingEnabled;

    /**
     * <code>true</code> if we're in overwrite mode.
     */
    private boolean overwriteMode;

    /**
     * When set, the focus is moved to the next component once the caret reaches the end of the field.
     */
    private boolean focusLeaving;

    /**
     * If set, the caret is only positioned and nothing is selected.
     */
    private boolean caretLocked;

    /** If typed letters are upper-cased. */
    private boolean upperCase;

    /**
     * Constructs a new ClipBoardHandler
     *
     * @param t         the text component
     * @param s         the transaction used to create this instance
     * @param length    length of field
     * @param flagByte2 the field flags
     */
    ClipboardHandler(JTextComponent t, Transaction s, int length, int flagByte2) {
        // The setup bytes are read in a fixed order: prefix, suffix and decimal widths, the byte
        // kept as maxIntDigits, the two separators, then one skipped byte. Changing the order
        // misreads every later value.
        textComponent = t;
        prefixWidth = s.readByte();
        suffixWidth = s.readByte();
        decimalCount = s.readByte();
        maxIntDigits = s.readByte();
        decimalSeparator = (char) s.readByte();
        thousandSeparator = (char) s.readByte();
        s.skipBytes(1);
        // The fourth byte doubles as the sign flags, so bit 1 allows '-' and bit 2 allows '+'.
        flags = maxIntDigits;
        leadingZeros = (flagByte2 & 0x100) != 0;
        // Grouping is on when bit 0x200 is clear, while the other two bits turn their feature on
        // when set.
        groupingEnabled = (flagByte2 & 0x200) == 0;
        overwriteMode = (flagByte2 & 0x400) != 0;
        maxLength = length;
    }

    /**
     * Returns the text, limited to <code>toIndex</code> characters.<br>
     * If the data is invalid the component text is returned, if <code>raw</code> is set or
     * the field is in overwrite mode the digits without separators, otherwise
     * {@link #currentText() currentText}.
     *
     * @param toIndex The maximum length of the result.
     * @param raw     If <code>true</code>, the digits are returned even if the field is valid.
     */
    String textUpTo(int toIndex, boolean raw) {
        StringBuilder sb = new StringBuilder();
        StringBuilder text;
        if (!isValid())
            text = getTextBuffer();
        else if (raw || overwriteMode)
            text = appendDigits(sb);
        else
            text = currentText();
        // The text is only ever shortened; a text shorter than toIndex is returned whole.
        if (text.length() > toIndex)
            text.setLength(toIndex);

        return text.toString();
    }

    /**
     * Clears the caret, the pending updates and the error state, and the value unless keepValue.
     */
    void reset(boolean keepValue) {
        caretPosition = 0;
        pendingFlags = 0;
        invalid = false;
        if (!keepValue)
            digits = null;
    }

    /**
     * Letters typed from now on are upper-cased.
     */
    void setUpperCase() {
        upperCase = true;
    }

    /**
     * True while the field is being edited, that is while it has the focus.
     */
    boolean isEditMode() {
        return textComponent.hasFocus();
    }

    /**
     * Shows the current text in the component and, while editing, places the caret.
     */
    void updateDisplay(boolean editing) {
        pendingFlagsAndClear();
        if (editing)
            setText(currentText());
        else
            textComponent.setText(currentText().toString());
    }

    /**
     * Returns the length of the component text.
     */
    int textLength() {
        return getTextBuffer().length();
    }


    /**
     * Sets the text and updates the caret position.
     */
    void setText(StringBuilder t) {
        textComponent.setText(t.toString());
        updateCaret();
    }

    /**
     * Sets the caret to the position retrieved from
     * {@link #packedCaret() packedCaret()}
     */
    void updateCaret() {
        // Example: a packed value of 770 is 2 | (3 << 8), so the caret goes to 2 and the selection
        // reaches 3. Positions above 255 do not fit the low byte.
        int caret = packedCaret();
        setCaretRange(caret & 0xff, caret >> 8);
    }

    /**
     * Selects the range between the two positions with the caret at <code>from</code>, or only sets
     * the caret if the range is empty or the caret is locked.
     *
     * @param from     The caret position.
     * @param to       The other end of the selection.
     */
    void setCaretRange(int from, int to) {
        if (from != to && !isCaretLocked()) {
            try {
                if (textComponent != null) {
                    // The mark is set at to first and the dot is moved to from, which leaves the
                    // caret at from with the range between them selected.
                    textComponent.setCaretPosition(to);
                    textComponent.moveCaretPosition(from);
                }
            } catch (Exception e) {
            }
        } else {
            textComponent.setCaretPosition(from);
        }
    }

    /**
     * Returns a copy of the component text.
     */
    StringBuilder getTextBuffer() {
        if (textComponent != null)
            return new StringBuilder(textComponent.getText());
        else
            return new StringBuilder();
    }

    /**
     * Stores the value and shows the formatted text if it is valid, otherwise the value as it is.
     */
    boolean setValue(StringBuilder value) {
        boolean valid;
        if (overwriteMode)
            valid = validateInput(value);
        else
            // Calls the overriding implementation
            valid = setValue(value);

        // The result is true whether or not the value was valid; an invalid value is shown as
        // given.
        if (valid)
            setText(currentText());
        else
            setText(value);

        return true;
    }

    //--------------------------------------------------------------------------------

    /**
     * Handles an editing key.
     * <p>
     * If a range is selected and the key is Delete or Backspace, the range is removed.
     * Otherwise the key is passed to {@link #applyEditKey applyEditKey}.
     */
    void handleDelete(int keyCode) {
        boolean error = false;
        int selStart = textComponent.getSelectionStart();
        int selEnd = textComponent.getSelectionEnd();
        int nch = selEnd - selStart;
        boolean cleared = false;
        // A selection only takes part for Delete and Backspace; other keys act on the caret alone.
        if (nch > 0 && (keyCode == KeyEvent.VK_DELETE || keyCode == KeyEvent.VK_BACK_SPACE))
            cleared = deleteRange(selStart, selEnd);
        if (!cleared) {
            // The model caret is taken from the component's selection start before the key is
            // applied, so the key acts where the user placed the caret.
            commitCaret();
            error = applyEditKey(keyCode);
        }

        if (error) Beep.INVALID.play(textComponent);
        // Pushes the flagged text and caret changes into the component, also after a beep.
        applyPending();
    }

    /**
     * Types a character. If a range is selected, it is replaced by the character.
     */
    void typeChar(int keyChar) {
        if (upperCase)
            keyChar = Character.toUpperCase(keyChar);
        boolean caretLocked = isCaretLocked();
        boolean error;
        if (supportsSelection()) {
            int selStart = textComponent.getSelectionStart();
            int selEnd = textComponent.getSelectionEnd();
            int nch = selEnd - selStart;
            if (nch > 0) {
                StringBuilder sb;
                commitCaret();
                sb = new StringBuilder();
                sb.append((char) keyChar);
                error = replaceRange(sb, selStart, selEnd);
            } else {
                commitCaret();
                error = insertChar(keyChar, caretLocked);
            }
        } else {
            commitCaret();
            error = insertChar(keyChar, caretLocked);
        }
        if (error) Beep.INVALID.play(textComponent);
        applyPending();
        // Deferred so the end-of-field check sees the caret after this update. Only accepted input
        // can move the focus on.
        if (!error) EventQueue.invokeLater(this);
    }

    /**
     * Called by the EventDispatchThread
     */
    @Override
    public void run() {
        try {
            // Any exception is printed here so it does not reach the event dispatch thread.
            advanceFocusIfAtEnd();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Updates the text and caret position, as indicated by the pending flags.<br>
     */
    void applyPending() {
        int indicators = pendingFlagsAndClear();
        if (indicators > 0) {
            // The text goes in before the caret, because replacing the component text moves its
            // caret.
            if ((indicators & 1) > 0)
                setText(currentText());
            if ((indicators & 2) > 0) {
                int caret = packedCaret();
                setCaretRange(caret & 0xff, caret >> 8);
            }
        }
    }

    /**
     * Registers that the focus should leave the field when the caret reaches the end.
     */
    void markFocusLeaving() {
        focusLeaving = true;
    }

    /**
     * Moves the focus to the next component if the focus is leaving and the caret is at the end.
     */
    void advanceFocusIfAtEnd() {
        if (focusLeaving && textComponent.getCaretPosition() == formattedLength) {
            PFocusManager.focusNextComponent2(textComponent);
        }
    }

    @Override
    public boolean isDeFocusAllowed(KeyEvent ke, PControl n) {
        return true;
    }


    void commitCaret() {
        // Skipped while the value is invalid, leaving the component caret as it is.
        if (isValid()) {
            setCaret(textComponent.getSelectionStart());
            // Re-applying the packed caret selects the character at the caret when the caret is
            // not locked.
            int caret = packedCaret();
            setCaretRange(caret & 0xff, caret >> 8);
        }
    }

    boolean isCaretLocked() {
        return caretLocked;
    }

    void setCaretLocked(boolean on) {
        // Stores the inverse of on, so passing the current state flips the lock; the Insert key
        // toggles it this way.
        caretLocked = !on;
    }

    //--------------------------------------------------------------------------------

    /**
     * Does nothing. The real deal is implemented in {@link #keyPressed keyPressed}.
     */
    @Override
    public void keyTyped(KeyEvent ke) {
        // Consumed so the component does not insert the character itself; typing is handled in
        // keyPressed.
        ke.consume();
    }

    /**
     * Handles typing, editing keys, cut (Shift+Delete, Ctrl+X) and paste (Shift+Insert, Ctrl+V).
     */
    @Override
    public void keyPressed(KeyEvent ke) {
        int keyCode = ke.getKeyCode();

        boolean shiftDown = ke.isShiftDown();
        boolean ctrlDown = ke.isControlDown();
        boolean altDown = ke.isAltDown();
        if (!(shiftDown || ctrlDown || altDown)) {
            if (keyCode == KeyEvent.VK_INSERT) {
                if (supportsSelection()) {
                    // Insert toggles the caret lock, then re-applies the caret so the selection
                    // matches the new mode.
                    setCaretLocked(isCaretLocked());
                    commitCaret();
                }
            } else if (ke.isActionKey() || keyCode == KeyEvent.VK_DELETE || keyCode == KeyEvent.VK_BACK_SPACE) {
                handleDelete(ke.getKeyCode());
                ke.consume();
            } else {
                // Every other unmodified key goes through typeChar, which rejects characters the
                // field does not accept.
                typeChar(ke.getKeyChar());
                ke.consume();
            }
            return;
        }

        // Only these paste and cut combinations are handled with a modifier; any other combination
        // is left unconsumed.
        if ((keyCode == KeyEvent.VK_INSERT && shiftDown) || (keyCode == KeyEvent.VK_V && ctrlDown)) {
            paste();
            ke.consume();
            return;
        }

        if ((keyCode == KeyEvent.VK_DELETE && shiftDown) || (keyCode == KeyEvent.VK_X && ctrlDown)) {
            cut();
            ke.consume();
            return;
        }

        char keyChar = ke.getKeyChar();
        if (shiftDown && !(ctrlDown || altDown) && !ke.isActionKey() && keyChar != KeyEvent.CHAR_UNDEFINED
                && !Character.isISOControl(keyChar)) {
            typeChar(keyChar);
            ke.consume();
        }
    }

    /**
     * Called when a key has been released.<br>
     */
    @Override
    public void keyReleased(KeyEvent ke) {
        int keyCode = ke.getKeyCode();
        // Releases are consumed for the same keys that keyPressed treats as edit keys.
        if (ke.isActionKey() || keyCode == KeyEvent.VK_DELETE || keyCode == KeyEvent.VK_BACK_SPACE) {
            ke.consume();
        }
    }

    /**
     * Copies the selected text to the clipboard and removes it from the field.
     */
    public void cut() {
        // The selection is read before copy() so the removed range is the same one that was
        // copied.
        int selStart = textComponent.getSelectionStart();
        int selEnd = textComponent.getSelectionEnd();
        textComponent.copy();
        deleteRange(selStart, selEnd);
        setText(currentText());
    }

    public void paste() {
        try {
            String s = Plaf.getClipboardString();
            // Line breaks become spaces, so a multi-line clipboard arrives as one line of input.
            s = s.replace('\r', ' ');
            s = s.replace('\n', ' ');
            replaceRange(new StringBuilder(s), textComponent.getSelectionStart(), textComponent.getSelectionEnd());
            setText(currentText());
        } catch (Throwable t) {
            Beep.INVALID.play(textComponent);
        }
    }

    /**
     * Returns the caret position in the low 8 bits and the other end of the selection in the bits above.
     */
    abstract int packedCaret();

    /**
     * Appends the digits without group separators to <code>sb</code>.
     *
     * @param sb The append buffer
     * @return <code>sb</code>
     */
    abstract StringBuilder appendDigits(StringBuilder sb);

    /**
     * Returns <code>true</code> if the current value is valid.
     */
    abstract boolean isValid();

    /**
     * Validates and stores <code>s</code>, returns <code>true</code> if it is valid.
     */
    abstract boolean validateInput(StringBuilder s);

    abstract boolean supportsSelection();

    abstract boolean applyEditKey(int keyCode);

    abstract boolean deleteRange(int selStart, int selEnd);

    abstract boolean replaceRange(StringBuilder s, int selStart, int selEnd);

    abstract boolean insertChar(int keyCode, boolean capLockedPos);

    abstract int pendingFlagsAndClear();

    abstract StringBuilder currentText();

    abstract void setCaret(int index);
}
