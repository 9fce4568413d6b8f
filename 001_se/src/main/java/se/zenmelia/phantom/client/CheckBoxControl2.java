/*
 * Builds a check box or radio button from a server transaction and keeps its selection in step
 * with the server. create reads the caption, one byte it discards, a style byte, a three-state
 * flag and an action index, then registers the button with a RadioGroup obtained from the panel.
 * update2 applies later selection changes through that same group. onEvent writes the control
 * index and selected state back only when the state differs from lastSelected or a user action was
 * flagged. notifyUserEvent and the focus listeners set or clear that flag and raise control
 * events.
 */
package se.zenmelia.phantom.client;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import se.zenmelia.phantom.common.Transaction;

/**
 * Check box and radio button visualization component.
 *
 */
class CheckBoxControl2 extends PControl implements FocusListener
{
	/**
	 * Group obtained from the panel in create; every server-driven selection change goes through
	 * it rather than directly to the button.
	 */
	private RadioGroup group;
	private SelectableRadioButton checkBox;
	/**
	 * Selection last received from or sent to the server; onEvent compares the button against it
	 * to decide whether to report.
	 */
	private boolean lastSelected;
	/**
	 * Set by notifyUserEvent so that onEvent reports even when the state equals lastSelected;
	 * cleared once reported.
	 */
	private boolean userChanged2;
	private boolean boxStyle;
	/**
	 * Panel event index fired on user event 5; a negative value means none.
	 */
	private int actionIndex;
	private boolean threeState;
	private char mnemonicChar;

	@Override
	void create(PPanel panel, int index, Container container, Transaction t, int version)
	{
		super.create(panel, index, container, t, version);
		Mnemonic caption = new Mnemonic(t.readString());
		t.readByte();
		int selStyle = t.readByte();
		// Example: selStyle 3 gives a selected box-style button, and 2 gives an unselected
		// box-style one.
		lastSelected = (selStyle & 1) != 0;
		boxStyle = (selStyle & 2) != 0;
		threeState = t.readBoolean();
		actionIndex = t.readShort();

		checkBox = new SelectableRadioButton(null, lastSelected, isEnabled(), threeState);
		mnemonicChar = caption.update(checkBox);
		group = panel.getOrCreatePanelOptions(isAttribute7());
		group.add(checkBox);

		checkBox.addFocusListener(this);
		checkBox.setUserEventListener(this);
		initComponent(checkBox);
        // Under the Nimbus look and feel the bounds move 2 pixels up and left and grow 4 pixels in
        // height; width is unchanged.
        if(Plaf.isNimbusLF())
        {
            bounds.x -= 2;
            bounds.y -= 2;
            bounds.cy += 4;
        }
		
		// The initial selection is applied last, after the listeners are attached.
		group.selectButton(checkBox, lastSelected, boxStyle);
	}

	@Override
	int getKind()
	{
	    // Returns the tweaks' default height, or 0 when the applet has no tweaks.
	    UITweaks uiTweaks = panel.getPhantomApplet().getTweaks();
		return uiTweaks != null ? uiTweaks.defaultHeight : 0;
	}
	
	boolean isSelected()
	{
		return checkBox.isSelected();
	}
	
	void check()
	{
		checkBox.setSelectedInternal(true, true);
	}
	
	@Override
	void setTextValue(String s)
    {
	    Mnemonic caption = new Mnemonic(s);
	    mnemonicChar = caption.getMnemonic();
        checkBox.setText(caption.getText());
        caption.setMnemonic(checkBox);
	}

	@Override
	void update2(Transaction t)
	{
		super.update2(t);
		lastSelected = (t.readByte() & 1) != 0;
		group.selectButton(checkBox, lastSelected, boxStyle);
	}
	
	@Override
	void onEvent(Transaction t, AEvent e)
	{
		boolean selected = checkBox.isSelected();
		// Sent by this control's index when the state changed or the user acted on it.
		if(selected != lastSelected || userChanged2)
		{
			t.appendShort(getIndex());
			t.appendByte(selected ? 1 : 0);
			// Remember what was sent, so the next event reports only a new change or a new user
			// action.
			lastSelected = selected;
			userChanged2 = false;
		}
	}
	
	@Override
	public void notifyUserEvent(int id)
	{
		// Every handled id marks a user change. Id 4 raises its control event only while the
		// button is selected, and id 5 also fires the panel action when one was given. Any other
		// id is ignored.
		switch(id)
		{
		case 1:
			userChanged2 = true;
			AEvent.sendControlEvent(this, 1, 1);
			break;
		case 4:
			userChanged2 = true;
	        if(checkBox.isSelected())
	            AEvent.sendControlEvent(this, 8, 4);
			break;
		case 5:
			userChanged2 = true;
			AEvent.sendControlEvent(this, 16, 5);
			if(actionIndex >= 0)
				AEvent.sendPanelEvent(panel, actionIndex);
		}
	}

	@Override
	public void focusLost(FocusEvent e)
	{
		// A pending user change is reported before the focus-loss event, and the flag is then
		// reset.
		if(isUserChanged())
			AEvent.sendControlEvent(this, 1, 1);
		AEvent.sendControlEvent(this, 4, 3);
		setUserChanged(false);
	}

	@Override
	public void focusGained(FocusEvent e)
	{
		// Gaining focus may select this button if its group has none selected, before the focus
		// event is sent.
		group.selectIfNoneSelected(checkBox);
		AEvent.sendControlEvent(this, 2, 2);
		setUserChanged(false);
	}
    
    @Override
    PControl findChild(MnemonicKey key)
    {
        if(!key.matches(mnemonicChar))
            return null;
        return this;
    }
    
    @Override
    boolean applyState(boolean handled)
    {
		// The action is invoked with the negation of handled; the result is always true.
		Plaf.plaf.invokeAction(checkBox, handled == false);
		return true;
    }

	@Override
    public String getText(Rectangle view)
	{
		// A selected button yields "*" then a tab and the caption; an unselected one yields just
		// the tab and the caption.
		String s = checkBox.isSelected() ? "*" : "";
		s += '\t' + checkBox.getText();
		return s;
	}
}
