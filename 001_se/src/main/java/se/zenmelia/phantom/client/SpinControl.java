/*
 * Builds a spin field from a server transaction in one of two modes: a numeric range with minimum,
 * maximum and step, or a list of string items. A ComboKeyHandler validates typed input and
 * re-filters the text on focus loss. suppressUserChange stays true while create and update2 load
 * values, so only real user edits set edited. onEvent reports whenever the text differs from the
 * last reported value or edited is set. It sends the typed string when the spin index is negative,
 * and the index otherwise.
 */
package se.zenmelia.phantom.client;

import java.awt.Color;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import se.zenmelia.phantom.common.Transaction;

/**
 * Spin button visualization component.
 * 
 */
class SpinControl extends PControl implements FocusListener, FieldCheck
{
	private PJSpinButton spinButton;
	/**
	 * Text last set or reported; onEvent compares the current text against it.
	 */
	private String text;
	/**
	 * Forces the next onEvent to report even when the text is unchanged.
	 */
	private boolean edited;
	private int maxLength;
	private int minValue, maxValue, step;
	private int columnWidth;
	private ComboKeyHandler inputValidator;
	private boolean rangeMode;

	@Override
	void create(PPanel panel, int index, Container container, Transaction t, int version)
	{
		super.create(panel, index, container, t, version);

		setMarkingAllowed(false);
        suppressUserChange = true;
		
		text = t.readString();
		columnWidth = t.readUnsigned();
		// Example: editStyle 0x45 gives a transparent field in range mode, right-aligned and
		// zero-padded.
		int editStyle = t.readByte();
		boolean transparent = (editStyle & 0x20) == 0;
		rangeMode = (editStyle & 4) == 4;
		
		maxLength = t.readSigned();
        String[] values = null;
		if(rangeMode)
		{
			minValue = t.readSigned();
			maxValue = t.readSigned();
			step = t.readSigned();
		}
		else
		{
			// List mode reads the items and then a signed value that is discarded; update2 reads
			// the same pair.
			values = panel.getSessionManager().readStringList(t, (String[]) null);
			t.readSigned();
		}
		
		spinButton = new PJSpinButton(this, columnWidth, text, maxLength, panel, transparent,
		    1.0);

		// The validator reads its own data from the same transaction, so it must be built after
		// the mode fields have been read.
		inputValidator = new ComboKeyHandler(spinButton.getTextField(), t, columnWidth);
		if(rangeMode)
			spinButton.setRange(minValue, maxValue, step);
		else
			spinButton.setItems(values);
		spinButton.setColumns(columnWidth);
		spinButton.setHorizontalAlignment((editStyle & 1) == 1 ? 
			SwingConstants.RIGHT : SwingConstants.LEFT);
		// Bit 2 locks the validator and makes the text field read-only.
		if((editStyle & 2) == 2)
		{
			inputValidator.lock();
			spinButton.getTextField().setReadOnly(true);
		}
		spinButton.setNumeric(rangeMode);
		spinButton.setZeroPadded((editStyle & 0x40) == 64);
		spinButton.bindFocusListener(this);
        if(hasInternalFlag(1))
            spinButton.setEventListener(this);
		JTextField tf = spinButton.getTextField();
		if(tf != null)
			tf.getDocument().addDocumentListener(this);
		if((editStyle & 0x10) == 16)
			setUserChangeLightEvent(true);
		initComponent(spinButton);
		spinButton.addKeyListener(inputValidator);
        // Non-modal panels set the height to the font height scaled by the session base height
        // percent, plus 6 pixels times the image scale when transparent. Example: font height 16
        // at base 125 gives 20, and 26 at image scale 1.0.
        if(panel.isModal() == false)
        {
            int h = FontManager.getInstance().getFontHeight(spinButton.getFontMetrics(spinButton.getFont()))
                * getSessionManager().baseHeight / 100;
            if(transparent)
            {
                h += (int)(6.0 * FontManager.getInstance().getImageScale());
                if(Plaf.isWindowsXPLF())
                    h--;
            }
            // Moving the top by dy keeps the bottom edge in place, except that transparent fields
            // outside Nimbus also shift up 2 pixels.
            if(bounds.cy != h)
            {
                int dy = h - bounds.cy;
                bounds.y -= dy + (transparent && Plaf.isNimbusLF() == false ? 2 : 0);
                bounds.cy += dy;
            }
        }
        if(Plaf.isNimbusLF())
        {
            // Under Nimbus, a negative maxLength gets a fixed bounds adjustment instead of
            // adjustForNimbus.
            if(maxLength >= 0)
                adjustForNimbus();
            else
            {
                bounds.x -= 2;
                bounds.y -= 2;
                bounds.cx += 2;
                bounds.cy += 4;
            }
        }
        // Reset after loading, so setup never counts as a user edit.
        suppressUserChange = false;
        edited = false;
	}
	
	@Override
	void update2(Transaction t)
	{
		super.update2(t);
        suppressUserChange = true;
        // Only list mode receives new items in an update, and a null list keeps the current items.
        if(rangeMode == false)
        {
            String[] values = panel.getSessionManager().readStringList(t, (String[]) null);
            t.readSigned();
            if(values != null)
                spinButton.setItems(values);
        }
        inputValidator.readFlags(t);
        edited = false;
        suppressUserChange = false;
	}
	
	@Override
	void setTextValue(String s)
	{
        text = s;
		spinButton.setText(s);
	}
	
	@Override
	void onEvent(Transaction t, AEvent e)
	{
		String s = spinButton.getText();
		// When the spin index is 3, the control index, false and 3 are appended. When it is
		// negative, the control index, true and the text are appended.
		if(s.equals(text) == false || edited)
		{
			int direction = spinButton.getIndex();
			
			t.appendShort(getIndex());
			t.appendBoolean(direction < 0);
			if(direction < 0)
				t.appendString(s);
			else
				t.appendShort(direction);
			text = s;
			edited = false;
		}
	}

	@Override
    void onUserChange()
	{
		// Changes made while values are loaded are not counted as edits, but the superclass still
		// sees them.
		if(suppressUserChange == false)
			edited = true;
		super.onUserChange();
	}

	@Override
	public void focusLost(FocusEvent e)
	{
		// Read before spinButton.focusLost and the filtering, because both can change the text.
		boolean userChanged = isUserChanged();
		spinButton.focusLost(e);
		// Run the viewed value through our validator.
		try
		{
            String data = spinButton.getText();
            String newText = inputValidator.filter(data);
            if(data.equals(newText) == false)
                setTextValue(newText);
		}
		catch(Exception ex)
		{
		    // Filter failures go to handleInvalidInput instead of propagating out of the listener.
		    ComboKeyHandler.handleInvalidInput(ex, spinButton);
		}
		if(userChanged)
		{
			edited = true; // Notify server even if user returned to original value.
			AEvent.sendControlEvent(this, 1, 1);
		}
		setUserChanged(false);
		AEvent.sendControlEvent(this, 4, 3);
	}

	@Override
	public void focusGained(FocusEvent e)
	{
		AEvent.sendControlEvent(this, 2, 2);
		spinButton.focusGained(e);
		setUserChanged(false);
	}

	@Override
	public boolean isDeFocusAllowed(KeyEvent key, PControl sender)
	{
	    // Focus may leave only when forwardKeyEvent did not consume the key.
	    return forwardKeyEvent(key, sender) == false;
	}

    @Override
    public Color getStandardBackground()
    {
        // Colours come from the look and feel's text-field defaults, switching with the enabled
        // state.
        return isEnabled() ? UIManager.getColor("TextField.background") 
            : UIManager.getColor("TextField.disabledBackground");
    }

    @Override
    public Color getStandardForeground()
    {
        return isEnabled() ? UIManager.getColor("TextField.foreground") 
            : UIManager.getColor("TextField.disabledForeground");
    }

    @Override
    void onSelect(int mode)
    {
        JTextField field = spinButton.getTextField();
        // Selection actions are applied to the inner text field.
        performEditAction(mode, field);
    }

    @Override
    public String getText(Rectangle view)
    {
        return spinButton.getText();
    }
}
