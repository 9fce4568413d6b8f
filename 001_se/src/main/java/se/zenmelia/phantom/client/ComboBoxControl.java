/*
 * Builds a PJComboBox from a transaction, reports the user's text or selection back to the server,
 * and applies server refreshes. create and update2 read their fields in a fixed stream order,
 * raising suppressUserChange (and, in update2, comboBox.updateDepth) while they change the widget,
 * so programmatic changes are not reported as user input. currentText and selectedIndex cache the
 * last value sent or received; onEvent appends a record only when the widget differs from them or
 * pendingEdit is set. The focus handlers normalize typed text through the key handler before
 * sending focus events.
 */
package se.zenmelia.phantom.client;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;

import se.zenmelia.phantom.common.Transaction;

/**
 * A combo box, can be editable.
 *
 */
class ComboBoxControl extends PControl implements FocusListener, FieldCheck {
    private PJComboBox comboBox;
    private String currentText;
    /**
     * Set when a change was signalled; forces the next onEvent to report even if text and index
     * match the cache.
     */
    private boolean pendingEdit;
    private ComboKeyHandler keyHandler;
    private int columns;
    private ComboString[] items;
    private int selectedIndex;
    private int keyMode;
    private int flags;

    ComboBoxControl() {
    }

    @Override
    void create(PPanel panel, int sy, Container container, Transaction s, int options) {
        super.create(panel, sy, container, s, options);
        setMarkingAllowed(false);
        // Blocks onEvent and notifyUserEvent while the widget is built; cleared again near the end
        // of create.
        suppressUserChange = true;
        this.currentText = s.readString();
        this.columns = s.readUnsigned();
        boolean style = panel.isModal();
        int editStyle = s.readByte();
        this.flags = s.readByte();
        // The line count is only in the stream for modal panels, so the read must follow the same
        // test or every later read misaligns.
        int lines = style ? s.readByte() : 0;
        this.items = panel.getSessionManager().readComboStrings(s, null);
        // A null item list is replaced so items is never null afterwards.
        if (items == null) {
            items = ComboString.EMPTY;
        }
        this.selectedIndex = s.readSigned();
        this.comboBox = new PJComboBox(this, items, (flags & 8) != 0);
        // Every edit style except 1 gives an editable box.
        this.comboBox.setEditable(editStyle != 1);
        this.keyMode = s.readByte();
        this.comboBox.getEditorField().setColumns(columns);

        if (style) {
            this.comboBox.setMaximumRowCount(lines);
            initComponent(this.comboBox);
        } else {
            // Example: a scaled height of 200 and a font size of 12 give 200 / 16 - 1 = 11 visible
            // rows.
            comboBox.setMaximumRowCount(panel.scaleY(bounds.cy) / (comboBox.getFont().getSize() + 4) - 1);
            bounds.cy = 8;
            initComponent(comboBox);
            int fontHeight = FontManager.getInstance().getFontHeight(comboBox.getFontMetrics(comboBox.getFont()));
            int extraHeight = 6;
            if (Plaf.isWindowsXPLF()) {
                extraHeight--;
            }
            // Example: font height 16, baseHeight 100 and image scale 1.0 give 16 + 6 = 22, or 21
            // under the Windows XP look.
            bounds.cy = (fontHeight
                    * getSessionManager().baseHeight
                    / 100
                    + (int) (extraHeight * FontManager.getInstance().getImageScale()));
        }

        adjustForNimbus();

        attachListeners();

        // Runs while suppressUserChange is still raised, so setting the initial text is not
        // reported.
        this.comboBox.setTextIndex(currentText, selectedIndex, items);

        if ((flags & 0x10) != 0) {
            setUserChangeLightEvent(true);
        }
        comboBox.updateDepth--;
        suppressUserChange = false;
        pendingEdit = false;
        comboBox.applyColors();
    }

    /**
     * Must run before attachListeners is called again, since attaching replaces keyHandler and the
     * old handler could then no longer be removed.
     */
    void detachListeners() {
        if (comboBox != null) {
            JTextField edit = comboBox.getEditorField();
            if (edit != null) {
                edit.removeKeyListener(keyHandler);
                edit.removeFocusListener(ComboBoxControl.this);
                comboBox.removeFocusListener(ComboBoxControl.this);
            }
        }
    }

    void attachListeners() {
        if (comboBox != null) {
            JTextField edit = this.comboBox.getEditorField();
            if (edit != null) {
                this.keyHandler = new ComboKeyHandler(edit, keyMode, columns);
                edit.addKeyListener(this.keyHandler);
                edit.addFocusListener(this);
                this.comboBox.addFocusListener(this);
                bindTextField(edit, this.comboBox);
            }
        }
    }

    @Override
    void setTextValue(String userString) {
        // Only updates the cached text; the widget itself is not changed here.
        this.currentText = userString;
    }

    @Override
    void update2(Transaction s) {
        comboBox.updateDepth++;
        suppressUserChange = true;

        super.update2(s);
        ComboString[] newItems = panel.getSessionManager().readComboStrings(s, items);
        if (newItems == null) {
            newItems = ComboString.EMPTY;
        }
        // When readComboStrings returns the existing array, null is passed on so setTextIndex gets
        // an item list only when it changed.
        if (newItems != items) {
            items = newItems;
        } else {
            newItems = null;
        }
        selectedIndex = s.readSigned();
        this.comboBox.setTextIndex(currentText, selectedIndex, newItems);
        // The key handler's flags follow the selected index in the stream.
        this.keyHandler.readFlags(s);
        this.pendingEdit = false;
        comboBox.updateDepth--;
        suppressUserChange = false;
        this.comboBox.applyColors();
        this.comboBox.repaint(); // Sometimes we need a refresh
    }

    @Override
    void onEvent(Transaction s, AEvent e) {
        if (suppressUserChange) {
            return;
        }
        String str = comboBox.getDisplayText();
        // A disabled box never reports; any edit is reverted to the cached text and index.
        if (comboBox.isDisabled()) {
            if (str.equals(currentText) == false) {
                comboBox.setTextIndex(currentText, selectedIndex, null); // Reset
            }
            return;
        }
        final int newIndex = comboBox.getSelectedIndex();
        // Example: typed "abc" with no list selection appends the index, true, "abc"; picking item
        // 2 appends the index, false, 2. The cache is then updated so an unchanged widget appends
        // nothing next time.
        if (newIndex != selectedIndex || str.equals(currentText) == false || pendingEdit) {
            s.appendShort(getIndex());
            s.appendBoolean(newIndex < 0);
            if (newIndex < 0) {
                s.appendString(str);
            } else {
                s.appendShort(newIndex);
            }
            currentText = str;
            selectedIndex = newIndex;
            pendingEdit = false;
        }
    }

    @Override
    public void notifyUserEvent(int code) {
        // Only code 6 is handled here, and only outside programmatic updates; every code still
        // reaches the superclass.
        if (!suppressUserChange && comboBox.updateDepth == 0 && code == 6) {
            if (comboBox.isDisabled()) {
                String st = comboBox.getDisplayText();
                if (st.equals(currentText) == false) {
                    comboBox.setTextIndex(currentText, selectedIndex, null);
                }
            } else if (hasInternalFlag(0x20)
                    && comboBox.getSelectedIndex() != selectedIndex) {
                pendingEdit = true;
                AEvent.sendControlEvent(this, 0x20, 6);
            }
        }
        super.notifyUserEvent(code);
    }

    /**
     * Notify the component that is has receive a focus lost. 1st, re-send report of current state, in case it have been
     * pending change. 2nd, report focus lost, and only later create a new event report on user state changes.
     */
    @Override
    public void focusLost(FocusEvent e) {
        // Resync user editings
        boolean userChanged = isUserChanged();
        try {
            final JTextField edit = comboBox.getEditorField();
            final String st = edit.getText();
            final String newValue = keyHandler.filter(st);
            // Raised while normalizing, so the text change does not count as a user event. A
            // rejected text has thrown before it, so it is never left raised.
            comboBox.updateDepth++;
            if (st.equals(newValue) == false) { // Cheap test before setText
                setTextValue(newValue);
                edit.setText(newValue);
            }
            comboBox.updateDepth--;

            // pendingEdit makes onEvent report even if the filtered text equals the cache.
            if (userChanged) {
                this.pendingEdit = true;
                AEvent.sendControlEvent(this, 1, 1);
            }
            AEvent.sendControlEvent(this, 4, 3);
            setUserChanged(false);
        } catch (Exception ex) {
            // If filtering throws, no focus events are sent and the user-changed state is left as
            // it was.
            ComboKeyHandler.handleInvalidInput(ex, comboBox);
        }
    }

    /**
     * Notify the component that is has receive a focus gained. Reports the service of focus gain, and only later creates
     * a new event report on user state changes.
     */
    @Override
    public void focusGained(FocusEvent e) {
        AEvent.sendControlEvent(this, 2, 2);
        setUserChanged(false);
    }

    @Override
    public boolean isDeFocusAllowed(KeyEvent e, PControl destination) {
        // Focus may leave only when forwardKeyEvent did not forward the key to the destination.
        return (forwardKeyEvent(e, destination) == false);
    }

    /**
     * Performs an edit action on the editor field of an editable combo box.
     *
     * @param keyEvent The key action.
     */
    @Override
    void onSelect(int keyEvent) {
        try {
            // A disabled box accepts only key event 0; non-editable boxes ignore all edit actions.
            if (comboBox.isDisabled() && keyEvent != 0) {
                return;
            }
            if (comboBox.isEditable()) {
                performEditAction(keyEvent, comboBox.getEditorField());
            }
        } catch (Throwable t) {
        }
    }

    boolean isAutoComplete() {
        // 0x800 forces auto-complete on and wins over 0x1000, which forces it off; with neither
        // bit the session-wide setting decides.
        if ((flags & 0x800) != 0) {
            return true;
        } else if ((flags & 0x1000) != 0) {
            return false;
        } else {
            return SessionManager.getComboAutoComplete() != 0;
        }
    }

    @Override
    public String getText(Rectangle bounds) {
        // The bounds argument is not used; the shown text is returned as is.
        return comboBox.getDisplayText();
    }
}
