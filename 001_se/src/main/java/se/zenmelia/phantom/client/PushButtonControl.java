/*
 * Builds a push button from a server transaction and turns clicks, shortcut keys and mnemonics
 * into panel events. create reads the label content first, then a shortcut code whose bit 0x8000
 * marks the panel's default button, then the field bindings. Text and icon are refreshed together
 * from the ButtonLabel content. When the button loses focus, the panel's default button is
 * reconsidered later on the event queue, unless focus went to a non-control component or to
 * another push button.
 */
package se.zenmelia.phantom.client;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.ImageIcon;
import javax.swing.SwingConstants;

import se.zenmelia.phantom.common.Transaction;

/**
 * Push button visualization component.
 * 
 */
class PushButtonControl extends PControl implements ActionListener, FocusListener
{
	private PJButton button;
	private int code; // Shortcut key code.
	/**
	 * Field binding attached by onLoad and detached by clearTextBinding, which also stops click
	 * events.
	 */
	private PanelFieldListener binding;
	/**
	 * Icon read at creation; refreshText touches the button icon only when this is non-null.
	 */
	private ImageIcon icon;
	private ButtonLabel content;
    private char mnemonic; // Mnemonic character, 0 if none

	@Override
	void create(PPanel panel, int index, Container container, Transaction t, int version)
	{
		super.create(panel, index, container, t, version);
		
		content = new ButtonLabel(getPhantomApplet(), t);
		button = new PJButton();
		button.setMargin(new Insets(0, 0, 0, 0));
		icon = content.getImage2();
		refreshText();
		String label = content.getText();
		// A button with an image and no text takes the panel container's background.
		if(icon != null && (label == null || label.isEmpty()))
			button.setBackground(getPPanel().getContainer().getBackground());
		
		// The transaction order is fixed: the shortcut code follows the label content, and the
		// bindings follow the code.
		code = t.readUShort();
		String ttt = KeyMapper.getKeyText(code);
		if(ttt != null && getSessionManager().areTooltipsDisplayed() 
			&& getTooltipText() == null)
			button.setToolTipText(ttt);

		// Default button flag.
		if((code & 0x8000) != 0)
		{
			panel.setDefaultButton(button);
			// The flag bit is cleared so code holds only the key; for example 0x8041 becomes
			// 0x0041, which is the value handleKeyState compares against.
			code &=~0x8000;
		}
		
		content.applyIconLayout(button);

		binding = new PanelFieldListener(panel, button, t);
		button.addActionListener(this);
		button.addFocusListener(this);
		initComponent(button);
		adjustForNimbus();
		// Under the Windows XP look and feel the button grows by one pixel on each side.
		if(Plaf.isWindowsXPLF())
		{
			bounds.x--;
			bounds.y--;
			bounds.cx += 2;
			bounds.cy += 2;
		}
	}
	
	@Override
	void clearTextBinding()
	{
		super.clearTextBinding();
		binding.detach();
		button.removeActionListener(this);
	}
	
	@Override
	boolean handleKeyFlag(int flag)
	{
		return flag == code && button != null;
	}
	
	@Override
	boolean handleKeyState(int keyState)
	{
		// A matching, enabled button is clicked when visible. A hidden one instead restores panel
		// focus and posts the panel event directly. Unmatched keys or a disabled button return
		// false.
		if(keyState == code && button != null && button.isEnabled())
		{
			if(button.isVisible())
				Plaf.plaf.invokeAction(button, true);
			else
			{
				panel.restoreFocus();
				AEvent.postPanelEvent(panel, getIndex(), true);
			}
			return true;
		}
		return false;
	}
	
	@Override
	void setTextValue(String value)
	{
		content.parseLabel(value);
		refreshText();
	}

	private void refreshText()
	{
		mnemonic = content.getMnemonic();
		button.setTextAndMnemonic(content.getText(), mnemonic);
		content.setMnemonic(button);
		if(icon != null)
		{
		    // On the dispatch thread with no cached image, refreshIcon runs on a new thread; in
		    // every other case it runs on the caller's thread.
		    if(EventQueue.isDispatchThread() && content.getCachedImage2() == null)
		    {
		        Thread t = new Thread(() -> refreshIcon(), "PushBut");
		        t.start();
		    }
		    else
		        refreshIcon();
		}
	}

	
	private void refreshIcon()
	{
	    ImageIcon icon = content.getImage2();
	    if(icon == button.getIcon())
	        return; // Nothing to do.
        
        button.setIcon(icon);
        // Alignment values outside 0 to 3 leave the text position unchanged.
        switch(content.getAlignment())
        {
        case 0: // Text below image.
            button.setHorizontalTextPosition(SwingConstants.CENTER);
            button.setVerticalTextPosition(SwingConstants.BOTTOM);
            break;
        case 1: // Text right of image.
            button.setVerticalTextPosition(SwingConstants.CENTER);
            button.setHorizontalTextPosition(SwingConstants.RIGHT);
            break;
        case 2: // Text above image.
            button.setHorizontalTextPosition(SwingConstants.CENTER);
            button.setVerticalTextPosition(SwingConstants.TOP);
            break;
        case 3: // Text left of image.
            button.setVerticalTextPosition(SwingConstants.CENTER);
            button.setHorizontalTextPosition(SwingConstants.LEFT);
            break;
        }
	}
	

	@Override
	void update2(Transaction t)
	{
		// Reads the update with updateFromTransaction instead of super.update2, then re-attaches
		// the field binding through onLoad.
		updateFromTransaction(t);
		onLoad();
	}
	
	@Override
	void onLoad()
	{
		binding.attach();
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		AEvent.sendPanelEvent(panel, getIndex());
	}
    
    @Override
    PControl findChild(MnemonicKey key)
    {
        if(!key.matches(mnemonic))
            return null;
        return this;
    }
    
    @Override
    boolean applyState(boolean handled)
    {
		// Mnemonic activation focuses the button and records it as the panel's focused control
		// before clicking; the result is always true.
		button.grabFocus();
		panel.setControlFocus(getIndex(), 1);
		Plaf.plaf.invokeAction(button, handled == false);
		return true;
	}
    
	@Override
	public void focusGained(FocusEvent e)
	{
		AEvent.sendControlEvent(this, 2, 2);
	}
	
	@Override
	public void focusLost(FocusEvent e)
	{
		// Handled later on the event dispatch thread.
		EventQueue.invokeLater(() -> 
		{
			try
			{
				// For a notebook page the hosting control's panel is used, because its frame is
				// the one compared with the top-most panel.
				PPanel p = getPPanel();
				if(p.isNoteBookPage())
					p = p.getHostControl().getPPanel();
				Component fw = getSessionManager().getTopMostPanel();
				// The focus-owner check applies only when that panel's frame is the top-most
				// panel; otherwise the default button is always updated.
				if(p.getFrame() == fw)
	    		{
	    			// Nothing to do if focus moved to a non-control component or another push button.
	    			Component fo = Plaf.findFocusOwner(p.getContainer());
	    			if(fo != null)
	    			{
	        			PControl c = PFocusManager.getPControl(fo);
	        			if(c == null)
	        				return;
	        			if(c instanceof PushButtonControl)
	    					return;
	    			}
	    		}
				p.updateDefaultButton(getPPanel());
			}
			catch(Throwable ex)
			{
				getPhantomApplet().logInternalProgramError(ex);
			}
		});
		// The focus-loss event is sent at once, before the queued default-button update runs.
		AEvent.sendControlEvent(this, 4, 3);
	}

	@Override
    public String getText(Rectangle view)
	{
		return button.getText2();
	}

}
