/*
 * Extends the label control so that a label created focusable reports focus gain and loss as
 * control events; other labels get no listener.
 */
package se.zenmelia.phantom.client;

import java.awt.Container;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import se.zenmelia.phantom.common.Transaction;

/**
 * Label control that reports focus changes.
 * 
 */
class FocusableLabel extends LabelControl implements FocusListener
{
	@Override
	void create(PPanel panel, int index, Container container, Transaction t, int version)
	{
		super.create(panel, index, container, t, version);
		// LabelControl makes the plain label focusable when display flag 0x80 is set.
		if(label.isFocusable())
			label.addFocusListener(this);
	}
	
	@Override
	public void focusGained(FocusEvent e)
	{
		AEvent.sendControlEvent(this, 2, 2);
	}

	@Override
	public void focusLost(FocusEvent e)
	{
		AEvent.sendControlEvent(this, 4, 3);
	}
}
