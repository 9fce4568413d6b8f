/*
 * Builds a label from a server transaction, either as an HTML label or as a multi-line plain label
 * with an optional mnemonic. A display-flags byte chooses the form and layout: 0x40 selects HTML,
 * the low two bits give horizontal alignment, 0x04 and 0x08 give vertical alignment, 0x10 is
 * passed to the plain label, 0x20 enables a mnemonic and 0x80 makes it focusable. create sets
 * exactly one of label and htmlLabel, and setTextValue, applyState and getText branch on which one
 * it is. Activated hyperlinks either call a session object or open a document.
 */
package se.zenmelia.phantom.client;

import java.awt.Container;
import java.awt.Rectangle;
import java.net.URL;

import javax.swing.SwingConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.html.HTML;

import se.zenmelia.phantom.common.Transaction;

/**
 * Label visualization component, plain text or HTML.
 * 
 */
class LabelControl extends PControl implements HyperlinkListener
{
    /**
     * Plain-text label, null when the HTML form was built; FocusableLabel uses it directly.
     */
    PJMuLineLabel label;
	private PJHTMLLabel htmlLabel;
    private char mnemonicChar;
    /**
     * True only for plain labels created with flag 0x20; setTextValue then parses new text for a
     * mnemonic too.
     */
    private boolean hasMnemonic;

	@Override
	void create(PPanel panel, int index, Container container, Transaction t, int version)
	{
		super.create(panel, index, container, t, version);
		
		String l = t.readString();

		int displayFlags = t.readByte();
		if((displayFlags & 0x40) != 0)
		{
			setMarkingAllowed(false);
	        FontManager fm = FontManager.getInstance();
			int font = getFont();
	        int foregroundIndex = getForegroundIndex();
	        int backgroundIndex = getBackgroundIndex();
	        
	        // Example: flags 0x42 give right alignment and, with neither 0x04 nor 0x08 set, top
	        // alignment.
	        int align = (displayFlags & 0x03) == 1 ? SwingConstants.CENTER : 
	        	(displayFlags & 0x03) == 2 ? SwingConstants.RIGHT : SwingConstants.LEFT;
	        int vAlign = (displayFlags & 0x04) != 0 ? SwingConstants.CENTER : 
	        	(displayFlags & 0x08) != 0 ? SwingConstants.BOTTOM : SwingConstants.TOP;  
            // A font of 0 and colour indexes of 0 or less fall back to defaults.
            htmlLabel = new PJHTMLLabel(this, panel.getPhantomApplet().getImageManager(), l, align,
            	vAlign, 
            	font == 0 ? fm.DEFAULT : fm.getFont(font),
            	ColorMapper.createColor(foregroundIndex > 0 ? foregroundIndex : 17),
            	ColorMapper.createColor(backgroundIndex > 0 ? backgroundIndex : 29));
	        initComponent(htmlLabel);
		}
		else
		{
		    Mnemonic caption = new Mnemonic(l);
		    hasMnemonic = (displayFlags & 0x20)  != 0;
			// With a mnemonic the parsed caption text is shown; otherwise the string is shown
			// exactly as received.
			label = new PJMuLineLabel(hasMnemonic ? caption.getText() : l,
			    (displayFlags & 0x10)  != 0, hasMnemonic);
			if(hasMnemonic)
			{
			    mnemonicChar = caption.getMnemonic();
			    // The displayed index is set only when a mnemonic character was found, and the
			    // stored character is upper-cased for findChild.
			    if(mnemonicChar != 0)
			        label.setDisplayedMnemonicIndex(caption.getMnemonicIndex());
	            mnemonicChar = Character.toUpperCase(mnemonicChar);
			}
			if((displayFlags & 0x80) != 0)
				label.setFocusable(true);
			
			if((displayFlags & 0x03) == 1)
				label.setHorizontalAlignment(SwingConstants.CENTER);
			else if((displayFlags & 0x03) == 2)
				label.setHorizontalAlignment(SwingConstants.RIGHT);
			if((displayFlags & 0x04) != 0)
				label.setVerticalAlignment(SwingConstants.CENTER);
			else if((displayFlags & 0x08) != 0)
				label.setVerticalAlignment(SwingConstants.BOTTOM);
			
			// FocusableLabel instances get a different foreground colour index from other plain
			// labels.
			label.setForeground(ColorMapper.createColor(this instanceof FocusableLabel ? 21 : 17));
			
	        initComponent(label);
		}
	}
	
	@Override
	void update2(Transaction t)
	{
		super.update2(t);
	}
	
	@Override
	void setTextValue(String s)
    {
	    // A mnemonic label reparses the text, other plain labels take it as given, and HTML labels
	    // replace their markup.
	    if(hasMnemonic)
	    {
            Mnemonic caption = new Mnemonic(s);
            label.setText(caption.getText());
            label.setDisplayedMnemonicIndex(caption.getMnemonicIndex());
            mnemonicChar = Character.toUpperCase(caption.getMnemonic());
	    }
	    else if(label != null)
	        label.setText(s);
        else
            htmlLabel.setHtml(s);
	}

    @Override
    PControl findChild(MnemonicKey key)
    {
        if(!key.matches(mnemonicChar))
            return null;
        return this;
    }

    @Override
    boolean applyState(boolean tabbed)
    {
		// Plain labels return the result of moving focus on from the label, and HTML labels always
		// return false.
		boolean focused = label != null ? PFocusManager.focusNextComponent2(label) 
			: false;
		return focused;
    }
    
    @Override
    public String getText(Rectangle view)
	{
		return label != null ? label.getText() : htmlLabel.getHtml();
	}

	@Override
	public void hyperlinkUpdate(HyperlinkEvent e)
	{
		// Only activation is handled; other hyperlink event types are ignored.
		if(e.getEventType() != HyperlinkEvent.EventType.ACTIVATED)
			return;

    	URL url = e.getURL();
    	Element node = e.getSourceElement();
    	// Walks from the clicked element up through its parents to the first one that carries an
    	// anchor attribute set, reads href, id and target from it, and stops there.
    	while(node != null)
    	{
    		Object o = node.getAttributes().getAttribute(HTML.Tag.A);
    		if(o instanceof AttributeSet)
    		{
	    		String href = null, id = null, target = null;
	    		AttributeSet attr = (AttributeSet)o;
	    		o = attr.getAttribute(HTML.Attribute.HREF);
	    		if(o instanceof String)
	    			href = (String)o;
	    		o = attr.getAttribute(HTML.Attribute.ID);
	    		if(o instanceof String)
	    			id = (String)o;
	    		o = attr.getAttribute(HTML.Attribute.TARGET);
	    		if(o instanceof String)
	    			target = (String)o;
	    		if(href != null)
	    		{
	    			// "OBJ:name" links call a session object instead of showing a document.
	    			int ix = href.indexOf(':');
	    			// ix > 0 requires a non-empty prefix. For example, "obj:report" matches
	    			// case-insensitively and calls object "REPORT", with a missing id or target
	    			// passed as an empty string.
	    			if(ix > 0 && href.substring(0, ix).equalsIgnoreCase("OBJ"))
	    			{
	    				if(id == null)
	    					id = "";
	    				if(target == null)
	    					target = "";
	    				
	    				try
	    				{
							getSessionManager().callObject(href.substring(ix + 1).toUpperCase(), id, 
								9, target, false);
						}
	    				catch(InterruptedException ex)
	    				{
							// Ignored.
						}
	    				// Object links never open a document.
	    				return;
	    			}
					// For other links the event URL is preferred. href is parsed only when the
					// event carried none, and a malformed href leaves nothing to show.
					if(url == null)
					{
						try
						{
							url = new URL(href);
						}
						catch(Exception ex)
						{
							// Ignored; url stays null.
						}
					}
	    		}
	    		break;
    		}
    		node = node.getParentElement();
    	}
    	// Also reached when no anchor was found, in which case the event URL, if any, is shown.
    	if(url != null)
    		Plaf.showDocument(url);
	}
}
