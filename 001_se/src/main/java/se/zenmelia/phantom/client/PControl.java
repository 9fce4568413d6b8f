package se.zenmelia.phantom.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.lang.reflect.Method;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.RepaintManager;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import se.zenmelia.phantom.common.ZendaTecConstants;
import se.zenmelia.phantom.common.Transaction;

/**
 * Base class for client-side controls of a panel.
 * It can listen for changes to a bound text component.
 */
public class PControl implements ContainerListener, MouseListener, 
		MouseMotionListener, DocumentListener, UserEventListener,
		ZendaTecConstants {
	/**
	 * Type codes occupy the low bits of typeFlags; bits 0x20, 0x40 and 0x80 are flags and are
	 * masked off by getType().
	 */
	public static final int TYPE_UNKNOWN=0, TYPE_TEXT=1, TYPE_INOUT=2, 
		TYPE_LIST=3, TYPE_BUTTON=4, TYPE_CHECK=5, TYPE_RADIO=6, TYPE_OUT=7,
		TYPE_GROUP=8, TYPE_RECT=9, TYPE_FRAME=10, TYPE_GRAPH=11, TYPE_USER=12, 
		TYPE_MLE=13, TYPE_COMBO=14, TYPE_SPIN=15, TYPE_SUB=16, TYPE_NOTE=17,
		TYPE_TREE=18;
	public Bounds bounds=new Bounds();
	protected PPanel panel;
	private Container container;
	private Component component;
	private int index;
	private int typeFlags, fontIndex, foregroundIndex, backgroundIndex;
	private int menuIndex;
	private PopupMenuController popupMenu;
	private Color standardForeground, standardBackground;
	private int internalFlags;
	private boolean userChanged;
	boolean suppressUserChange;
	private boolean userChangeLightEvent;
	private String tooltip;
	String controlID;
	private TooltipUpdater textBinding;
	int attributes;
	int extFlags;
	boolean markingAllowed=true; 
		// true: something can be marked, false: not (yet)
	
	void create(final PPanel panel, final int typeFlags, 
			final Container container, final Transaction t, final int index) {
		// Bit 0x20 means a tooltip string comes first; 0x40 is the enabled state and 0x80 the
		// visible state, both applied in initComponent.
		this.typeFlags=typeFlags;
		if ((typeFlags & 32)!=0)	// extra tooltip on create
			tooltip=t.readString();
		// The fields must be read in exactly this order and width, because the transaction is a
		// sequential stream; changing one read shifts every later field.
		foregroundIndex=t.readByte();
		backgroundIndex=t.readByte();
		fontIndex=t.readUShort();
		attributes=t.readByte();
		bounds.x=t.readShort();
		bounds.y=t.readShort();
		bounds.cx=t.readShort();
		bounds.cy=t.readShort();
		// A negative menuIndex means the control has no context menu; showPopupIfAny relies on
		// this.
		menuIndex=t.readShort();
		internalFlags=t.readByte();
		this.panel=panel;
		// Given container with attribute bit 1, otherwise the panel's container
		this.container=isAttribute1()? container: panel.getContainer();
		this.index=index;
	}
	
	/* To be overridden by derived classes. */
	int getKind() {
		return 0;
	}
	
	/**
	 * Under Nimbus the control grows by 2 pixels on each side, so an 80x20 control at (10,10)
	 * becomes 84x24 at (8,8). This applies to the unscaled bounds, so it must run before
	 * initComponent scales them.
	 */
	void adjustForNimbus() {
		if (Plaf.isNimbusLF()) {
			bounds.x-=2;
			bounds.y-=2;
			bounds.cy+=4;
			bounds.cx+=4;
		}
	}
	
	void clearTextBinding() {
		if (textBinding!=null) {
			textBinding.dispose();
			textBinding=null;
		}
	}
	
	void bindTextField(final JTextField textField) {
		bindTextField(textField, null);
	}
	
	/**
	 * Only one binding is kept; the previous one is disposed before a new one replaces it.
	 */
	void bindTextField(final JTextField textField, final PJComboBox controlRef) {
		if (textBinding!=null)
			textBinding.dispose();
		textBinding=new TooltipUpdater(this, textField, controlRef);
	}
	
	void updateBoundText(final String tipText) {
		if (textBinding!=null)
			textBinding.setTooltip(tipText);
	}
	
	public String getControlID() {	// user identity
		return controlID;
	}
	
	/**
	 * Adds the component to the panel.
	 */
	void initComponent(final Component component) {
		// Records the component's look-and-feel colors before any indexed color overrides them, so
		// updateFromTransaction can restore them when an index drops back to 0.
		setStandardColors(component.getForeground(), component.getBackground());
		if ((typeFlags & 0x40)==0)
			component.setEnabled(false);
		if ((typeFlags & 0x80)==0)
			component.setVisible(false);
		if (tooltip!=null && !tooltip.isEmpty() && 
				getSessionManager().areTooltipsDisplayed()) {
			if (textBinding!=null)
				textBinding.refresh();
			else
				((JComponent) component).setToolTipText(tooltip);
		}
		final FontManager fontMgr=FontManager.getInstance();
		// Font index 0 means inherit the container's font. A null result from either source falls
		// back to the manager's default.
		final Font font=(fontIndex==0)? container.getFont(): 
			fontMgr.getFont(fontIndex);
		component.setFont(font!=null? font: fontMgr.DEFAULT);
		// Color index 0 keeps the component's own color; only positive indices map to a palette
		// color.
		if (foregroundIndex>0)
			component.setForeground(ColorMapper.createColor(foregroundIndex));
		if (backgroundIndex>0)
			component.setBackground(ColorMapper.createColor(backgroundIndex));

		// Scale to size in current resolution:
		bounds.x=panel.scaleX(bounds.x);
		bounds.y=panel.scaleY(bounds.y);
		bounds.cx=panel.scaleX(bounds.cx);
		bounds.cy=panel.scaleY(bounds.cy);
		this.component=component;
		// Index 0 puts the component at the top of the container's z-order.
		container.add(component, 0);
		// Mouse listeners are attached only when something will consume the events: a context
		// menu, mouse tracking, a notebook page or edit mode.
		if (menuIndex>=0 || panel.getRuntime().isMouseTracking() || panel.isNoteBookPage() ||
				getPhantomApplet().editMode>0) {
			if (menuIndex>=0)
				popupMenu=panel.getPopupMenu(menuIndex);
			addListenersRecursive(this.component);
		}
		if (getPhantomApplet().isDragDropEnabled())
			enableDragRecursive(component);
	}
	
	/**
	 * setDragEnabled is looked up by reflection because it exists only on some Swing components;
	 * components without it throw, the exception is ignored, and the walk continues into the
	 * children.
	 */
	private void enableDragRecursive(Component component) {
		try {
			final Method method=component.getClass().getMethod("setDragEnabled",
					new Class<?>[] {boolean.class});
			method.invoke(component, new Object[] {true});
		}
		catch (Exception e) 
			{ }
		if (component instanceof Container)
			for (Component c: ((Container) component).getComponents())
				enableDragRecursive(c);
	}
	
	/**
	 * Registers this control on the whole subtree and as a container listener, so children added
	 * later also get listeners through componentAdded.
	 */
	private void addListenersRecursive(Component component) {
		if (isLayoutExcluded(component))
			return;
		boolean listen=!Plaf.isMac;
		if (!listen) {
			// On the Mac, Apple's tab container gets no mouse listeners
			final String className=component.getClass().getName();
			listen=!(className.endsWith("$TabContainer") && 
				className.startsWith("com.apple."));
		}
		if (listen) {
			component.addMouseListener(this);
			component.addMouseMotionListener(this);
		}
		// A PJUserWindow subtree is not descended into, and it gets no container listener.
		if (component instanceof Container && 
				!(component instanceof PJUserWindow)) {
			final Container container=(Container) component;
			container.addContainerListener(this);
			for (Component child: container.getComponents())
				addListenersRecursive(child);
		}
	}

	/**
	 * Determines whether no listeners are to be added to a subcomponent.
	 * @param component the component to check
	 * @return true iff the component is to be skipped; derived classes
	 *   may return true.
	 */
	boolean isLayoutExcluded(final Component component) {
		return false;
	}
	
	/**
	 * The mouse, motion and container listeners added in addListenersRecursive are removed here.
	 */
	private void removeListenersRecursive(Component component) {
		component.removeMouseListener(this);
		component.removeMouseMotionListener(this);
		if (component instanceof Container) {
			final Container container=(Container) component;
			container.removeContainerListener(this);
			for (Component child: container.getComponents())
				removeListenersRecursive(child);
		}
	}

	@Override
	public void componentAdded(ContainerEvent e) {
		addListenersRecursive(e.getChild());
	}
	
	@Override
	public void componentRemoved(ContainerEvent e) {
		removeListenersRecursive(e.getChild());
	}
	
	void update2(final Transaction t) {
		updateFromTransaction(t);
	}
	
	/* To be overridden by derived classes. */
	void setTextValue(final String text) {
	}
	
	/**
	 * Updates flags and (if modified) text for a control.
	 */
	void updateFromTransaction(final Transaction t) {
		// Bits used in extFlags: 0x20 means a tooltip follows, 0x01 means text follows, 0x40 is
		// enabled and 0x80 is visible. The read order below has to match the sender.
		extFlags=t.readByte();
		if ((extFlags & 32)!=0) {		// extra tooltip
			tooltip=t.readString();
			// An empty tooltip string clears the tooltip.
			if (tooltip.isEmpty())
				tooltip=null;
			if (getSessionManager().areTooltipsDisplayed()) {
				if (textBinding!=null)
					textBinding.refresh();
				else
					((JComponent) component).setToolTipText(tooltip);
			}
		}
		final int fgi=t.readByte();
		final int bgi=t.readByte();
		final int fontIndex=t.readUShort();
		if ((extFlags & 1)!=0) {	// extra text
			// While the text is set, document events must not count as user edits. The previous
			// value is restored rather than cleared, so nested calls keep working.
			final boolean previousSuppress=suppressUserChange;
			suppressUserChange=true;	// Do not interpret as user action
			setTextValue(t.readString());
			suppressUserChange=previousSuppress;
		}
		boolean changed=false;		// repainted flag
		final boolean oldState;
		// For PJComboBox the enabled state is compared with isUserEnabled instead of the Swing
		// enabled flag.
		if (component instanceof PJComboBox)
			oldState=((PJComboBox) component).isUserEnabled();
		else
			oldState=component.isEnabled();
		// The flag in typeFlags and the component are toggled together, so that isEnabled() agrees
		// with what is shown.
		if (oldState!=((extFlags & 0x40)!=0)) {
			setEnabled(!oldState);
			component.setEnabled(!oldState);
			changed=true;
		}
		final boolean newVisibility=(extFlags & 0x80)!=0;
		if (component.isVisible()!=newVisibility) {
			component.setVisible(newVisibility);
			changed=true;
		}
		if (fontIndex!=this.fontIndex) {
			this.fontIndex=fontIndex;
			component.setFont(fontIndex==0? container.getFont(): 
				FontManager.getInstance().getFont(fontIndex));
			changed=true;
		}
		if (fgi!=foregroundIndex) {
			foregroundIndex=fgi;
			if (fgi>0)
				component.setForeground(ColorMapper.createColor(fgi));
			else
				component.setForeground(getStandardForeground());
			changed=true;
		}
		if (bgi!=backgroundIndex) {
			backgroundIndex=bgi;
			if (bgi>0)
				component.setBackground(ColorMapper.createColor(bgi));
			else
				component.setBackground(getStandardBackground());
			changed=true;
		}
		// Marks the component dirty in one call, covering every change above, instead of
		// repainting after each change.
		if (changed) {
			final RepaintManager repMgr=RepaintManager.
				currentManager((JComponent) component.getParent());
			final Rectangle rect=component.getBounds();
			repMgr.addDirtyRegion((JComponent) component, rect.x, rect.y, 
				rect.width, rect.height);
		}
	}
	
	/* To be overridden by derived classes. */
	void onActivate() {
	}

	/* To be overridden by derived classes. */
	void onSelect(final int itemId) {
	}
	
	/**
	 * Performs edit action on a JTextComponent.
	 * @param action an edit action. 0: copy, 1: cut, 2: paste, 3: delete.
	 * @param comp the text component, ordinarily a JTextField.
	 */
	void performEditAction(final int action, final JTextComponent comp) {
		// Action codes: 0 copies the whole text, 1 cuts all of it, 2 pastes, 3 empties the field.
		// Any other value does nothing.
		switch (action) {
		case 0:
			Plaf.setClipboard(comp.getText());
			break;
		case 1:
			comp.selectAll();
			comp.cut();
			break;
		case 2:
			comp.paste();
			break;
		case 3:
			comp.setText("");
			comp.selectAll();
			break;
		}
	}
	
	/**
	 * Returns the applet instance for this control.
	 * @return the applet instance 
	 */
	public Phantom getPhantomApplet() {
		return panel.getPhantomApplet();
	}
	
	/**
	 * Gets the session manager instance for this control.
	 * @return the session manager that manages the current session 
	 */
	public SessionManager getSessionManager() {
		return panel.getSessionManager();
	}
	
	/**
	 * Gets the panel.
	 * @return the panel 
	 */
	public PPanel getPPanel() {
		return panel;
	}
	
	/**
	 * Retrieves the control component.
	 * Retrieves a VCD control (UI object).
	 * @return the component associated with the Phantom control
	 */
	public Component getComponent() {
		return component;
	}
	
	/**
	 * Gets the container.
	 * The container is ordinarily the panel's container.
	 * @return the container 
	 */
	public Container getContainer() {
		return container;
	}
	
	/**
	 * Gets the font.
	 * @return the font 
	 */
	public int getFont() {
		return fontIndex;
	}
	
	/**
	 * Gets the foreground index.
	 * @return the foreground index 
	 */
	public int getForegroundIndex() {
		return foregroundIndex;
	}
	
	/**
	 * Gets the background index.
	 * @return the background index 
	 */
	public int getBackgroundIndex() {
		return backgroundIndex;
	}
	
	/**
	 * Gets the control type.
	 * @return the type (TYPE_TEXT, etc.) 
	 */
	public int getType() {
		// 0xe0 strips the create, enabled and visible flag bits, leaving the type code.
		return typeFlags & ~0xe0;
	}

	boolean isAttribute1() {
		return (attributes & 1)!=0;
	}
	
	/**
	 * Gets the enabled flag.
	 * @return true if the control is enabled. 
	 */
	public boolean isEnabled() {
		return (typeFlags & 0x40)!=0;
	}
	
	/**
	 * Sets control enabling flag.
	 */
	public void setEnabled(final boolean enabled) {
		// Changes only the flag; the component's own enabled state is not touched here.
		typeFlags&=~0x40;
		if (enabled)
			typeFlags|=0x40;
	}
	
	/**
	 * Gets the index.
	 * @return the index 
	 */
	public int getIndex() {
		return index;
	}
	
	boolean isAttribute2() {
		return (attributes & 2)!=0;
	}

	boolean isAttribute3() {
		return (attributes & 4)!=0;
	}

	boolean isAttribute4() {
		return (attributes & 8)!=0;
	}

	boolean isAttribute5() {
		return (attributes & 16)!=0;
	}

	boolean isAttribute6() {
		return (attributes & 32)!=0;
	}

	boolean isAttribute7() {
		return (attributes & 64)!=0;
	}

	boolean isAttribute8() {
		return (attributes & 128)!=0;
	}
	
	/**
	 * Clears the tab attribute flag.
	 */
	public void setTabHandled() {
		// Bit 128 is the attribute that isAttribute8 reports.
		attributes&=~128;
	}
	
	/* To be overridden by derived classes. */
	void onEvent(final Transaction t, final AEvent aEvent) {
	}
	
	/* To be overridden by derived classes. */
	void onLoad() {
	}

	/* To be overridden by derived classes. */
	boolean handleEvent(final PanelFieldListener menu) {
		return false;
	}
	
	/* To be overridden by derived classes. */
	boolean handleKeyFlag(final int flag) {
		return false;
	}
	
	/* To be overridden by derived classes. */
	boolean handleKeyState(final int state) {
		return false;
	}
	
	/**
	 * Opens the context menu (if any) for a context menu key event and
	 * consumes the event if the menu was shown.
	 */
	final void handleKeyEvent(final KeyEvent event) {
		if (Phantom.isContextMenuEvent(event))
			if (showPopupIfAny())
				event.consume();
	}
	
	/**
	 * Shows the context menu if <b>menuIndex</b> is nonnegative.
	 * @return true iff menu was shown
	 */
	boolean showPopupIfAny() {
		// The menu opens at the center of the component, because a key event carries no position.
		if (menuIndex<0)	// no menu for this control
			return false;
		else {
			final Dimension s=component.getSize();
			showPopupMenu(popupMenu, component, s.width/2, s.height/2, 
				index, -1);
			return true;
		}
	}
	
	/* To be overridden by derived classes. */
	PControl findChild(final MnemonicKey mnemonic) {
		return null;
	}
	
	/* To be overridden by derived classes. */
	boolean applyState(final boolean controlState) {
		return false;
	}
	
	public PopupMenuController getPopupMenu() {
		return popupMenu;
	}
	
	/* Listeners */
	
	@Override
	public void mouseClicked(final MouseEvent e) {
		// not used
	}
	
	@Override
	public void mousePressed(final MouseEvent e) {
		// A context-menu press shows this control's menu if it has one; otherwise the press is
		// reported to the panel as a click. The 0x1c mask tests the three button bits, so only a
		// press with the left button alone (16) is forwarded.
		if (!e.isConsumed())
			if (Plaf.isContextMenu(e))
				if (popupMenu==null)
					panel.handleMouseEvent(MouseEvent.MOUSE_CLICKED, e);
				else {
					e.consume();
					showPopupMenu(popupMenu, e.getComponent(), e.getX(), e.getY(), 
						index, -1);
				}
			else if ((e.getModifiers() & 0x1c)==16)	// left button only
				panel.handleMouseEvent(e.getID(), e);
	}
	
	@Override
	public void mouseDragged(final MouseEvent e) {
		panel.handleMouseEvent(e.getID(), e);
	}
	
	@Override
	public void mouseMoved(final MouseEvent e) {
		panel.handleMouseEvent(e.getID(), e);
	}
	
	@Override
	public void mouseReleased(final MouseEvent e) {
		panel.handleMouseEvent(e.getID(), e);
	}
	
	/**
	 * Shows the context menu at the given position.
	 */
	protected void showPopupMenu(final PopupMenuController menu, 
			final Component comp, final int x, final int y, 
			final int virtualEventId, final int selectedItem) {
		menu.showPopupAt(comp, x, y, virtualEventId, selectedItem);
	}
	
	@Override
	public void mouseEntered(final MouseEvent e) {
		// not used
	}
	
	@Override
	public void mouseExited(final MouseEvent e) {
		// not used
	}
	
	/**
	 * Stores the current foreground and background colors as standard 
	 * colors.
	 */
	void setStandardColors(final Color fg, final Color bg) {
		standardForeground=fg;
		standardBackground=bg;
	}
	
	public Color getStandardForeground() {
		return standardForeground;
	}
	
	public Color getStandardBackground() {
		return standardBackground;
	}
	
	boolean hasInternalFlag(final int flag) {
		// True if any bit of flag is set in internalFlags.
		if ((internalFlags & flag)!=0)
			return true;
		return false;
	}
	
	/**
	 * Retrieves user change status.
	 * @return true iff user changed
	 */
	public boolean isUserChanged() {
		return userChanged;
	}
	
	/**
	 * @param state the new state value to set
	 */
	public void setUserChanged(boolean state) {
		this.userChanged=state;
	}
	
	public void setUserChangeLightEvent(final boolean enable) {
		userChangeLightEvent=enable;
	}
	
	/* Implementation of DocumentListener: */

	@Override
	public void changedUpdate(final DocumentEvent e) {
		onUserChange();
	}
	
	@Override
	public void insertUpdate(final DocumentEvent e) {
		onUserChange();
	}

	@Override
	public void removeUpdate(final DocumentEvent e) {
		onUserChange();
	}

	/**
	 * Issues a light user change event or records the user change.
	 */
	void onUserChange() {
		// Precedence: a suppressed change is dropped, a light-event control sends an event at
		// once, and any other control only records the change.
		if (suppressUserChange);
		else if (userChangeLightEvent)
			AEvent.sendControlEvent(this, 1, 1);
		else
			userChanged=true;
	}

	/* Implementation of UserEventListener */
	
	@Override
	public void notifyUserEvent(final int messageId) {
		if (messageId==1)
			setUserChanged(true);
	}

	/**
	 * Forwarding happens only when internal flag 0x40 is set. The pending key is stored on the
	 * panel before the event is issued, so it is available when the reply arrives. Returns false
	 * if no event could be created.
	 */
	boolean forwardKeyEvent(final KeyEvent event, final PControl receiver) {
		if (!hasInternalFlag(0x40))
			return false;
		panel.setPendingKey(event, receiver);
		final Transaction transaction=new Transaction();
		transaction.appendByte(2);
		final AEvent key=AEvent.createControlEvent(this, 64, 8);
		if (key!=null) {
			key.transaction=transaction;
			key.doLock=true;
			key.issueEvent();
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Reports whether a key is consumed by the control.
	 * The default is false.
	 * @param event the relevant event
	 * @return true iff the event is not to be forwarded
	 */
	boolean isKeyConsumed(final KeyEvent event) {
		return false;
	}
	
	void scrollIntoView() {
		// Expects the layout container, then a viewport, then a JScrollPane; any other nesting
		// returns without scrolling.
		final Component parent=container.getParent();
		if (parent==null)
			return;
		final Container scrollPane=parent.getParent();
		if (scrollPane==null || !(scrollPane instanceof JScrollPane))
			return;
		final JScrollPane pane=(JScrollPane) scrollPane;
		final JViewport viewPort=pane.getViewport();
		final Rectangle p=component.getBounds();
		final Rectangle v=viewPort.getViewRect();
		int x=v.x, y=v.y;	// new position
		if (pane.getHorizontalScrollBarPolicy()!=
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER)
			if (p.x+p.width>v.x+v.width) {
				// Scrolls so that the control's far edge becomes visible. If the control is wider
				// than the view, its start is preferred instead. For example, with p.x=50,
				// p.width=300, v.x=100 and v.width=200, x is first 150 and then becomes 50.
				x=p.x+p.width-v.width;		// try to make fully visible
				if (x<0)
					x=0;
				else if (p.x<v.x)
					x=p.x;					// bias to start visible
			}
			else if (p.x<v.x)
				x=p.x;
		if (pane.getVerticalScrollBarPolicy()!=
				ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER)
			if (p.y+p.height>v.y+v.height) {
				y=p.y+p.height-v.height;
				if (y<0)
					y=0;
				else if (p.y<v.y)
					y=p.y;
			}
			else if (p.y<v.y)
				y=p.y;
		// The view is moved only when the position actually changes.
		if (x!=v.x || y!=v.y)
			viewPort.setViewPosition(new Point(x, y));
	}
	
	/**
	 * Enables or disables text marking.
	 * @param flag if text marking is to be allowed
	 */
	public void setMarkingAllowed(final boolean flag) {
		markingAllowed=flag;
	}
	
	/**
	 * Retrieves the text within the bounds.
	 * @return null in this base class
	 */
	public String getText(final Rectangle bounds) {
		return null;
	}
	
	/**
	 * Returns tooltip text unless there is none or tooltips are not
	 * displayed.
	 * @return the tooltip text
	 */
	public String getTooltipText() {
		// Gives null when there is no tooltip, when it is empty, or when tooltips are turned off.
		return (tooltip==null || tooltip.isEmpty() ||
			!getSessionManager().areTooltipsDisplayed())? null: tooltip;
	}
}
