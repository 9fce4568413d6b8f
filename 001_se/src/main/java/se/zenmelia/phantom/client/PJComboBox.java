/*
 * Implements a Swing combo box that keeps its own selected index instead of the model's, fakes a
 * disabled state, and paints its own display text. Every selection change goes through
 * setSelectedIndex into selectItem. selectItem updates the editor text, notifies the handler and
 * syncs an open popup list. Typed input arrives three ways: the key selection manager for plain
 * combos, the document listener that matches editor text to an item, and the entry field's
 * deferred autocomplete run. The package-visible updateDepth starts at 1, and while it is
 * non-zero, handler notifications, key selection and text sync are all skipped. Colors change only
 * through setColors, because setForeground and setBackground ignore their arguments.
 */
package se.zenmelia.phantom.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataListener;
import javax.swing.plaf.ComboBoxUI;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.swing.plaf.basic.BasicComboPopup;

@SuppressWarnings("serial")
public class PJComboBox extends JComboBox implements MouseWheelListener {
    /**
     * Simulated disabled flag set by setEnabled; it blocks key selection, paste, editor key
     * handling, and turns cut into copy.
     */
    private boolean disabled;
    /**
     * True while setTextIndex selects an index, so ComboEntryField.setText ignores the item text
     * and the caller's text is applied afterwards.
     */
    private boolean updatingText;
    /**
     * May be null, for example while the base constructor runs updateUI, so every use checks it
     * first.
     */
    private ComboBoxControl handler;
    /**
     * Non-zero means a programmatic update is in progress; handler callbacks and text-to-selection
     * sync only run at zero.
     */
    int updateDepth = 1;
    private boolean enabledLocked; // Keeps the Swing component enabled, the disabled state is simulated.
    private Color defaultBackground;
    private Color defaultForeground;
    private Color listForeground;  // Build colors on updateUI().
    private Color selectedForeground;
    private Color listBackground;
    private Color selectedBackground;
    /**
     * Text color chosen by setColors and used by paint for the unfocused label.
     */
    private Color foreground;
    /**
     * Characters typed for key selection; null means the next key starts a fresh prefix.
     */
    private String typedPrefix;
    private long lastKeyTime;
    /**
     * The combo's own selection, -1 for none; the model always reports no selected item.
     */
    private int selectedIndex = -1;
    /**
     * Display text used when no item is selected, set by setTextIndex.
     */
    private String textValue;
    /**
     * Current item array, compared against new arrays in setTextIndex to decide whether the model
     * must be rebuilt.
     */
    private ComboString[] items;
    
    // Selects the first item starting with the characters typed within one second.
    private final KeySelectionManager keySelectionManager = new KeySelectionManager() {
        // This method is called every time a new key is pressed.
        //
        public int selectionForKey(char keyChar,ComboBoxModel model) {
            // Returning -1 reports no selection to Swing while the combo is disabled or an update
            // is running.
            if( disabled || updateDepth != 0) return(-1);
            long acceptDelay = System.currentTimeMillis();
            String typedPrefix0 = typedPrefix;

            // A key more than 1000 ms after the previous one starts a new prefix; 'a' then 'b'
            // after 400 ms gives "ab", after 1200 ms just "b".
            typedPrefix = typedPrefix == null || acceptDelay >= (1000 + lastKeyTime )
                        ? "" + keyChar : typedPrefix + keyChar;
            lastKeyTime = acceptDelay;
            
            String tpUpper = typedPrefix.toUpperCase();
            String tpLower = typedPrefix.toLowerCase();
            int size = model.getSize();
            // A single character searches from just after the current item, so repeated presses of
            // one letter cycle through its items; with two or more characters the search restarts
            // at the top.
            int startIndex = typedPrefix.length() >= 2 ? -1 : getSelectedIndex();
            for( int i = startIndex + 1; i < size; i++ ) {
                String item = model.getElementAt(i).toString();
                // An item matches if it starts with the prefix as typed, or after lowercasing
                // both, or after uppercasing both.
                if( item.startsWith(typedPrefix) 
                ||  item.toLowerCase().startsWith(tpLower)
                ||  item.toUpperCase().startsWith(tpUpper) ) {
                	setSelectedIndex(i);
                    return i;
                }
            }
            // The second pass wraps round from the top up to and including the start item, so a
            // lone matching item is found again; with startIndex -1 this pass is skipped.
            if (startIndex >= size) startIndex = size-1;
            for( int i = 0; i <= startIndex; i++ ) {
                String item = model.getElementAt(i).toString();
                if( item.startsWith(typedPrefix) 
                ||  item.toLowerCase().startsWith(tpLower)
                ||  item.toUpperCase().startsWith(tpUpper) ) {
                	setSelectedIndex(i);
                    return(i);
                }
            }
            typedPrefix= null;
            // With no match the key is retried alone: items Apple, Avocado with Apple selected,
            // pressing 'a' twice quickly gives "aa", which fails, so the retry uses "a" from index
            // 0 and selects Avocado.
            if( typedPrefix0 != null ) return( selectionForKey(keyChar,model) );
            return(-1);
        }
    };

    // Synchronizes the selection with the text typed in the editor field.
    private final DocumentListener documentListener = new DocumentListener() {
        @Override
        public void insertUpdate(DocumentEvent e) {
            onTextChanged();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            onTextChanged();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            onTextChanged();
        }
    };

    /**
     * Renderer and editor are installed before updateUI so its color and inset setup sees them;
     * the base constructor's earlier updateUI runs with a null handler.
     */
    public PJComboBox(ComboBoxControl handler,ComboString[] items,boolean enabledLocked) {
        super(new ComboStringModel(items));
        this.items = items;
        this.enabledLocked = enabledLocked;
        this.handler = handler;
        setRenderer(new ComboRenderer());
        setEditor(new ComboEditor());
        updateUI();
        setKeySelectionManager(keySelectionManager);
        addMouseWheelListener(this);
    }
    
    @Override
    public void processFocusEvent(FocusEvent e) {
    	// Repaint is needed because paint draws the focus highlight itself.
    	super.processFocusEvent(e);
        repaint();
    }

    @Override
    public void grabFocus() {
        // Clearing the prefix makes the next key selection start a new search.
        typedPrefix = null;
        JTextField editor = getEditorField(); 
        if (!isEditable) super.grabFocus(); else editor.grabFocus();
    }
    
    @Override
    public boolean isFocusTraversable() {
    	return true;
    }
    
    @Override
    public void setUI(ComboBoxUI ui) {
        // Colors of a fresh text field become the defaults that setColors falls back on.
        synchronized(this) {
            super.setUI(ui);
            JTextField tf = new JTextField(); // TODO Cache it on class initialization.
            defaultBackground = tf.getBackground();
            defaultForeground = tf.getForeground();
            applyColors();
        }
    }

    // Update colors on user ComboBoxes.
    void applyColors() {
        // Without a handler both indices stay zero, meaning look and feel defaults.
        int fgIndex = 0;
        int bgIndex = 0;
        if( handler != null ) {
            fgIndex = handler.getForegroundIndex();
            bgIndex = handler.getBackgroundIndex();
        }
        setColors(fgIndex,bgIndex);
    }
    
    // Simulate foreground/background colors as we want it on JComboBox.
    // Index zero means the look and feel default color.
    //
    public void setColors(int fgIndex,int bgIndex) {
        // ColorMapper results are replaced below whenever an index is zero or a key lookup gives
        // null.
        Color fgc = ColorMapper.createColor(fgIndex);
        Color bgc = ColorMapper.createColor(bgIndex);
        JTextField editor = getEditorField();
        
        // The real Swing state decides which colors apply, so a locked combo keeps enabled colors
        // even when its disabled flag is set.
        if( !super.isEnabled() ) {
            if (Plaf.isNimbusLF()) {
                if( bgIndex == 0 ) bgc = UIManager.getColor("ComboBox:\"ComboBox.textField\"[Disabled].backgroundPainter");
                if( fgIndex == 0 ) fgc = UIManager.getColor("ComboBox:\"ComboBox.textField\"[Disabled].textForeground");
            } else {
                if( bgIndex == 0 ) bgc = UIManager.getColor("ComboBox.disabledBackground");
                if( fgIndex == 0 ) fgc = UIManager.getColor("ComboBox.disabledForeground");
            }
        } else {
            if( bgIndex == 0 ) bgc = UIManager.getColor("ComboBox.background");
            if( fgIndex == 0 ) fgc = UIManager.getColor("ComboBox.foreground");
        }
        // When enabled, an index of zero ends on the text field defaults, and any color the look
        // and feel lacks falls back to the same defaults.
        if( (bgIndex == 0 && super.isEnabled()) || bgc == null ) bgc = defaultBackground;
        if( (fgIndex == 0 && super.isEnabled()) || fgc == null ) fgc = defaultForeground;
        foreground = fgc;
        super.setBackground(bgc);
        // Arrow buttons get the control color; every other child takes the combo colors.
        for( Component c : getComponents() ) {
            if( c instanceof AbstractButton ) {
                // Goes through the child directly, since this class's own setBackground ignores
                // calls.
                c.setBackground(Plaf.getControlBGColor());
            } else {
                c.setBackground(bgc);
                c.setForeground(fgc);
            }
        }
        if( editor != null ) {
            editor.setBackground(bgc);
            editor.setForeground(fgc);
        }
    }
    
    boolean isUserEnabled() {
        // A locked combo's Swing state stays enabled, so only the simulated flag tells the
        // user-visible state.
        return( enabledLocked ? !disabled : isEnabled() );
    }
    
    boolean isDisabled() {
    	return disabled;
    }
    
    JTextField getEditorField() {
        // The cast relies on ComboEditor supplying a ComboEntryField as the editor component.
        return (JTextField) getEditor().getEditorComponent();
    }

    @Override
    public void setFont(Font font) {
        super.setFont(font);
        // Only the editable field needs the font; setEditable(true) copies it as well.
        if( isEditable ) getEditorField().setFont(font);
    }

    // Editable combos report the editor field's foreground; the guard stops recursion.
    @Override
    public Color getForeground() {
        if (foregroundGuard) return (super.getForeground());

        foregroundGuard = true;
        Color fgc =  isEditable ? getEditorField().getForeground() : super.getForeground();
        foregroundGuard = false;
        return (fgc);
    }

    /**
     * Set while the editor field is queried, so a nested call to the same getter returns the base
     * value instead of recursing.
     */
    private volatile boolean foregroundGuard;
    private volatile boolean backgroundGuard;

    // Editable combos report the editor field's background; the guard stops recursion.
    @Override
    public Color getBackground() {
        if (backgroundGuard) return (super.getBackground());
        
        backgroundGuard = true;
        Color bgc =  isEditable ? getEditorField().getBackground() : super.getBackground();
        backgroundGuard = false;
        return (bgc);
    }
    
    // Colors are set through setColors().
    @Override
    public void setForeground(Color bg) { }

    /**
     * Ignored for the same reason as setForeground; setColors calls super.setBackground directly.
     */
    @Override
    public void setBackground(Color bg) { }
    
    @Override
    public void doLayout() {	
    	super.doLayout();
    	// On Metal and Windows the arrow button is narrowed to the scroll bar width at the right
    	// edge, and the text child is widened to meet it.
    	if( Plaf.isMetalLF() || Plaf.isWindowsLF() ) {
    		Component textBox = null;
        	Component arrowBox = null;
        	// Walking backwards, textBox ends as the visible non-button child with the lowest
        	// index.
        	for( int i = getComponentCount(); --i >= 0; ) {
        		Component c = getComponent(i);
        		if( c instanceof AbstractButton ) {
        			arrowBox = c;
        		} else if( c.isVisible() ){
        			textBox = c;
        		}
        	}
        	
        	if( arrowBox != null ) {
        		// One pixel is trimmed from the arrow height only for an editable, enabled combo.
        		int adjustY = isEditable && isEnabled() ? 1 : 0;
        		int defaultScrollWidth = UIManager.getDefaults().getInt("ScrollBar.width"); 
        		
				// Example: arrow at x 80 with width 20 and a scroll bar width of 17 gives
				// arrowBoxX 83, so the arrow spans 83 to 100 and the text child ends at 83.
				int arrowBoxX = arrowBox.getX() + arrowBox.getWidth() - defaultScrollWidth;
				if( textBox != null ) {
					textBox.setSize(arrowBoxX - textBox.getX(), textBox.getHeight()); 
				}
			
				arrowBox.setBounds(arrowBoxX, arrowBox.getY(), defaultScrollWidth, arrowBox.getHeight() - adjustY);
        	}
    	}
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        // Wheel moves are ignored unless focus is inside the combo and the popup is closed.
        if( Plaf.findFocusOwner(this) == null || isPopupVisible() ) return;
        
        int direction = e.getWheelRotation();
        if( direction == 0 ) return;
        
        int selectedIndex0 = selectedIndex;
        int itemCount = getItemCount();
        if( selectedIndex0 >= 0 ) {
            // A positive rotation moves down; from index 2 a rotation of +1 selects 3, clamped to
            // 0 and itemCount - 1.
            selectedIndex0 += direction;
            if( selectedIndex0 < 0 ) {
                selectedIndex0 = 0;
            } else if( selectedIndex0 >= itemCount ) {
                selectedIndex0 = itemCount-1;
            }
            setSelectedIndex(selectedIndex0);
        } else {
            // With no selection, an item equal to the displayed text is tried first; otherwise
            // scrolling up picks the first item and scrolling down picks the last.
            selectMatchingItem();
            if( selectedIndex < 0 && itemCount > 0 ) {
                setSelectedIndex( (direction < 0) ? 0 : itemCount-1 );
            }
        }
        // Consuming the event keeps enclosing scroll panes from also scrolling.
        e.consume();
    }
    
    @Override
    public void setEditable(boolean aFlag) {
        super.setEditable(aFlag);
        // The editor field has its own font, so it is copied whenever the combo becomes editable.
        if( aFlag ) getEditorField().setFont(getFont());
    	refreshLayout();
    }
    
    private void refreshLayout() {
    	// Only Metal relayouts at once; the layout runs now on the event thread, or is queued from
    	// any other thread.
    	if( Plaf.isMetalLF() ) {
        	invalidate();
        	if( isVisible() ) {
    			if( EventQueue.isDispatchThread() ) {
    				doLayout();
    			} else {
    				EventQueue.invokeLater(() -> doLayout());
    			}
    		}
    	}
    }
    
    // Simulate disabled on behavior, implement background/foreground elsewhere.
    // A locked combo keeps the Swing component enabled.
    // 
    @Override
    public void setEnabled(boolean aFlag) {
        disabled = !aFlag;
        // An unlocked combo also changes its real Swing state and relayouts; a locked one only
        // flips the flag.
        if( !enabledLocked ) {
        	super.setEnabled(aFlag);
            refreshLayout();
        }
    }

    /**
     * Editable combos show the field text; otherwise the selected item's text, falling back to
     * textValue when nothing is selected or the lookup throws.
     */
    String getDisplayText() {
        if( isEditable ) return( getEditorField().getText() );
        try {
            if (selectedIndex >=0 ) return( dataModel.getElementAt(selectedIndex).toString() );
        } catch( Exception e ) { }
        return( textValue );
    }

    /**
     * Applies state from the program side; raising updateDepth keeps selectItem and onTextChanged
     * from reporting back to the handler.
     */
    public void setTextIndex(String text,int selectedIndex,ComboString[] items) {
        updateDepth++;
        updatingText = true;
        textValue = text;
        // The model is rebuilt only when the items differ by deepEquals; the index is reset to -1
        // first so the same index is still applied to the new list.
        if( items != null && !Arrays.deepEquals(this.items,items) ) {
            this.items = items;
            this.selectedIndex = -1;
            ComboBoxModel oldModel = dataModel;
            // The model is swapped directly and announced with the "model" property event.
            dataModel = new ComboStringModel(items);
            firePropertyChange("model", oldModel, dataModel);
        }
        setSelectedIndex(selectedIndex);
        updatingText = false;
        // Set after updatingText is cleared, so the caller's text wins over the item text.
        getEditorField().setText(text);
        repaint();
        updateDepth--;
    }
    
    /**
     * Set while selectItem writes item text into the field, so the resulting document events do
     * not re-run the sync.
     */
    private boolean suppressTextSync;

    //  Called whenever a user edits the field inside a JComboBox.
    //
    private void onTextChanged() {
        if( suppressTextSync || updateDepth != 0 ) return;
        
    	updateDepth++;
    	
	    String newText = getDisplayText();
	    int newIndex = selectedIndex;
	    if( newIndex >= 0 && !newText.equals(getItemAt(newIndex).toString()) ) newIndex = -1;
	    if( newIndex < 0 ) {
	        int count = getItemCount();
	        for( int i = 0; i < count; i++ ) {
	            if( newText.equals(getItemAt(i).toString()) ) {
	                newIndex = i;
	                break;
	            }
	        }
	    }
	    // updateDepth returns to zero before selectItem, so a changed selection still notifies the
	    // handler.
	    updateDepth--;
	    if( newIndex != selectedIndex ) selectItem(newIndex,false);
	        
	    // The handler hears of free text only when no item equals it.
	    if( updateDepth == 0 && newIndex < 0 && handler != null  ) handler.onUserChange();
    }

    @Override
    public void removeAllItems() {
        // Items are replaced only through setTextIndex.
        throw( new InternalError("Not supported") );
    }
    
    @Override
    public void setSelectedItem(Object anObject) { 
        // Selection goes through setSelectedIndex().
    }

    /**
     * Left empty so the base class fires no item events from this path; changes reach the handler
     * from selectItem instead.
     */
    @Override
    protected void selectedItemChanged() { }
    
    @Override
    public void setSelectedIndex(int anIndex) {
        selectItem(anIndex,true);
    }

    // Update items in popup list, update combo-box text.
    private void selectItem(int anIndex,boolean updateText) {
        // Repeating the current index does nothing, which avoids duplicate handler notifications.
        if( selectedIndex == anIndex ) return;
        
        selectedIndex = anIndex;
        // Only editable combos put the item text into the field; -1 leaves the typed text in
        // place.
        if( updateText && anIndex >= 0 && isEditable  ) {
            suppressTextSync = true;
            getEditorField().setText(getItemAt(anIndex).toString());
            suppressTextSync = false;
        }
        repaint();
    	if( updateDepth == 0 && handler != null ) {
    		// The handler gets two notifications, 6 then 1, in that order.
    		handler.notifyUserEvent(6);
    		handler.notifyUserEvent(1);
    	}

        if( isPopupVisible() ) {
            MenuElement []sel = MenuSelectionManager.defaultManager().getSelectedPath(); 
            // The list is synced only when the single element on the menu path is the combo popup.
            if( sel != null && sel.length == 1 && sel[0] instanceof BasicComboPopup ) {
                JList list = ( (BasicComboPopup) sel[0] ).getList(); 
                int oldSelectedIndex = list.getSelectedIndex();
                if(  oldSelectedIndex != anIndex ) {
                    if( anIndex < 0 ) {
                        // An index of -1 clears the list's highlighted row.
                        list.removeSelectionInterval(oldSelectedIndex,oldSelectedIndex);
                    } else {
                        list.setSelectedIndex(anIndex);
                    }
                }
                if( anIndex >= 0 ) {
                    Rectangle rect = list.getCellBounds(anIndex,anIndex);
                    // getCellBounds can return null, so scrolling is skipped then.
                    if( rect != null ) list.scrollRectToVisible(rect);
                }
            }
        }
    }

    private void deselect() {
        // Passing false keeps the typed text when the selection is dropped.
        if( selectedIndex >= 0 ) selectItem(-1,false);
    }

    @Override
    public Object getSelectedItem() {
        // Returns null for -1 or for an index past the current item count.
        return( selectedIndex >= 0 && selectedIndex < getItemCount() ? getItemAt(selectedIndex) : null );
    }

    @Override
    public int getSelectedIndex() {
        return(selectedIndex); 
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        boolean isWinLF = Plaf.isWindowsLF();
        // Editable combos let the field draw the text; only the Windows look and feel with the
        // Java 9 flag continues to the custom drawing.
        if( isEditable ) {
            if( editorMargin != null ) getEditorField().setMargin(editorMargin);
            if( !isWinLF || !Plaf.isJava_9 ) return;
        }
        
        if( isWinLF && Plaf.isWin11 ) {
            g.setColor(ColorMapper.createColor(24));
            g.drawRect(0,0,getWidth()-1,getHeight()-1);
        }
        
        boolean prony = Plaf.setTextAntiAlias(g,true);
        String label = getDisplayText();
        FontMetrics fm = g.getFontMetrics();
        int swidth = fm.stringWidth(label);
        Rectangle rbounds = getComponent(0).getBounds();
        // The left margin is made equal to the first child's top offset. Example: width 120, first
        // child width 20, y 2 gives x 2 and width 120 - 20 - 4 = 96.
        rbounds.x = rbounds.y;
        rbounds.width = getWidth() - rbounds.width - 2 * rbounds.x;

        rbounds.x += editorInsets.left;
        rbounds.width-= editorInsets.left + editorInsets.right;
        rbounds.y += editorInsets.top; 
        rbounds.height -=  editorInsets.top + editorInsets.bottom;
                
        // The handler receives the full label when it is wider than the text area, and null when
        // it fits.
        if( handler != null ) handler.updateBoundText( swidth > rbounds.width ? label : null);

        int inset = 2;
        
        if( Plaf.isNimbusLF() ) {
            rbounds.x++; rbounds.y++; rbounds.width--; rbounds.height-=2; // Move the rectangle one pixel inside the border.
            inset = 1;
        }
        
        // Draws a light gray left, top and bottom edge around the text area of a disabled editable
        // combo on Windows under Java 9.
        if( isWinLF && Plaf.isJava_9 && isEditable && !isEnabled() ) {
            g.setColor(Color.LIGHT_GRAY);
            g.drawLine(rbounds.x - 1,rbounds.y-1, rbounds.x+rbounds.width, rbounds.y-1);
            g.drawLine(rbounds.x - 1,rbounds.y, rbounds.x-1, rbounds.y+rbounds.height);
            g.drawLine(rbounds.x - 1,rbounds.y+rbounds.height, rbounds.x+rbounds.width, rbounds.y+rbounds.height);
        }

        // Highlight focus or background selection.
        g.clipRect(rbounds.x,rbounds.y, rbounds.width, rbounds.height);
        g.setFont(getFont());

        g.setColor(super.getBackground());
        g.fillRect(rbounds.x,rbounds.y, rbounds.width, rbounds.height);

        g.setColor(foreground); // Foreground.
        // A focused combo with a closed popup gets a selection-colored bar, inset from the top and
        // bottom, with selection-colored text.
        if( hasFocus() && !isPopupVisible() ) {
            g.setColor(selectedBackground);
            g.fillRect(rbounds.x, rbounds.y + inset, rbounds.width, rbounds.height-2*inset);
            g.setColor(selectedForeground);
        }
        
        // Show text at ComboBox.
        FontManager fm_ = FontManager.getInstance();
        // Baseline centering: height 24, font height 16 and ascent 12 give a baseline at (24 - 16)
        // / 2 + 12 = 16.
        Plaf.drawString(g,label,rbounds.x,(getHeight()-fm_.getFontHeight(fm))/2 + fm_.getFontAscent(fm));
        // Restores the anti-alias state saved when drawing began.
        Plaf.setTextAntiAlias(g,prony);
    }

    /**
     * Extra field margin used only for Java 9 with the Windows XP look and feel; null otherwise.
     */
    private Insets editorMargin;
    /**
     * Shrinks the area paint draws text in; the values depend on the look and feel chosen in
     * updateUI.
     */
    private Insets editorInsets;

    
    @Override
    public void updateUI() {
        // Handler listeners are detached around the rebuild and attached again at the end.
        if( handler != null ) handler.detachListeners();
        boolean needFix = Plaf.isJava_9 && Plaf.isWindowsXPLF();
        editorMargin = needFix ? new Insets(1,1,1,0) : null;
        editorInsets = new Insets(0,0,0,0);
        
        // An editable combo is made plain for the base rebuild, then receives a fresh ComboEditor,
        // becomes editable again and gets its saved text back.
        if( isEditable ) { // Reset combo in editable mode. Swaps editor.
            String text = getEditorField().getText();
            setEditable(false);
            super.updateUI();
            setEditor(new ComboEditor());

            JTextField editorField = getEditorField();
            setEditable(true);
            if( editorMargin != null ) editorField.setMargin(editorMargin);
            editorField.setText(text);
        } else { // Default ComboBox.
	        super.updateUI();
        }
        
        if( Plaf.isNimbusLF() ) {
        	listForeground     = Color.BLACK;
            listBackground     = Color.WHITE;
            selectedForeground = UIManager.getColor("ComboBox:\"ComboBox.renderer\"[Selected].textForeground");
            selectedBackground = UIManager.getColor("ComboBox:\"ComboBox.renderer\"[Selected].background");
            editorInsets = new Insets(3,3,3,0);
        } else {
        	listForeground = UIManager.getColor("Table.foreground");
            listBackground = UIManager.getColor("Table.background");
            selectedForeground = UIManager.getColor("ComboBox.selectionForeground");
            selectedBackground = UIManager.getColor("ComboBox.selectionBackground");
            if( (editorMargin != null || Plaf.isMetalLF()) ) editorInsets = new Insets(1,1,1,0);
        }
        if( handler != null ) handler.attachListeners();
    }

    // Editor that supplies the combo's own entry field.
    private class ComboEditor extends BasicComboBoxEditor {
        @Override
        protected JTextField createEditorComponent() {
            // The field has no label and 0 as its character limit.
            return( new ComboEntryField(handler,null,0) );
        }
    }
    
    /**
     * Doubles as a Runnable so autocomplete can run after a key press has changed the document.
     */
    private class ComboEntryField extends PJEntryField implements Runnable {
        /**
         * Field text when the last key was pressed; run does nothing if the text has not changed
         * since.
         */
        private String lastText;
        /**
         * True when the last key was Delete; run then needs an exact, case-insensitive match
         * instead of completing a prefix.
         */
        private boolean deleting;
        
        private ComboEntryField(PControl handler, String label, int maxChars) {
                                  super(handler, label, maxChars);
            getDocument().addDocumentListener(documentListener);
            if( Plaf.isWindowsLF() ) setBorder( BorderFactory.createEmptyBorder() );
        }

        @Override
        public void addNotify() {
            super.addNotify();
            // Removing before adding keeps the listener registered exactly once, and restores it
            // after removeNotify.
            getDocument().removeDocumentListener(documentListener);
            getDocument().addDocumentListener(documentListener);
        }

        @Override
        public void removeNotify() {
            getDocument().removeDocumentListener(documentListener);
            super.removeNotify();
        }
        
        @Override
        public void paste() {
            // Paste is blocked while disabled, and cut becomes copy so the text is not removed.
            if( !disabled ) super.paste();
        }
        
        @Override
        public void cut() {
            if( disabled ) super.copy(); else super.cut();
        }
        
        @Override
        public void processFocusEvent(FocusEvent e) {
        	super.processFocusEvent(e);
        	switch( e.getID() ) {
            case FocusEvent.FOCUS_LOST: 
                // A permanent focus loss scrolls the field back to the start of its text, and any
                // focus loss closes the popup.
                if( !e.isTemporary() ) setCaretPosition(0);
                PJComboBox.this.hidePopup();
                break;
            case FocusEvent.FOCUS_GAINED:
                MenuElement []sel = MenuSelectionManager.defaultManager().getSelectedPath();
                if( sel != null && sel.length > 0 ) {
                    // An open PJPopupMenu path is cleared when a combo field takes focus.
                    if( (sel[0] instanceof PJPopupMenu ) != false ) {
                        PFocusManager.clearSelectedMenuPath();    // Cancel menu when focus is at a combo.
                    }
                }
                resetCaret(false); // Show the beginning of the text and select it.
                break;
        	}
        }

        // Puts the caret at the start and selects the text up to the end.
        private void resetCaret(boolean onlyWhenFocused) {
            // The caret goes to 0 and the text is selected to its end, but only with focus when
            // onlyWhenFocused is true.
            setCaretPosition(0);
            if( !onlyWhenFocused || hasFocus() ) moveCaretPosition(getDocument().getLength());
        }
        
        @Override
        public void setText(String t) {
            // Skipping equal text avoids document events and caret resets; during setTextIndex
            // item text is ignored entirely.
            if( updatingText || t.equals(getText()) ) return;
            setCaretPosition(0);
            super.setText(t);
            resetCaret(true);
        }

        // Selects the first matching entry in the JComboBox model. Called by a delayed invokeLater call to this
        // making sure the editor document has updated.
        //
        @Override
        public void run() {
            String pattern = getText();
            // An unchanged text means the key did not edit the field, so no completion runs.
            if( pattern.equals(lastText) ) return;
            
            // Select the first matching item.
            //
            if( !pattern.isEmpty() ) {
                String pUpper = pattern.toUpperCase();
                String pLower = pattern.toLowerCase();
                int size = PJComboBox.this.getItemCount();
                if( deleting ) {
                    for( int i = 0; i < size; i++ ) {
                        if( PJComboBox.this.getItemAt(i).toString().equalsIgnoreCase(pattern) ) {
                            PJComboBox.this.setSelectedIndex(i);
                            return;
                        }
                    }
                } else {
                    for( int i = 0; i < size; i++ ) {
                        String item = PJComboBox.this.getItemAt(i).toString();
                        if( item.startsWith(pattern)
                        ||  item.toUpperCase().startsWith(pUpper)
                        ||  item.toLowerCase().startsWith(pLower) ) {  
                            // Example: item "Stockholm" with "sto" typed and caret 3: the item is
                            // selected, the text becomes "Stockholm", and "ckholm" is highlighted,
                            // so the next key replaces it.
                            int pos = getCaretPosition();
                            PJComboBox.this.setSelectedIndex(i);
                            setText(item);
                            setCaretPosition( item.length() );  // Shows the end of the text at the field.
                            moveCaretPosition(pos);             // Highlight the completed part.
                            return;
                        }
                    }
                }
            }
            // Empty text or no match clears the selection but keeps the text.
            PJComboBox.this.deselect();    		// No matching.
        }

        @Override
        public void processKeyEvent(KeyEvent e) {
            if( isEditable && !disabled && e.getID() == KeyEvent.KEY_PRESSED ) {
                char keyChar = e.getKeyChar();
                // Backspace over a highlighted completed tail removes the tail plus one character.
                // With "Stockholm" and "ckholm" highlighted, "St" is kept and completed again from
                // the first item starting with it.
                if( keyChar == '\b' ) { // Modify editor box
                    String str = getText();
                    int pLeft  = getSelectionStart();
                    int pRight = getSelectionEnd();
                    if( pLeft > 0 && pRight > pLeft && pRight == str.length() ) {
                        String prefix = str.substring(0, --pLeft); // Removes selected character.
                        // If no item matches, the shortened prefix stays as typed; if it became
                        // empty, the field is cleared.
                        if( pLeft > 0 ) { // Find match.
                            String upper = prefix.toUpperCase();
                            String lower = prefix.toLowerCase();
                            int size = PJComboBox.this.getItemCount();
                            for( int i = 0; i < size; i++ ) {
                                String item = PJComboBox.this.getItemAt(i).toString();
                                if( item.startsWith(prefix) 
                                ||  item.toUpperCase().startsWith(upper)
                                ||  item.toLowerCase().startsWith(lower) ) {
                                    PJComboBox.this.setSelectedIndex(i);
                                    prefix = item;
                                    break;
                                }
                            }
                        }
                        setText( prefix );
                        setCaretPosition( prefix.length() );// Shows end of text.
                        moveCaretPosition( pLeft );
                        // Consumed so the default backspace does not delete a second time.
                        e.consume();
                        return;
                    }
                }
                
                int c = e.getKeyCode();
                if( PJComboBox.this.handler != null && PJComboBox.this.handler.isAutoComplete() ) {
                    deleting = c == KeyEvent.VK_DELETE;
                    
                    // Skip completion when navigating down, up, page down or page up.
                    if( c != KeyEvent.VK_DOWN && c != KeyEvent.VK_UP && c != KeyEvent.VK_PAGE_DOWN && c != KeyEvent.VK_PAGE_UP ) {
                        lastText = getText(); 
                        // Queued so run sees the document after the default key handling below has
                        // applied the key.
                        EventQueue.invokeLater(this);
                    }
                }
                // Up and Down first select an item equal to the typed text, so navigation starts
                // from that item.
                if( c == KeyEvent.VK_DOWN || c == KeyEvent.VK_UP ) selectMatchingItem();
            }
            super.processKeyEvent(e);
        }
    };

    // Select the first item that equals the displayed text, ignoring case, if no item is selected.
    //
    private void selectMatchingItem() {
        int oldIndex = selectedIndex;
        if( oldIndex < 0 ) {
            String newText = getDisplayText();
            if( newText != null && !newText.isEmpty() ) {
                String newTUpper = newText.toUpperCase();
                String newTLower = newText.toLowerCase();
                int count = getItemCount();
                for( int i = 0; i < count; i++ ) {
                    Object o = getItemAt(i);
                    // Null items are skipped in the comparison.
                    if( o != null  ) {
                        String itemText = o.toString();
                        if( itemText.equals(newText) 
                        ||  itemText.toLowerCase().equals(newTLower)
                        ||  itemText.toUpperCase().equals(newTUpper) ) {
                            setSelectedIndex(i); // Selects item.
                            return;
                        }
                    }
                }
            }
        }
    }

    // Fixed model over the items; the selection is kept by the combo itself.
    private static class ComboStringModel implements ComboBoxModel {
        private final ComboString[] items;
        
        private ComboStringModel(ComboString[] items) {
            this.items = items;
        }
        
        @Override
        public int getSize() {
            return( items.length );
        }

        @Override
        public Object getElementAt(int ix) {
            // Out-of-range indices give null; the listener methods do nothing because setTextIndex
            // builds a new model instead of changing this one.
            return( ix >= 0 && ix < items.length ? items[ix] : null );
        }
        
        @Override
        public Object getSelectedItem() {
            return( null );
        }

        @Override
        public void addListDataListener(ListDataListener l) { }

        @Override
        public void removeListDataListener(ListDataListener l) { }

        @Override
        public void setSelectedItem(Object anItem) { }
    }
    
    private class ComboRenderer extends JLabel implements ListCellRenderer {
        private ComboRenderer() {
            setOpaque(true);
        }

        @Override
        public Component getListCellRendererComponent(JList list,Object value,int index, boolean isSelected,boolean cellHasFocus ) {
        	// Index -1, the combo's own cell, keeps the renderer's previous text; list rows use
        	// the item text.
        	String label = index < 0 ? getText() : value instanceof ComboString ? value.toString() : PJComboBox.this.getItemAt(index).toString();
        	// An empty label becomes a single space, so the row still gets a line's height.
        	setText(label.isEmpty() ? " " : label); 
            setBackground(isSelected ? selectedBackground : listBackground);
            setForeground(isSelected ? selectedForeground : listForeground);
            setFont(PJComboBox.this.getFont());
            return(this);
        }
    }
}
