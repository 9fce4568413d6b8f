/*
 * Edits one field of a terminal screen in place. The field is a run of length cells starting at
 * startPos in the owner's shared screen arrays, wrapping from bufferSize-1 to 0. Edits write
 * straight into screenChars and screenAttrs, ask the owner to repaint the changed range, move the
 * cursor, and set changed and dirty. chars and attrs hold the snapshot taken by loadBuffers, which
 * pushChanges writes back to the screen. encodeUpdate sends the field text, plus per-cell original
 * indexes for highlighted fields, once per change.
 */
package se.zenmelia.phantom.client;

import java.util.Vector;

import se.zenmelia.phantom.common.Transaction;

/**
 * Text editing of a terminal emulator field.
 */
abstract class EditField {
    private final Terminal terminal;
    final FieldManager owner;
    final int bufferSize;
    final int startColumn;
    final int startPos;
    final int endPos;
    final int length;
    final int attributes;
    final boolean isSecret;
    final boolean autoTab;
    final boolean hasHighlight;
    final int lineFlags;

    boolean dirty;
    private boolean changed;
    /**
     * Snapshot of the field's cells in field order, taken by loadBuffers.
     */
    final char[] chars;
    final int[] attrs;
    /**
     * indexes[i] is the original offset of the content now at offset i, or -1 for typed or erased
     * cells; it is kept up to date only when hasHighlight is set.
     */
    final int[] indexes;
    /**
     * These are the owner's own arrays, not copies, so every edit is seen by the owner directly.
     */
    final char[] screenChars;
    final int[] screenAttrs;
    final int highlightValue;

    EditField(FieldManager owner, int startColumn, Transaction msgIn) {
        terminal = owner.terminal;
        this.owner = owner;
        this.startColumn = startColumn;
        bufferSize = owner.screenSize;
        screenChars = owner.characters;
        screenAttrs = owner.attributes;
        // Reads the start, the length, the attribute byte, the optional highlight value and the
        // line flags, in the order the sender writes them.
        startPos = msgIn.readUShort();
        length = msgIn.readUShort();
        // With bufferSize 1920, startPos 1900 and length 40, endPos is 19; endPos < startPos marks
        // a field that wraps.
        endPos = (startPos + length - 1) % bufferSize;
        attributes = msgIn.readByte();
        // Attribute bit 1 is autoTab, bit 2 is secret and bit 4 is highlight; the highlight value
        // is present in the message only when bit 4 is set.
        autoTab = ((attributes & 1) != 0);
        isSecret = ((attributes & 2) != 0);
        hasHighlight = ((attributes & 4) != 0);
        highlightValue = hasHighlight ? msgIn.readUShort() : 0;
        lineFlags = msgIn.readUShort();
        chars = new char[length];
        attrs = new int[length];
        indexes = new int[length];
        loadBuffers();
    }

    void loadBuffers() {
        for (int pos = startPos, ix = 0; ix < length; ++ix) {
            chars[ix] = screenChars[pos];
            attrs[ix] = screenAttrs[pos];
            indexes[ix] = ix;
            if (++pos >= bufferSize)
                pos = 0;
        }
        changed = dirty = false;
    }

    final void pushChanges() {
        // Restores the snapshot onto the screen and repaints from the first to the last differing
        // position in field order.
        if (dirty) {
            int startIx = -1;
            int endIx = 0;
            for (int ix = 0; ix < length; ++ix) {
                int pos = (ix + startPos) % bufferSize;
                if (screenChars[pos] != chars[ix] || screenAttrs[pos] != attrs[ix]) {
                    screenChars[pos] = chars[ix];
                    screenAttrs[pos] = attrs[ix];
                    endIx = pos;
                    if (startIx < 0)
                        startIx = pos;
                }
            }
            if (startIx >= 0) {
                owner.repaintRange(startIx, endIx);
            }
        }
    }

    /**
     * Determine if a given screen position is inside this field.
     * @param pos the position to check
     * @return boolean true if the position is inside this field
     */
    final boolean isInField(int pos) {
        // For a wrapped field (start 1900, end 19), positions 10 and 1910 are inside and 500 is
        // outside.
        if (endPos >= startPos) {
            if (pos < startPos || pos > endPos)
                return false;
        } else {
            if (pos > endPos && pos < startPos)
                return false;
        }
        return true;
    }

    /**
     * Handle a typed character.
     * @param ch the character pressed
     * @param pos the screen offset
     * @return true if the key press was handled
     */
    final boolean typeCharAt(char ch, int pos) {
        // Adding bufferSize keeps offsets past the wrap non-negative: pos 5, start 1900, size 1920
        // gives (5-1900+1920)%1920 = 25.
        return insertChar(ch, (pos - startPos + bufferSize) % bufferSize);
    }

    /**
     * Insert or overwrite a character as appropriate.
     * @param ch the character
     * @param offset the offset in the field
     * @return boolean true if the key press was handled
     */
    boolean insertChar(char ch, int offset) {
        // A disallowed char beeps but counts as handled, so the key goes no further.
        if (!terminal.isAllowedChar(ch)) {
            terminal.beep();
            return true;
        }
        int pos = (startPos + offset) % bufferSize;
        int lx1 = pos;
        int lx2 = -1;
        // Insert mode refuses when the last cell is occupied, unless the keyboard is locked and
        // that cell holds a space or '_'; it then returns false as unhandled.
        if (owner.windowInstance.insertMode) {
            char endChar = screenChars[endPos];
            if (endChar != 0 && (!terminal.keyboardLocked || endChar != ' ' && endChar != '_')) {
                terminal.beep();
                return false;
            }
            // Starts at length-2 and moves each cell one place right, walking backwards so no cell
            // is overwritten before it is copied; the last cell's content is dropped. lx2 is the
            // first change seen, which is the rightmost.
            for (int ix = length - 1; --ix >= offset;) {
                int oldPos = (startPos + ix) % bufferSize;
                int newPos = (oldPos + 1) % bufferSize;
                if (screenChars[newPos] != screenChars[oldPos]) {
                    screenChars[newPos] = screenChars[oldPos];
                    if (lx2 < 0) {
                        lx2 = newPos;
                    }
                }
                if (hasHighlight) {
                    if (screenAttrs[newPos] != screenAttrs[oldPos]) {
                        screenAttrs[newPos] = screenAttrs[oldPos];
                        if (lx2 < 0) {
                            lx2 = newPos;
                        }
                    }
                    indexes[ix + 1] = indexes[ix];
                }
            }
        }
        screenChars[pos] = ch;
        if (hasHighlight) {
            screenAttrs[pos] = highlightValue;
            indexes[offset] = -1;
        }
        owner.repaintRange(lx1, lx2 < 0 ? lx1 : lx2);
        // Typing in the last cell hands cursor movement to moveToField; otherwise the cursor
        // advances one cell, wrapping to 0.
        if (offset + 1 == length) {
            owner.moveToField(this, pos, true);
        } else {
            int newPos = (pos + 1);
            if (newPos >= bufferSize)
                newPos = 0;
            owner.moveCursorToOffset(newPos);
        }
        changed = dirty = true;
        return true;
    }

    /**
     * Determine if this field allows exit.
     * @return true if this field allows exit
     */
    boolean allowsExit() {
        return true;
    }

    /**
     * Handle a typed minus sign
     * @param offset the screen position
     * @return true if the key press was handled
     */
    boolean typeMinusAt(int offset) {
        return typeCharAt('-', offset);
    }

    /**
     * Handle a typed plus sign
     * @param pos the screen offset
     * @return true if the key press was handled
     */
    boolean typePlusAt(int pos) {
        return typeCharAt('+', pos);
    }

    void moveToLastChar() {
        // Scans back for the last non-blank cell and puts the cursor one past it, or on it if it
        // is the last cell; an empty field leaves the cursor at startPos.
        int startIx = startPos;
        for (int ix = length; --ix >= 0;) {
            int sx = (startPos + ix) % bufferSize;
            char ch = screenChars[sx];
            if (ch == 0 || ch == ' ')
                continue;
            if (ix < length - 1) {
                ++ix;
            }
            startIx = (startPos + ix) % bufferSize;
            break;
        }
        owner.moveCursorToOffset(startIx);
    }

    boolean overlaps(int x1, int x2) {
        boolean isVerticalInside;
        if (endPos < startPos) {
            isVerticalInside = startPos >= x1 || endPos <= x2;
        } else {
            // Ordinary interval test: field 100..139 overlaps range 130..200 but not 140..200.
            isVerticalInside = endPos >= x1 && startPos <= x2;
        }
        return isVerticalInside;
    }

    void onEnter() {
    }

    /**
     * Clear all content in the field.
     */
    void clearAll() {
        // Every cell is zeroed, but only cells that held visible text or a different attribute
        // widen the repaint range; the field is marked changed even if nothing visible changed.
        int startIx = -1;
        int endIx = 0;
        for (int ix = length; --ix >= 0;) {
            int pos = (startPos + ix) % bufferSize;
            char ch = screenChars[pos];
            screenChars[pos] = 0;
            if (ch != 0 && ch != ' ') {
                endIx = pos;
                if (startIx < 0)
                    startIx = pos;
            }
            if (hasHighlight) {
                if (screenAttrs[pos] != highlightValue) {
                    screenAttrs[pos] = highlightValue;
                    endIx = pos;
                    if (startIx < 0)
                        startIx = pos;
                }
                int ix1 = (pos - startPos + bufferSize) % bufferSize;
                indexes[ix1] = -1;
            }
        }
        if (startIx >= 0) {
            owner.repaintRange(startIx, endIx);
        }
        changed = dirty = true;
    }

    /**
     * Handle Erase-EOF
     * @param offset the screen position
     * @return true if the erase was performed
     */
    boolean eraseFrom(int offset) {
        eraseToFieldEnd(offset);
        owner.moveToField(this, offset, true);
        return true;
    }

    boolean backspaceAt(int offset) {
        // Here offset is a screen position compared with startPos: backspace at the field start is
        // refused, otherwise the previous cell (wrapping to bufferSize-1) is deleted.
        if (offset == startPos)
            return false;
        int newPos = offset - 1;
        if (newPos < 0) {
            newPos = bufferSize - 1;
        }
        deleteAt(newPos);
        owner.moveCursorToOffset(newPos);
        return true;
    }

    /**
     * Delete a character, shifting the remaining
     * @param pos the screen position
     * @return always true
     */
    boolean deleteAt(int pos) {
        int startIx = -1;
        int endIx = 0;
        // Each cell from pos takes its right neighbour up to endPos, then the last cell is
        // cleared; the loop stops at endPos before offset reaches length-1, so offset+1 stays in
        // range.
        int offset = (pos - startPos + bufferSize) % bufferSize;
        for (;;) {
            int pos2 = pos + 1;
            if (pos2 >= bufferSize)
                pos2 = 0;
            if (pos == endPos)
                break;
            if (screenChars[pos] != screenChars[pos2]) {
                screenChars[pos] = screenChars[pos2];
                endIx = pos;
                if (startIx < 0)
                    startIx = pos;
            }
            if (hasHighlight) {
                if (screenAttrs[pos] != screenAttrs[pos2]) {
                    screenAttrs[pos] = screenAttrs[pos2];
                    endIx = pos;
                    if (startIx < 0)
                        startIx = pos;
                }
                indexes[offset] = indexes[offset + 1];
            }
            pos = pos2;
            ++offset;
        }
        char ch = screenChars[endPos];
        screenChars[endPos] = 0;
        if (ch != ' ' && ch != 0) {
            endIx = endPos;
            if (startIx < 0)
                startIx = endPos;
        }
        if (hasHighlight) {
            if (screenAttrs[endPos] != highlightValue) {
                screenAttrs[endPos] = highlightValue;
                endIx = endPos;
                if (startIx < 0)
                    startIx = endPos;
            }
            indexes[length-1] = -1;
        }
        if (startIx >= 0) {
            owner.repaintRange(startIx, endIx);
        }
        changed = dirty = true;
        return true;
    }

    /**
     * Clears from pos through endPos, wrapping at the buffer end; pos must lie inside the field,
     * or the walk runs through the buffer until it meets endPos.
     */
    void eraseToFieldEnd(int pos) {
        int startIx = -1;
        int endIx = 0;
        for (;;) {
            char ch = screenChars[pos];
            screenChars[pos] = 0;
            if (ch != 0 && ch != ' ') {
                endIx = pos;
                if (startIx < 0)
                    startIx = pos;
            }
            if (hasHighlight) {
                if (screenAttrs[pos] != highlightValue) {
                    screenAttrs[pos] = highlightValue;
                    endIx = pos;
                    if (startIx < 0)
                        startIx = pos;
                }
                int ix = (pos - startPos + bufferSize) % bufferSize;
                indexes[ix] = -1;
            }
            if (pos == endPos)
                break;
            if (++pos >= bufferSize)
                pos = 0;
        }
        if (startIx >= 0) {
            owner.repaintRange(startIx, endIx);
        }
        changed = dirty = true;
    }

    /**
     * Encode a field update.
     * @param msgOut a transaction to write into
     * @param emulBuffers a vector of emulation buffers to
     *        add any modified buffers to
     */
    void encodeUpdate(Transaction msgOut, Vector<BufferSnapshot> emulBuffers) {
        // Sends only when both flags are set; changed is reset after sending so repeat calls send
        // nothing, while dirty stays set until loadBuffers runs.
        if (!dirty || !changed)
            return;

        changed = false;
        // The start column uses the low bits and 0x8000 marks a highlighted field, so the column
        // must fit in 15 bits.
        int offset = startColumn;
        if (hasHighlight) {
            offset |= 0x8000;
        }
        msgOut.appendUShort(offset);
        // The text comes from the live screen, not the snapshot, read in field order across the
        // wrap.
        char[] fld = new char[length];
        for (int ix = length; --ix >= 0;) {
            fld[ix] = screenChars[(ix + startPos) % bufferSize];
        }
        msgOut.appendString(new String(fld));
        if (hasHighlight) {
            // One short per cell, with -1 for typed or erased cells.
            for (int ix = 0; ix < length; ++ix) {
                msgOut.appendShort(indexes[ix]);
            }
        }
        emulBuffers.addElement(new BufferSnapshot(this));
    }
}
