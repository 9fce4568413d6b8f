package se.zenmelia.phantom.client;

import java.awt.Component;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.zenmelia.phantom.common.Transaction;

/**
 * This is a single listener for an edit field defined on a panel.
 */
class PanelFieldListener implements DocumentListener 
{
	int       controlIndex;
	private PPanel    panel;
	private Component component;

  /**
   * @param p Related panel
   * @param c The Swing component needed to get the update event
   * @param t The transaction to read from
   */	
	PanelFieldListener(PPanel p, Component c, Transaction t)
	{
		// Reads the control index as a short from the transaction.
		this(p, c, t.readShort());
	}
	
	PanelFieldListener(PPanel p, Component c, int controlIndex)
	{
		panel   = p;
		component = c;
		this.controlIndex = controlIndex;
	}
	
	void detach()
	{
		panel = null;
		component = null;		
	}
	
	void attach()
	{
		// A negative index means no control is linked, so nothing is registered.
		if (controlIndex < 0)
			return;
				
		PControl control = panel.getControl(controlIndex);
	
		control.handleEvent(this);				
	}
	
	void setComponentEnabled(boolean b)
	{
		component.setEnabled(b);		
	}

	@Override
	public void changedUpdate(DocumentEvent e)
	{
		updateEnabled(e);
	}

	@Override
	public void insertUpdate(DocumentEvent e)
	{
		updateEnabled(e);
	}

	@Override
	public void removeUpdate(DocumentEvent e)
	{
		updateEnabled(e);
	}

	/**
	 * Any insert, remove or attribute change re-evaluates the length, so clearing the field
	 * disables the component.
	 */
	private void updateEnabled(DocumentEvent e)
	{
		boolean b = e.getDocument().getLength() > 0;
		setComponentEnabled(b);
	}
}
