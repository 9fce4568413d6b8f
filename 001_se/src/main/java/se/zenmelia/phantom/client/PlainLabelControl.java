/*
 * Builds a single-line Swing label from the next string in the creation transaction and hands it
 * to the common component setup.
 */
package se.zenmelia.phantom.client;

import java.awt.Container;

import javax.swing.JLabel;

import se.zenmelia.phantom.common.Transaction;

/**
 * Plain label visualization component.
 * 
 */
class PlainLabelControl extends PControl
{
	private JLabel label;
	
	@Override
	void create(PPanel panel, int index, Container container, Transaction t, int version)
	{
		super.create(panel, index, container, t, version);
		
		label = new JLabel(t.readString());
		initComponent(label);
	}
}
