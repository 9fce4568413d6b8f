/*
 * Keeps a text field's tooltip showing its full text only while that text is too wide to fit, and
 * otherwise shows the control's own tooltip; the result is mirrored onto an optional combo box.
 * Text edits, resizes and showing the field all go through scheduleUpdate, which merges them into
 * a single run on the AWT event thread.
 */
package se.zenmelia.phantom.client;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Updates the tooltip text of a field when its text or size changes.
 */
class TooltipUpdater implements ComponentListener, Runnable, DocumentListener 
{
	private final JTextField textField;
	private final PJComboBox comboBox;
	private final PControl control;

	private boolean updatePending, disposed;

	TooltipUpdater(PControl c, JTextField tf, PJComboBox cb) 
	{
		textField = tf;
		comboBox = cb;
		control = c;

		tf.getDocument().addDocumentListener(this);
		tf.addComponentListener(this);
		scheduleUpdate();
	}

	void refresh() 
	{
		scheduleUpdate();
	}

	void dispose() 
	{
		disposed = true;

		textField.getDocument().removeDocumentListener(this);
		textField.removeComponentListener(this);
	}

	@Override
	public void run() 
	{
		if (disposed)
			return;

		synchronized (this) 
		{
			// Cleared before measuring, so an edit that arrives during the run schedules another
			// pass.
			updatePending = false;
		}

		String tip;
		try 
		{
			tip = textField.getText();
			if (tip != null) 
			{
				Font font = textField.getFont();
				FontMetrics fm = Plaf.getFontMetrics(textField, font);
				// For example, text 120 pixels wide in a 100-pixel field keeps the text as the
				// tip; at 80 pixels the tip falls back to the control's tooltip.
				if (fm.stringWidth(tip) <= textField.getWidth())
					tip = null;					// Text fits in field
			}
		}
		catch (Exception e) 
		{
			// Any failure while measuring falls back to the control's tooltip.
			tip = null;
		}

		setTooltip(tip);
	}

	void setTooltip(String tip) 
	{
		if (tip == null || tip.isEmpty())
			tip = control.getTooltipText();

		textField.setToolTipText(tip);
		if (comboBox != null)
			comboBox.setToolTipText(tip);
	}

	private void scheduleUpdate() 
	{
		if (disposed)
			return;

		synchronized (this) 
		{
			// Only one run is queued at a time, however many events arrive before it executes.
			if (updatePending)
				return;
			updatePending = true;
		}

		EventQueue.invokeLater(this);
	}

	@Override
	public void changedUpdate(DocumentEvent arg0) 
	{
		scheduleUpdate();
	}

	@Override
	public void insertUpdate(DocumentEvent arg0) 
	{
		scheduleUpdate();
	}

	@Override
	public void removeUpdate(DocumentEvent arg0) 
	{
		scheduleUpdate();
	}

	@Override
	public void componentHidden(ComponentEvent event) 
	{
	}

	@Override
	public void componentMoved(ComponentEvent event) 
	{
	}

	@Override
	public void componentResized(ComponentEvent event) 
	{
		scheduleUpdate();
	}

	@Override
	public void componentShown(ComponentEvent e) 
	{
		scheduleUpdate();
	}
}
