/*
 * Multi-line edit control. create reads its initial text and layout options from a transaction and
 * wraps them in a PJMLE editor; onEvent writes the text back into an outgoing transaction when it
 * has changed. lastValue holds the text last exchanged with the server. sendPending forces one
 * send after a user edit and is cleared when the text is sent or a server update arrives.
 */
package se.zenmelia.phantom.client;

import java.awt.Color;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;

import javax.swing.UIManager;
import javax.swing.event.DocumentListener;

import se.zenmelia.phantom.common.Transaction;

public class CMLE extends PControl implements FocusListener, FieldCheck
{
    private PJMLE   editor;
    private String lastValue;
    private boolean   sendPending;

    @Override
    void create(PPanel cb, int index, Container parent, Transaction t, int messageType)
    {
    	super.create(cb, index, parent, t, messageType);

		setMarkingAllowed(false);

        lastValue = t.readString();
    	// Fields are read in a fixed order (text, unsigned short length, option byte, line size
    	// byte), which must match the message layout.
    	int length   = t.readUShort(); 
    	int options  = t.readByte(); 
    	int lineSize = t.readByte(); 

    	// Each option is one bit; for example, 0x2A sets wrap (0x02), vertical scroll (0x08) and
    	// send-on-enter (0x20).
    	boolean wrap        = (options & 0x02) != 0;
    	boolean hscroll     = (options & 0x04) != 0;
    	boolean vscroll     = (options & 0x08) != 0;
    	boolean noneditable = (options & 0x10) != 0;
    	boolean sendEnter     = (options & 0x20) != 0;

        editor = new PJMLE(cb.getPhantomApplet(), lastValue, hscroll ? 1 : 0, vscroll ? 1 : 0, wrap, lineSize, length, true);
        editor.getTextArea().setEditable(!noneditable);

        editor.attachFocusListener(this);
        editor.attachDocumentListener((DocumentListener) this);

        if (sendEnter)
        	setUserChangeLightEvent(true);
        
        initComponent(editor);
		sendPending = false;

        adjustForNimbus();
    }
    
    @Override
    void update2(Transaction t)
    {
    	updateFromTransaction(t);
    	sendPending = false;
    }

    @Override
    void setTextValue(String s)
    {
        // lastValue changes only when the text really changes, so a value set by the server is not
        // sent back unless the user edits it.
        if (!editor.getText().equals(s))
        {
            editor.setText(s);
            lastValue = s;
        }
    }

    @Override
    void onEvent(Transaction transaction, AEvent action)
    {
        String text = editor.getText();
        // Appends the control index and then the text; nothing is appended when the text is
        // unchanged and no send is pending.
        if (!text.equals(lastValue) || sendPending)
        {
            transaction.appendShort(getIndex());
            transaction.appendString(text);
            lastValue = text;
			sendPending = false;
        }
    }

    @Override
    public void focusLost(FocusEvent event)
    {
    	// The user-change flag is read before the editor handles the focus loss. A change marks
    	// the text as pending and fires event type 1 if the control has that flag, while type 4 is
    	// attempted on every focus loss.
    	boolean change = isUserChanged();
        editor.focusLost(event);
    	if (change)
		{ 
           	sendPending = true;
            AEvent.sendControlEvent(this, 1, 1);
		}
    	setUserChanged(false);
        AEvent.sendControlEvent(this, 4, 3);
    }

    @Override
    public void focusGained(FocusEvent event)
    {
        // Event type 2 is attempted before the editor handles the gain, and the user-change flag
        // is reset afterwards so only edits made from now on count.
        AEvent.sendControlEvent(this, 2, 2);
        editor.focusGained(event);
    	setUserChanged(false);
    }

	@Override
	public boolean isDeFocusAllowed(KeyEvent event, PControl control)
	{
		return !forwardKeyEvent(event, control);
	}

	@Override
	public Color getStandardForeground()
	{
		return isEnabled() ? UIManager.getColor("TextField.foreground") :
						 	 UIManager.getColor("TextField.disabledForeground");
	}

	@Override
	public Color getStandardBackground()
	{
		return isEnabled() ? UIManager.getColor("TextField.background") :
							 UIManager.getColor("TextField.disabledBackground");
	}
    
    @Override
    void onSelect(int command)
    {
    	performEditAction(command, editor.getTextArea());
    }
    
	@Override
	public String getText(Rectangle rc)
	{
		return editor.getText();
	}
}
