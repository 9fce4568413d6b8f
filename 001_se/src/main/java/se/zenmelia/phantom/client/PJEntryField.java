/*
 * A single-line text field tied to a PControl. The constructor binds it to the control and takes
 * undo and drag-and-drop settings from the control's applet. The overrides enforce field rules on
 * editing: paste goes through pasteClipboard, which keeps only the first clipboard line and trims
 * it to the column count, and readOnly turns paste and cut into a beep. setText clears undo
 * history, so only user edits can be undone. When the control is a TextEntryControl with autoSize,
 * setBounds replaces the requested width with one derived from the font and the column count.
 */
package se.zenmelia.phantom.client;

import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.undo.UndoManager;

/**
 * TE-Field and SO-Field from PHANTOM.
 */
public class PJEntryField extends JTextField
    {

    private final PControl control;
    /**
     * Null unless a control exists and its applet's editMode is 2; every use checks for null.
     */
    final UndoManager undoManager;
    /**
     * Checked here by paste and cut, which beep instead of editing while it is set.
     */
    boolean readOnly;
    // ignored unless autoSize
    private int originalWidth = -1;
    // pixels per char
    private int charWidth = -1;

    public PJEntryField(PControl control, String text, int columns)
        {
        super(text, columns);
        // negative margins under Nimbus
        setMargin(Plaf.isNimbusLF() ? new Insets(-3, -1, -3, -1) : SelectableRadioButton.NO_MARGIN);
        this.control = control;
        WideCaret.installOn(this);
        UndoManager undo = null;
        // Undo tracking, binding and drag setting all need the applet, so a field created with a
        // null control gets none of them.
        if(control != null)
            {
            if(control.getPhantomApplet().editMode == 2)
                {
                undo = new UndoManager();
                getDocument().addUndoableEditListener(undo);
                }
            control.bindTextField(this);
            setDragEnabled(control.getPhantomApplet().isDragDropEnabled());
            }
        undoManager = undo;
        }

    @Override
    public void setText(String t)
        {
        // Clearing history both before and after makes the remove and insert edits produced by
        // super.setText unreachable, so undo cannot step back past a value set by code.
        if(undoManager != null)
            undoManager.discardAllEdits();
        super.setText(t);
        if(undoManager != null)
            undoManager.discardAllEdits();
        }

    public void removeBorder()
        {
        removeBorder(this);
        }

    public static void removeBorder(JComponent f)
        {
        f.setBorder(Plaf.isNimbusLF() ? new FocusRingBorder() : BorderFactory.createEmptyBorder());
        }

    void setReadOnly(boolean readOnly)
        {
        this.readOnly = readOnly;
        }

    @Override
    public boolean isFocusTraversable()
        {
        return true;
        }

    /**
     * Attempt to paste the contents of the clipboard into the given component, using
     * standard PHANTOM field rules (no word-wrap, field-width restrictions etc).
     * @param field
     */
    static void pasteClipboard(JTextField field)
        {
        try
            {
            String pasteString = Plaf.getClipboardString();
            if(pasteString != null)
                {
                int END;
                // Only the first line survives: the paste is cut at the first CR, then at the
                // first LF.
                if((END = pasteString.indexOf('\r')) >= 0)
                    pasteString = pasteString.substring(0, END);
                if((END = pasteString.indexOf('\n')) >= 0)
                    pasteString = pasteString.substring(0, END);
                String marked = field.getSelectedText();
                int markLength = marked == null ? 0 : marked.length();
                // The length the text would have after the selection is replaced: 8 chars with 3
                // selected plus a 5-char paste gives 10.
                int testLength = pasteString.length() + field.getText().length() - markLength;
                int width = field.getColumns();
                // Zero columns means no width limit, so the paste goes in unchanged.
                if(width == 0)
                    {
                    field.replaceSelection(pasteString);
                    }
                else
                    {
                    int badness = testLength - width; // if positive, larger than desirable
                    // Trim the paste by the overflow when it is long enough. With 10 columns, 8
                    // chars and no selection, pasting "12345" gives badness 3, so "12" is inserted
                    // and testLength becomes 10. With 12 chars already in a 10-column field,
                    // pasting "ab" gives badness 4, which exceeds the paste, so nothing is trimmed
                    // and the check below beeps.
                    if(badness > 0)
                        {
                        int newLength = pasteString.length();
                        if(newLength >= badness)
                            {
                            newLength -= badness;
                            pasteString = pasteString.substring(0, newLength);
                            testLength = newLength + field.getText().length() - markLength;
                            }
                        }
                    if(testLength <= width)
                        field.replaceSelection(pasteString);
                    else
                        Beep.INVALID.play(field);
                    }
                }
            }
        catch(Throwable e)
            {
            // Any exception while reading or inserting is reported with the same beep as a
            // rejected paste.
            Beep.INVALID.play(field);
            }
        }

    /**
     * Paste some text.
     */
    @Override
    public void paste()
        {
        if(readOnly || !isEnabled())
            Beep.INVALID.play(this);
        else
            pasteClipboard(this);
        }

    /**
     * Cut out some text.
     */
    @Override
    public void cut()
        {
        if(readOnly)
            Beep.INVALID.play(this);
        else
            super.cut();
        }


    @Override
    public void setBounds(int x, int y, int width, int height)
        {
        // feature: autosize text fields based on pixel width
        if(control instanceof TextEntryControl)
            {
            TextEntryControl tcontrol = (TextEntryControl)control;
            // originalWidth, kept from the first call, caps every later width, and charWidth is
            // measured once and reused. A 216-pixel sample gives (216 + 12) / 24 = 9, so 20
            // columns ask for 180 pixels.
            if(tcontrol.autoSize)
                {
                if(originalWidth < 0)
                    originalWidth = width;
                if(charWidth < 0)
                    charWidth = (getFontMetrics(getFont()).stringWidth("ABCDEFGHKLMNOPQRSTUVWXYZ") + 12) / 24; // 24 upper case, with ROUNDING
                width = charWidth * getColumns();
                // With this flag bit set, the border insets are added, plus 2 more pixels under
                // the Windows XP look and feel.
                if((tcontrol.flags & 2) != 0)
                    {
                    Insets insets = getInsets();
                    int extra = Plaf.isWindowsXPLF() ? 1 : 0;
                    width += insets.left + insets.right + 2 * extra;
                    }
                width = Math.min(width, originalWidth);
                }
            }
        super.setBounds(x, y, width, height);
        }

    }
