package se.zenmelia.phantom.client;

import java.util.Hashtable;
import java.util.Vector;

import se.zenmelia.phantom.common.TerminalKeys;
import se.zenmelia.phantom.common.TerminalWindow;
import se.zenmelia.phantom.common.Transaction;

/**
 * Tracks the editable fields on the current screen and routes
 * field-specific keystrokes to the {@link EditField} that owns them.
 */
class FieldManager implements TerminalKeys {
    /** The Terminal that owns the window the fields are on */
    final Terminal terminal;

    final TerminalWindow terminalWindow;
    final TerminalWindowInstance windowInstance;

    /** Selects the field type created for this screen and disables the host key sent on tab-to-home. */
    private final boolean protectedMode;
    /** The fields on the current screen */
    private final EditField fields[];
    /** The number of elements in the fields array */
    private final int fieldCount;
    final int screenSize;
    final char[] characters;
    final int[] attributes;

    /** The position the cursor is moved to when tabbing to the home position. */
    final int homePosition;
    /** true if a client-initiated cursor movement is to be reported to the host */
    private boolean cursorMoved;
    /** true if insert mode has been changed by the user */
    boolean insertModeChanged;

    /** Sequence number of the next update sent to the host. */
    private int sequenceNumber;

    /** Table holding vectors of {@link BufferSnapshot}
     * objects associated with request numbers. */
    private final Hashtable<Integer, Vector<BufferSnapshot>> pendingRequests =
            new Hashtable<Integer, Vector<BufferSnapshot>>();

    /**
     * Creates a FieldManager and reads its flags, home position and
     * field definitions from the transaction.
     */
    FieldManager(final TerminalWindowInstance windowInstance, final Transaction transaction) {
        terminal = windowInstance.terminal;
        screenSize = windowInstance.columns * windowInstance.rows;
        terminalWindow = windowInstance.terminalWindow;
        this.windowInstance = windowInstance;
        characters = windowInstance.chars;
        attributes = windowInstance.attributes;
        // The leading unsigned short is read only to advance past it; the flag byte follows it.
        transaction.readUShort();
        final int flags = transaction.readByte();
        // Bit 0 selects PlainField for every field, otherwise ReadOnlyField; bit 1 sets the
        // initial insert mode.
        protectedMode = (flags & 1) != 0;
        windowInstance.insertMode = (flags & 2) != 0;
        terminalWindow.setUsePrivateInsertMode(true);
        terminalWindow.setInsertMode(windowInstance.insertMode);
        homePosition = transaction.readUShort();
        fieldCount = transaction.readUShort();
        // The array length equals fieldCount, so each field's index in fields is also its creation
        // index.
        fields = new EditField[fieldCount];
        if (protectedMode) {
            for (int i = 0; i < fieldCount; i ++) {
                fields[i] = new PlainField(this, i, transaction);
            }
        } else {
            for (int i = 0; i < fieldCount; i ++) {
                fields[i] = new ReadOnlyField(this, i, transaction);
            }
        }
    }

    /** Tells all fields to push their changes when the sequence number
     * acknowledged by the host is not the last one sent. */
    void resyncFields(final Transaction ack) {
        // The host acknowledges the last number it received; adding one modulo 65536 must match
        // the next number to be sent. For example, an acknowledgement of 65535 matches a
        // sequenceNumber of 0.
        if (((ack.readUShort() + 1) & 0xFFFF) != sequenceNumber) {
            for (EditField field : fields) {
                field.pushChanges();
            }
        }
    }

    /** Acknowledges a field update. */
    void acknowledge(final Transaction ack) {
        final int seqNo = ack.readUShort();
        // Each sequence number's snapshots are written back once; removing the entry means a
        // repeated acknowledgement does nothing.
        final Vector<BufferSnapshot> buffers = pendingRequests.remove(seqNo);
        if (buffers != null) {
            for (BufferSnapshot buffer : buffers) {
                buffer.writeBack();
            }
        }
    }

    /**
     * Returns the edit field which the given offset is located in
     * or {@code null} if no such field exists.
     * @param offset - offset into characters
     * @return EditField - or null if not within field
     */
    EditField fieldAt(final int offset) {
        // Searching from the last field down means a later field wins where fields overlap.
        for (int i = fieldCount - 1; i >= 0; i --) {
            final EditField f = fields[i];
            if (f.isInField(offset)) {
                return f;
            }
        }
        return null;
    }

    /**
     * Enters the given character at the given offset if the field
     * at that offset accepts it.
     * @param c - character
     * @param offset - offset
     * @return boolean
     */
    boolean typeChar(final char c, final int offset) {
        final EditField f = fieldAt(offset);
        // A rejected keystroke, or one outside any field, discards the queued keys so later keys
        // are not applied out of context.
        if (f == null || !f.typeCharAt(c, offset)) {
            windowInstance.initPendingKeys();
            return false;
        }
        return true;
    }

    /**
     * Sets the cursor to the given offset
     * @param offset - an offset
     * @return always 0
     */
    int moveCursorToOffset(final int offset) {
        final int columns = windowInstance.columns;
        // With 80 columns, offset 165 becomes column 5, row 2.
        return setCursor(offset % columns, offset / columns);
    }

    /**
     * Sets the cursor to the given row and column
     * @param x - column, x
     * @param y - row, y
     * @return always 0
     */
    int setCursor(final int x, final int y) {
        // The flag makes the next sendUpdate report the cursor offset to the host.
        cursorMoved = true;
        windowInstance.setCursorPosition(x, y);
        return 0;
    }

    /** Resets the state and reloads the buffers of all fields.
     */
    void reset() {
        cursorMoved = false;
        insertModeChanged = false;
        terminalWindow.setUsePrivateInsertMode(false);

        for (EditField f : fields) {
            f.loadBuffers();
        }

    }

    /** Clears the cursor moved flag.
     */
    void clearCursorMoved() {
        cursorMoved = false;
    }

    /** Notifies the fields overlapping the given range.
     */
    void refreshFieldsAt(final int cursorX, final int cursorY) {
        // cursorY is compared against an offset, the start of the last row, rather than a row
        // number.
        if (cursorY >= (windowInstance.rows - 1) * windowInstance.columns) {
            windowInstance.insertMode = terminalWindow.inInsertMode();
        }
        for (EditField f : fields) {
            if (f.overlaps(cursorX, cursorY)) {
                f.onEnter();
            }
        }
    }

    /**
     * Handles the given key at the given offset.
     * @param key - one of the key codes defined in {@link TerminalKeys}
     * @param offset - offset into text
     * @return boolean - true if handled
     */
    boolean handleKey(final int key, final int offset) {
        final EditField f = fieldAt(offset);
        boolean handled = true;
        switch (key) {
        // Cases 0 and 13 share moveToField and differ only in direction.
        case 0:
            moveToField(f, offset, false);
            break;
        case 2:
            handled = applyFieldInput(f, offset);
            break;
        case 4:
            if (f != null) {
                f.eraseToFieldEnd(offset);
            }
            break;
        case 6:
            if (!windowInstance.insertMode) {
                windowInstance.insertMode = true;
                insertModeChanged = true;
                terminalWindow.setUsePrivateInsertMode(true);
                terminalWindow.setInsertMode(true);
            }
            break;
        case 8:
            moveCursorBy(f, -1, 0);
            break;
        case 9:
            skipToNextLine(f, offset);
            break;
        case 10:
            handled = typeChar(' ', offset);
            break;
        case 13:
            moveToField(f, offset, true);
            break;
        case 14:
            moveCursorBy(f, 0, -1);
            break;
        case 15:
            moveCursorBy(f, 0, 1);
            break;
        case 18:
            moveCursorBy(f, 1, 0);
            break;
        case 19:
            tabTo(f, offset);
            break;
        case 45:
            if (f != null) {
                f.moveToLastChar();
            }
            break;
        case 55:
            if (f != null) {
                handled = f.eraseFrom(offset);
            }
            break;
        case 56:
            exitFields();
            break;
        case 58:
            // Toggle insert mode
            windowInstance.insertMode = !windowInstance.insertMode;
            insertModeChanged = true;
            terminalWindow.setUsePrivateInsertMode(true);
            terminalWindow.setInsertMode(windowInstance.insertMode);
            break;
        case 60:
            moveCursorBy(f, -3, 0);
            break;
        case 66:
            moveCursorBy(f, 0, -3);
            break;
        case 67:
            moveCursorBy(f, 0, 3);
            break;
        case 70:
            moveCursorBy(f, 3, 0);
            break;
        case 71:
            handled = validateField(f, offset);
            break;
        case 90:
            if (f != null) {
                handled = f.typeMinusAt(offset);
            }
            break;
        case 91:
            if (f != null) {
                handled = f.typePlusAt(offset);
            }
            break;
        case 92:
            handled = sendClearKey();
            break;
        case 93:
            moveCursorBy(f, -1, 0);
            break;
        case 95:
            handled = typeChar('-', offset);
            break;
        case 96:
            handled = typeChar('+', offset);
            break;
        default:
            // Unknown keys return without discarding pending keys.
            return false;
        }
        // A key that is not handled clears the queued keys, as in typeChar.
        if (!handled) {
            windowInstance.initPendingKeys();
        }
        return handled;
    }

    int cursorOffset() {
        return windowInstance.cursorX + windowInstance.cursorY * windowInstance.columns;
    }

    /** Moves the cursor, wrapping around and skipping the last row. */
    private boolean moveCursorBy(final EditField f, final int xDelta, final int yDelta) {
        // A field that does not allow exit keeps the cursor in place.
        if (f != null && !f.allowsExit()) {
            return false;
        }
        final int columns = windowInstance.columns;
        final int rows = windowInstance.rows - 1;
        // Adding the size before the modulo keeps negative deltas in range, and wrapping by rows -
        // 1 means the last row is never reached. With 24 rows, moving up from row 0 gives row 22.
        setCursor((windowInstance.cursorX + xDelta + columns) % columns, (windowInstance.cursorY + yDelta + rows) % rows);
        return true;
    }

    private void exitFields() {
        for (EditField field : fields) {
            field.clearAll();
        }
    }

    private void tabTo(final EditField f, final int offset) {
        if (f != null && !f.allowsExit()) {
            return;
        }
        // At home, tab sends the clear key unless protected mode is on; elsewhere it jumps to
        // home.
        if (offset == homePosition) {
            if (!protectedMode) {
                sendClearKey();
            }
        } else {
            moveCursorToOffset(homePosition);
        }
    }

    private boolean sendClearKey() {
        if (!protectedMode) {
            windowInstance.sendHostKey(92);
            return true;
        }
        return false;
    }

    void moveToField(EditField f, final int offset, final boolean goForward) {
        if (f != null) {
            if (goForward) {
                // The neighbouring field is found by startColumn modulo fieldCount, so startColumn
                // is used here as an index into fields.
                f = fields[(f.startColumn + 1) % fieldCount];
            } else if (offset == f.startPos) {
                f = fields[(f.startColumn - 1 + fieldCount) % fieldCount];
            }
        } else {
            // Not in a field: search for the nearest one
            f = null;
            if (goForward) {
                for (EditField nField : fields) {
                    if (nField.startPos > offset
                            && (f == null || nField.startPos < f.startPos)
                            ) {
                        f = nField;
                    }
                }
                if (f == null) {
                    // Wrap to the first field
                    for (EditField nField : fields) {
                        if (f == null || nField.startPos < f.startPos) {
                            f = nField;
                        }
                    }
                }
            } else {
                for (EditField nField : fields) {
                    if (nField.endPos <= offset
                            && (f == null || nField.startPos > f.startPos)
                            ) {
                        f = nField;
                    }
                }
                // With no field ending before the offset, the cursor goes to the field with the
                // lowest start.
                if (f == null) {
                    // Wrap to the first field
                    for (EditField nField : fields) {
                        if (f == null || nField.startPos < f.startPos) {
                            f = nField;
                        }
                    }
                }
            }
        }
        // f stays null only when there are no fields, and then the cursor does not move.
        if (f != null) {
            moveCursorToOffset(f.startPos);
        }
    }

    private boolean validateField(final EditField f, final int offset) {
        if (f == null) {
            return false;
        }
        return f.backspaceAt(offset);
    }

    private boolean applyFieldInput(final EditField f, final int offset) {
        if (f == null) {
            return false;
        }
        return f.deleteAt(offset);
    }

    private void skipToNextLine(final EditField f, final int offset) {
        // With 80 columns and offset 85, this gives 85 + (-5 + 79) = 159, the last cell of that
        // row.
        final int nextLine = offset + (-offset % windowInstance.columns + windowInstance.columns - 1);
        moveToField(fieldAt(nextLine), nextLine, true);
    }

    void repaintRange(final int firstPos, final int lastPos) {
        terminalWindow.repaintText(Math.min(firstPos, lastPos), Math.max(firstPos, lastPos));
    }

    /**
     * The message is: two fixed bytes, the sequence number, a cursor flag with an optional offset,
     * the field updates, and -1 as the end marker.
     */
    void sendUpdate() {
        final Transaction request = new Transaction();
        request.appendByte(5);
        request.appendByte(6);
        request.appendUShort(sequenceNumber);
        if (cursorMoved) {
            cursorMoved = false;
            request.appendByte(1);
            request.appendUShort(cursorOffset());
        } else {
            request.appendByte(0);
        }
        final Vector<BufferSnapshot> buffers = new Vector<BufferSnapshot>();
        for (EditField field : fields) {
            field.encodeUpdate(request, buffers);
        }
        request.appendShort(-1); // Mark end of list
        terminal.phantom.sendRequest(request, true);
        // Snapshots are stored under the number just sent, so acknowledge can write them back; the
        // number wraps at 65536.
        pendingRequests.put(sequenceNumber, buffers);
        sequenceNumber = (sequenceNumber + 1) & 0xFFFF;
    }

}
