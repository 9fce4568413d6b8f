package se.zenmelia.phantom.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;

import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.text.Document;

import se.zenmelia.phantom.common.Transaction;

class TextEntryControl extends PControl implements FocusListener, FieldCheck {
    private JTextField textField;
    private String value;
    private boolean changed;
    private ComboKeyHandler keyHandler;
    private ClipboardHandler entryHandler;
    private boolean compound;
    private boolean selectOnFocus = true;
    private int columns;
    int flags;
    private boolean selectAll;
    private boolean selectBackwards;
    boolean lockNumLock;
    boolean autoSize;

    @Override
    void create(PPanel panel, int itemNo, Container container, Transaction t, int controlType) {
        super.create(panel, itemNo, container, t, controlType);
        setMarkingAllowed(false);

        value = t.readString();
        columns = t.readShort();
        flags = t.readShort();

        if ((flags & 0x400) != 0) {
            autoSize = true;
        }

        if ((flags & 0x100) != 0) {
            compound = true;
        }

        if (!compound) {
            if ((flags & 4) != 0) {
                textField = new JPasswordField(value, columns);
                textField.setMargin(new Insets(0, 0, 0, 0));
                WideCaret.installOn(textField);
            } else {
                textField = new PJEntryField(this, value, columns);
            }
            keyHandler = new ComboKeyHandler(textField, t, columns);
        } else {
            ClipboardEntryField richStringField = new ClipboardEntryField(this, value, columns);
            textField = richStringField;

            int selectionControl = t.readLong();

            if ((selectionControl & 1) != 0) {
                entryHandler = new MaskedEntryHandler(textField, t, columns, selectionControl);
            } else {
                entryHandler = new PDateField(textField, t, columns, selectionControl);
            }
            richStringField.setClipboard(entryHandler);
        }

        if ((flags & 1) != 0) {
            textField.setHorizontalAlignment(SwingConstants.RIGHT);
        }

        if (((flags & 2) == 0)) {
            PJEntryField.removeBorder(textField);
        }

        if ((flags & 0x20) != 0) {
            selectAll = true;
        }

        if ((flags & 0x40) != 0) {
            selectBackwards = true;
        }

        if ((flags & 0x800) != 0) {
            lockNumLock = true;
        }

        if (keyHandler != null) {
            textField.addKeyListener(keyHandler);

            if ((flags & 0x10) != 0) {
                keyHandler.setUpperCase();
            }

            if ((flags & 0x80) != 0) {
                keyHandler.setDigitsOnly();
            }
        } else {
            textField.addKeyListener(entryHandler);

            if ((flags & 0x10) != 0) {
                entryHandler.setUpperCase();
            }
        }

        textField.addFocusListener(this);
        textField.getDocument().addDocumentListener(this);

        if ((flags & 0x200) != 0) {
            setUserChangeLightEvent(true);
        }

        initComponent(textField);

        // Bordered fields are grown so that the border does not eat into the text area
        if ((!panel.isExactLayout()) && ((flags & 2) != 0)) {
            int fieldBorderHeight = (int) (6.0 * FontManager.getInstance().getImageScale());
            int fieldBorderEdge = fieldBorderHeight / 2;
            if (Plaf.isWindowsXPLF()) {
                int xpLeftBorder = fieldBorderHeight / 3;
                bounds.x -= xpLeftBorder;
                bounds.y -= fieldBorderEdge;
                bounds.cx += xpLeftBorder * 2;
                bounds.cy += fieldBorderHeight - 1;
            } else {
                bounds.x -= fieldBorderEdge;
                bounds.y -= fieldBorderEdge;
                bounds.cx += fieldBorderHeight;
                bounds.cy += fieldBorderHeight;
            }
        }

        adjustForNimbus();

        if (autoSize) {
            attributes &= ~8;
        }
        changed = false;
    }

    @Override
    void update2(Transaction t) {
        selectOnFocus = true;
        updateFromTransaction(t);

        int newCols = t.readShort();
        if (newCols != -1) {
            applyColumnCount(newCols);
        }

        if (keyHandler != null) {
            keyHandler.readFlags(t);
        } else {
            t.skipBytes(1);
        }

        boolean selectionEvent = (extFlags & 2) != 0;
        if (selectionEvent) {
            positionCaret(true);
        }

        changed = false;
    }

    private void applyColumnCount(int newCols) {
        if (this.columns != newCols) {
            columns = newCols;
            String curTxt = textField.getText();
            if (curTxt.length() > columns) {
                String newTxt = curTxt.substring(0, columns);
                textField.setText(newTxt);
            }
            textField.setColumns(columns);
            if (keyHandler != null) {
                keyHandler.setMaxLength(columns);
            }
            if (autoSize) {
                textField.setBounds(textField.getBounds());
            }
        }
    }

    @Override
    void setTextValue(String txt) {
        value = txt;
        if (compound) {
            entryHandler.setValue(new StringBuilder(txt));
            entryHandler.updateDisplay(entryHandler.isEditMode());
        } else {
            textField.setText(txt);
        }
        if (textField.hasFocus()) {
            applySelectionPolicy();
        } else {
            textField.select(0, 0);
        }
    }

    @Override
    void onEvent(Transaction t, AEvent event) {
        String curValue = "";
        if (!compound) {
            curValue = textField.getText();
        } else {
            if (textField.getText().length() > 0) {
                // Both representations of the compound value, separated by a NUL character
                curValue = entryHandler.textUpTo(entryHandler.formattedLength, true) + "\u0000" +
                        entryHandler.textUpTo(entryHandler.formattedLength, false);
            }
        }

        if ((!curValue.equals(value)) || changed) {
            t.appendShort(getIndex());
            t.appendString(curValue);
            value = curValue;
            changed = false;
        }
    }

    @Override
    boolean isKeyConsumed(KeyEvent e) {
        if (e != null) {
            selectOnFocus = true;
        }
        return (super.isKeyConsumed(e));
    }

    @Override
    public void focusLost(FocusEvent e) {
        if ((flags & 4) != 0) {
            textField.setCaretPosition(0);
        }
        boolean hasChanged = isUserChanged();
        changed |= hasChanged;
        try {
            if (keyHandler != null) {
                String txt = textField.getText();
                String newTxt = keyHandler.filter(txt);
                if (!txt.equals(newTxt)) {
                    setTextValue(newTxt);
                }
            }
            if (hasChanged) {
                AEvent.sendControlEvent(this, 1, 1);
            }
            AEvent.sendControlEvent(this, 4, 3);
            setUserChanged(false);
        } catch (Exception ex) {
            ComboKeyHandler.handleInvalidInput(ex, textField);
        }
    }

    private void applySelectionPolicy() {
        positionCaret(selectAll);
    }

    private void positionCaret(boolean selectAll) {
        if (selectAll) {
            Document doc = textField.getDocument();
            int len = doc.getLength();
            if (selectBackwards) {
                textField.setCaretPosition(len);
                textField.moveCaretPosition(0);
            } else {
                textField.setCaretPosition(0);
                textField.moveCaretPosition(len);
            }
        } else if (selectBackwards) {
            textField.setCaretPosition(0);
        }
    }

    @Override
    public Color getStandardForeground() {
        return isEnabled() ?
                UIManager.getColor("TextField.foreground") :
                UIManager.getColor("TextField.disabledForeground");
    }

    @Override
    public Color getStandardBackground() {
        return isEnabled() ?
                UIManager.getColor("TextField.background") :
                UIManager.getColor("TextField.disabledBackground");
    }

    @Override
    public void focusGained(FocusEvent e) {
        if (lockNumLock) {
            Plaf.setLockingKeyState(KeyEvent.VK_NUM_LOCK, true);
        }
        if (selectOnFocus) {
            applySelectionPolicy();
            if (!selectAll && !selectBackwards) {
                selectOnFocus = false;
            }
        }
        if (entryHandler != null && !selectAll) {
            if (selectBackwards) {
                entryHandler.setCaret(0);
            }
            entryHandler.updateDisplay(true);
            entryHandler.updateCaret();
        }
        AEvent.sendControlEvent(this, 2, 2);
        setUserChanged(false);
    }

    @Override
    public boolean isDeFocusAllowed(KeyEvent e, PControl to) {
        if ((entryHandler != null) && (!entryHandler.isDeFocusAllowed(e, to))) {
            return false;
        }
        return (!forwardKeyEvent(e, to));
    }

    @Override
    void onSelect(int newCP) {
        performEditAction(newCP, textField);
    }

    ComboKeyHandler getKeyHandler() {
        return keyHandler;
    }

    @Override
    boolean handleEvent(PanelFieldListener pfl) {
        if ((flags & 8) == 0) {
            return false;
        }
        Document doc = textField.getDocument();
        doc.addDocumentListener(pfl);
        pfl.setComponentEnabled(doc.getLength() > 0);
        return true;
    }

    @Override
    public String getText(Rectangle clipRect) {
        return (this.textField instanceof JPasswordField) ? "" : textField.getText();
    }

}
