/*
 * Builds a panel's menus from a Transaction stream and keeps them in step with later updates,
 * shortcuts, mnemonics and focus. The constructor reads a group count and then each MenuGroup,
 * whose MenuEntry objects read themselves recursively into one flat array per group and add their
 * items to a menu bar or a popup menu. Each entry's id is 1000 times (group index + 1) plus its
 * flat position + 1, and offset 0 is the group menu itself; getMenuItem and updateItem decode
 * these ids, and chosen items send them back in an AEvent. Before a bar menu opens the focus
 * target is recorded, and run, queued on Windows when a menu closes, returns focus there.
 */
package se.zenmelia.phantom.client;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.Hashtable;

import javax.swing.DefaultButtonModel;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import se.zenmelia.phantom.common.Transaction;

/**
 * The PMenu builds and manages the menus of a panel, shown either as a
 * menu bar or as a popup menu.
 * 
 */
public class PMenu implements Runnable, MenuListener {

    private final PPanel panel;

	/** one group is one pulldown menu * */
	private MenuGroup[] menuGroups;
	private PhantomMenuBar menuBar; //the menu bar of this panel

	/** Popup menu used instead of a menu bar */
	private JPopupMenu popupMenu;
	/**
	 * Focus targets recorded before a menu opens and consumed by run; pendingControl takes
	 * precedence over focusComponent.
	 */
	private PControl pendingControl;
	private JComponent focusComponent;

    /**
     * Maps each item built by readEntry to the menu it was added to; group menus are not keys, so
     * getParent returns null for them and ends the ancestor walk in fireShortcut.
     */
    private final Hashtable<JMenuItem,JMenu> parentMenus = new Hashtable<JMenuItem,JMenu>();
	
	
    /**
     * MenuBar --+-- MenuGroup --+-- MenuEntry
     *           v               +-- MenuEntry
     *           v             
     *           +-- MenuGroup --+-- MenuEntry
     *                           +-- MenuEntry
     * 
     *
     */
    
	/**
	 * MenuEntry is one item in a MenuGroup, it may be a pulldown line,
	 * or a subgroup
	 * 
	 * 
	 */
	private class MenuEntry implements ActionListener {
		/**
		 * shortcutCode stays 0 for submenu entries, since only leaf entries read one.
		 */
		private int menuId, shortcutCode;
		private PanelFieldListener binding;
		private PPanel panel;
		private JMenuItem item;

		/** Read this entry and potentially its children in a flat array format */
		private int readEntry(PPanel panel, MenuEntry[] parent, JMenu topMenu,  Transaction t, int idbase, int iIndex,
				HashSet<Container> changedContainers) {
			
			// Per-entry stream order: mnemonic text, child count byte, flags byte, tooltip if flag
			// 0x10, then for a leaf a shortcut code and binding data. Flags: 1 separator before
			// the item, 2 enabled, 4 selected, 8 hidden.
			this.panel = panel;
			// The post-increment reserves this entry's slot before any children: a submenu at
			// index 2 with two children puts them at 3 and 4 and returns 5, and in group 0 slot 2
			// gets id 1001 + 2 = 1003.
			menuId = idbase + iIndex++;
			
			Mnemonic mnemonic = new Mnemonic(t.readString());
			int count = t.readByte(); // # subentries
			int flags = t.readByte();

			String tooltipText = null;
			
			if ((flags & 1) != 0) {
			    // The separator lands before the item, which is added to topMenu only after its
			    // own children are read.
			    topMenu.add(new MenuSeparator());
                }

			if ((flags & 0x10) != 0)
				tooltipText = t.readString();

			if (count == 0) {
				// This is one normal menu line
				String text = mnemonic.getText();
				shortcutCode = t.readUShort();
				
				item = new ThemedCheckBoxMenuItem(text);
				item.setModel(new DefaultButtonModel());
				
				KeyStroke ks = KeyMapper.getKeyStroke(shortcutCode);
				if (ks != null) {
					item.setAccelerator(ks);
				}
				
				// The binding consumes further data from t, so this read happens only when panel
				// is non-null and after the shortcut code.
				if (this.panel != null)			
					binding = new PanelFieldListener(this.panel, item, t);
				
				
				item.addActionListener(this);

			} else {
				// This is one submenu, start reading its entries
				PJMenu pmenu = new PJMenu(this.panel,mnemonic.getText());
				item = pmenu;
				// Each child call fills its slot and returns the next free index, so a child's own
				// children come before the next sibling.
				for (int i = 0; i < count; i++) {
					parent[iIndex] = new MenuEntry();
					iIndex = parent[iIndex].readEntry(this.panel, parent, pmenu, t, idbase, iIndex, changedContainers);
				}
			}

			mnemonic.setMnemonic(item);
			item.setEnabled((flags & 2) != 0);
			item.setSelected((flags & 4) != 0);
			item.setVisible((flags & 8) == 0);
			
			if (tooltipText != null) {
				// An empty tooltip string clears the tooltip.
				item.setToolTipText(tooltipText.length() > 0 ? tooltipText : null);
			}
			
			topMenu.add(item);
			parentMenus.put(item,topMenu);
			
			// A hidden item marks its parent container so separators there are re-evaluated
			// afterwards.
			if (!item.isVisible()) {
				changedContainers.add(item.getParent());
			}
			
			return iIndex;
		}

		/**
		 * Invoked from releaseGroups and at the end of updateItem; entries without a binding do
		 * nothing.
		 */
		private void release() {
			// Attach the bound component
            if( binding != null ) {
                binding.attach();
            }
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			new AEvent(panel, 3, menuId).issueEvent();
			}

		private boolean matchesShortcut(int keyCode) {
			return keyCode == shortcutCode;
		}

		private boolean fireShortcut(int keyCode) {
			if (keyCode != shortcutCode)
				return false;

			// If the item or any ancestor up to the group menu is disabled or hidden, this entry
			// does not take the shortcut and the caller tries the next one.
			for (JMenuItem mi = item; mi != null; mi = getParent(mi)) {
				if (!mi.isEnabled() || !mi.isVisible())
					return false;
			}
			// Focus goes back to the panel before the event is issued; unlike a click, this event
			// is flagged doRunLater.
			panel.restoreFocus();
			AEvent aevent = new AEvent(panel, 3, menuId);
			aevent.doRunLater = true;
			aevent.issueEvent();
			return true;
		}

	}

	/**
	 * MenuGroup is one pulldown menu
	 * 
	 * 
	 */
	private class MenuGroup {

		private MenuEntry[] items;
		private JMenu menu;
		private int baseId;

		private void readMenu(PPanel panel, JMenuBar menuBar, JPopupMenu popupMenu, Transaction t, int index,
		        HashSet<Container> changedContainers ) {

			// Group index 0 gets base 1000 and index 1 gets 2000, so ids decode correctly for at
			// most 999 entries per group.
			baseId = 1000 * (index + 1);

			Mnemonic mnemonic = new Mnemonic(t.readString());

			menu = new PJMenu(panel, mnemonic.getText());
			mnemonic.setMnemonic(menu);
			if (menuBar != null) {
				// Only bar groups report selection to PMenu, which drives the focus handling.
				menu.addMenuListener(PMenu.this);
				}

			// The count covers every entry of the group, nested ones included, since they share
			// one flat array.
			int entryCount = t.readUShort();

			items = new MenuEntry[entryCount];

			int flags = t.readByte();
			if ((flags & 2) == 0)
				menu.setEnabled(false);
			if ((flags & 4) != 0)
				menu.setSelected(true);
			if ((flags & 8) != 0)
				menu.setVisible(false);
			if ((flags & 0x10) != 0) {
				String tt = t.readString();
				menu.setToolTipText(tt.length() > 0 ? tt : null);
			}

			int eIndex=0;
			int idbase = baseId + 1;
			while (eIndex < entryCount) {
				items[eIndex] = new MenuEntry();
				// readEntry returns the index past the whole subtree, so this loop runs once per
				// top-level entry.
				eIndex =  items[eIndex].readEntry(panel, items, menu, t, idbase, eIndex, changedContainers);
				}

			if (menuBar != null) {
				menuBar.add(menu);
			} else {
				popupMenu.add(menu);
				}
		}

		private void release() {
			for (MenuEntry item : items) {
				item.release();
				}
		}

		private boolean matchesShortcut(int c) {
			for (MenuEntry item : items) {
				if (item.matchesShortcut(c))
					return true;
			}
			return false;
		}

		private boolean fireShortcut(int c) {
			for (MenuEntry item : items) {
				if (item.fireShortcut(c))
					return true;
			}
			return false;
		}
	}

	static void updateMenuSeparators(HashSet<Container> changedContainers) {
		// Special processing for menu separators
		for (Container parent : changedContainers)
			updateSeparators(parent);
	}

	/** Perform visibility processing for menu separators */
	private static void updateSeparators(Container parent) {
		// Example [hidden A, separator, visible B, separator, hidden C]: the first separator hides
		// because nothing visible precedes it, and the second because nothing visible follows it,
		// leaving B alone.
		boolean newGroup = true;
		boolean lastVisible = false;
		Component[] children = parent.getComponents();

		// Loop over menu items between two separators
		for (int i = 0, n = children.length; i < n; i++) {
			Component c = children[i];
			if (c instanceof JSeparator) {
				if (i == n - 1) {
					// Never show separator as last item
					c.setVisible(false);
					break;
				}

				if (newGroup) {
					// First (topmost) separator should show if ANY item is
					// visible
					c.setVisible(lastVisible);
					}

				//
				// Loop forward until the next separator to see if there are any
				// visible items within this group
				//
				boolean v = false;
				for (i = i + 1; i < n && !(children[i] instanceof JSeparator);) {
					v |= children[i].isVisible();
					i++;
					}
				// Step back so the separator ending this group is handled next
				i--;

				// Subsequent separators are visible just if there is an item
				// between them
				if (!newGroup || lastVisible || !v)
					c.setVisible(v);

				// Once a separator has a visible item after it, each later separator follows only
				// its own group.
				if (v)
					newGroup = false;
			} else {
				lastVisible |= c.isVisible();
				}
			}
		}

	PMenu(PPanel panel, Transaction t, boolean panel1, boolean forcePopup) {
        this.panel = panel;
        
		// A popup replaces the bar when forcePopup is set, or when the runtime uses popup menus
		// and the panel is not an application panel.
		boolean popupStyle = panel.getRuntime().usesPopupMenus() && !panel.isApplicationPanel();

		// With a count of zero nothing is built and menuGroups stays null, which the shortcut and
		// release methods check for.
		int groupCount = t.readByte();
		if (groupCount > 0) {
 			if (forcePopup || popupStyle) {
				popupMenu = new PJPopupMenu(panel);
			} else {
			    menuBar = new PhantomMenuBar(panel);
			    if( !panel1 ) {
				menuBar.setBorderPainted(false);
			    }
			}

			HashSet<Container> changedContainers = new HashSet<Container>();

			menuGroups = new MenuGroup[groupCount];

			for (int i = 0; i < groupCount; i++) {
				MenuGroup group = new MenuGroup();

				group.readMenu(panel, menuBar, popupMenu, t, i, changedContainers );
				menuGroups[i] = group;
			}

			// Separators are fixed only after all groups are built, since their visibility depends
			// on the complete item lists.
			updateMenuSeparators(changedContainers);

			// The replacement drops the outer popup; hasPopupMenu still reports true.
			if (groupCount == 1 && popupMenu != null) {
				// A single group shows its entries directly
				popupMenu = ((JMenu) popupMenu.getComponent(0)).getPopupMenu();
			}
		}
	}

    
    public JMenu getParent(JMenuItem item) {
        return parentMenus.get(item);
    }
    
	void releaseGroups() {
		if (menuGroups != null) {
			for (MenuGroup group : menuGroups) {
				group.release();
				}
		}
	}

	JMenuItem getMenuItem(int menuId) {
		// 2003 gives group index 1 and entry 3, i.e. items[2], while 2000 gives that group's own
		// menu; ids beyond the built groups or entries cause an array index exception.
		int groupIndex = menuId / 1000 - 1;
		int entryIndex = menuId % 1000;

		return entryIndex == 0 ? menuGroups[groupIndex].menu : menuGroups[groupIndex].items[entryIndex - 1].item;
	}

	void updateItem(int menuId, Transaction t, HashSet<Container> changedContainers) {
		int groupIndex = menuId / 1000 - 1;
		int entryIndex = menuId % 1000;

		MenuEntry entry = null;
		JMenuItem item;
		if (entryIndex == 0) {
			item = menuGroups[groupIndex].menu;
		} else {
			entry = menuGroups[groupIndex].items[entryIndex - 1];
			item = entry.item;
		}

		// Update flags: 1 new mnemonic text follows, 2 enabled, 4 selected, 8 hidden, 0x10 tooltip
		// follows; enabled and selected are rewritten on every update.
		int flags = t.readByte();
		if ((flags & 1) != 0) {
			Mnemonic mnemonic = new Mnemonic(t.readString());
			item.setText(mnemonic.getText());
			mnemonic.setMnemonic(item);
		 }
		item.setEnabled((flags & 2) != 0);
		item.setSelected((flags & 4) != 0);
		boolean visible = (flags & 8) == 0;
		// Only a real change in visibility marks the parent for separator re-evaluation.
		if (item.isVisible() != visible) {
			item.setVisible(visible);
			changedContainers.add(item.getParent());
		}

		if ((flags & 0x10) != 0) {
			String tt = t.readString();
			// Unlike the initial read, the tooltip is dropped when the session has tooltips turned
			// off.
			item.setToolTipText(tt.length() > 0 && panel.getSessionManager().areTooltipsDisplayed() ? tt : null);
		}
		// A group menu has no entry; an entry reattaches its binding after the update.
		if (entry != null)
			entry.release();

	}

	/**
	 * The first entry in group order, then flat order, that owns the code and is reachable
	 * consumes it.
	 */
	boolean fireShortcut(int c) {
		if (menuGroups != null) {
			for (MenuGroup group : menuGroups) {
				if (group.fireShortcut(c))
					return true;
				}
			}

		return false;
	}

	/**
	 * Returns true iff this menu defines a shortcut with the given keysym code
	 */
	boolean matchesShortcut(int c) {
		// Unlike fireShortcut, this ignores enabled and visible state.
		if (menuGroups != null) {
			for (MenuGroup group : menuGroups) {
				if (group.matchesShortcut(c) == true)
					return true;
				}
		}
		return false;

		}

	
	JMenuBar getMenuBar(boolean create) {
		// With no stored bar and create set, a new bar holding one menu titled M is returned
		// without being stored; on Mac the result is null. With create false the stored bar,
		// possibly null, is returned.
		if (menuBar == null && create) {
			if( Plaf.isMac ) {
				return null;
			}
			JMenuBar bar = new JMenuBar();
			bar.add(new PJMenu(panel, "M"));
			return bar;
		} else
			return menuBar;
	}

		
	boolean hasPopupMenu() {
		return popupMenu != null;
	}

	boolean hasMenuBar() {
		return menuBar != null && popupMenu == null;
		}

	static int getMenuBarHeight(JMenuBar menuBar) {
		if( Plaf.isMac ) {
			return 0;
		}

		// The height is the first menu's bottom edge, its y plus its height; on Mac it is 0.
		Component child = menuBar.getComponent(0);
		
		if (child == null) {
			return 0;
		}
		
		return child.getLocation().y + child.getSize().height;
		}

	void showContextMenu(Component invoker, int x, int y) {
		if (popupMenu != null) {
		    // In an applet with the extended protocol, the panel's own popup is never shown.
		    if (Phantom.isApplet() && panel.getRuntime().hasExtendedProtocol()) {
		        return;
		        }

		    showPopupMenu(panel, popupMenu, invoker, x, y);

		} else {
			
			PMenu parentMenu;
			
            // A notebook page without its own popup uses the hosting panel's popup if it has one;
            // otherwise the default popup opens at the component.
            if(panel.isNoteBookPage() && (parentMenu = panel.getHostControl().getPPanel().getMenu()) != null && parentMenu.hasPopupMenu()) { 
                parentMenu.showContextMenu(invoker, x, y);
            } else {
                PJPopupMenu.showAtComponent(panel, invoker, x, y);
            }
		}
	}

	public static void showPopupMenu(PPanel panel, JPopupMenu popupMenu, Component invoker, int x, int y) {
		PhantomPopupMenuUI.install(panel, popupMenu);
		PJPopupMenu.show(panel, popupMenu, invoker, x, y);
		}
		
		
		
	/**
	 * Lets callers preset where run returns focus, until updateFocusTarget recomputes it.
	 */
	void setFocusTarget(JComponent focusComponent, PControl pendingControl) {
		this.focusComponent = focusComponent;
		this.pendingControl = pendingControl;
	}

	
	private void updateFocusTarget() {
		// Both targets are cleared first; pendingControl is set only when the focus owner is
		// looked up in the last branch.
		focusComponent = null;
		pendingControl = null;
		if (panel.getRuntime().hasExtendedProtocol() && panel.isMainPanel()) {
			focusComponent = panel.getSessionManager().terminal.getTerminalWindow();
		} else if (panel.isApplicationPanel() && panel.getSessionManager().getCurrentSession() == null) {
			focusComponent = (DesktopPane)panel.getContainer();
		} else {
			Component owner = Plaf.findFocusOwner(panel.getContainer());
			if (owner != null && owner instanceof JComponent) {
				focusComponent = (JComponent) owner;
				pendingControl = PFocusManager.getPControl(owner);
				}
			}
		}

	/** Handle a mnemonic: Return true iff we successfully processed the mnemonic. mode=1 if 
	 * not an invocation, but a query whether there's a match 
	 * if mode=0 and only one menu matches, its first item is selected too **/
	boolean handleMnemonic(KeyEvent event, int eventChar, int mode) {
		// Mnemonics are handled only in menu bar mode.
		if (popupMenu != null || menuBar == null) {
			return false;
		}

		// First check: If we're already navigational menu path, bail
		if (MenuSelectionManager.defaultManager().getSelectedPath().length >= 2) {
			return false;
			}

		// A given event overrides eventChar, so callers may pass null together with a raw
		// character.
		if( event != null ) {
			eventChar = event.getKeyChar();
		}

		if (eventChar == 0 || eventChar == KeyEvent.CHAR_UNDEFINED) {
			return false;
		}

		// Both sides are upper-cased, so 'f' matches mnemonic F.
		char c = Character.toUpperCase((char) eventChar);

		// First loop: See if any of the visible menus define this
		// as a mnemonic
		int matchIndex = -1;
		int matchCount = 0;
		int numMenus = menuBar.getMenuCount();
		int i = 0;
		for (; i < numMenus; i++) {
			JMenu menu = menuBar.getMenu(i);
			if (menu != null && menu.isVisible() && menu.isEnabled()) {
				int m = menu.getMnemonic();
				m = Character.toUpperCase((char) m);
				if (m == c) {
					matchCount++;
					if (matchIndex < 0) {
						matchIndex = i;
					}
				}
			}
		}

		// If no matches, loop again and just see if the visible menus match on the text
		if (matchIndex < 0) {
			// Title initials are tried only when no mnemonic matched, so a mnemonic on one menu
			// beats another menu whose title starts with the letter.
			for (i = 0; i < numMenus; i++) {
				JMenu menu = menuBar.getMenu(i);
				if (menu == null) {
					continue;
				}
				String text = menu.getText();
				if (menu.isVisible() && menu.isEnabled() && text != null && text.length() > 0) {
					char first = text.charAt(0);
					first = Character.toUpperCase(first);
					if (first == c) {
						matchCount++;
						if (matchIndex < 0) {
							matchIndex = i;
							}
						}
					}
				}
			}

		if (matchIndex >= 0)
			/* Found a match */ {
			JMenu m = menuBar.getMenu(matchIndex);
			// mode 1 only reports whether a match exists; nothing is opened or consumed.
			if (m != null && mode != 1) {
				
				if( event != null ) {
					event.consume();
				}
				JPopupMenu popup = m.getPopupMenu();
				MenuElement[] path = new MenuElement[] { menuBar, m };

				// With two menus using mnemonic F, matchCount is 2 and the first menu opens with
				// no entry selected; with only one, its first enabled entry is selected too. Other
				// modes never preselect.
				if (mode == 0 && matchCount == 1) {
					// If menu was the only menu to match the mnemonic, show
					// the first entry right from the start:
					MenuElement[] e = popup.getSubElements();
					if (e.length > 0) {
						MenuElement selected = MenuNavigationUI.findEnabledForward(e, 0);
						if( selected != null ) {
							path = new MenuElement[] { menuBar, m, popup, selected };
						}
					}
				}
				
				// Focus is recorded before the bar grabs it, so the stored target is the component
				// in use rather than the bar.
				updateFocusTarget(); // make sure we memorize the current focus.
				menuBar.grabFocus();
				
				MenuSelectionManager.defaultManager().setSelectedPath(path);
			}
		}
		return matchIndex >= 0;
	}

	boolean openFirstMenu() {
		MenuElement[] selPath = MenuSelectionManager.defaultManager().getSelectedPath();
		if (selPath.length > 0) {
			// A path starting at a menu bar is cleared, closing the open bar menu; any other open
			// path is left alone but still counts as handled.
			if( selPath[0] instanceof JMenuBar ) {
				PFocusManager.clearSelectedMenuPath();
			} 
			return true; // A menu path is already selected
			}

		if (popupMenu != null || menuBar == null) {
			return false;
		}

		int numMenus = menuBar.getMenuCount();
		int i = 0;
		// Opens the first visible, enabled menu; returns false when none qualifies.
		for (; i < numMenus; i++) {
			JMenu menu = menuBar.getMenu(i);
			if (menu != null && menu.isVisible() && menu.isEnabled()) {
				updateFocusTarget();
				menuBar.grabFocus();
				MenuSelectionManager.defaultManager().setSelectedPath(new MenuElement[] { menuBar, menu });
				break;
			}
		}
		if (i >= numMenus)
			return false;

		return true;
	}

	@Override
	public void menuCanceled(MenuEvent e) {
		// On Windows, focus restoration is deferred through run until the pending events are
		// processed.
		if( Plaf.isWindows ) {
			EventQueue.invokeLater(this);
		}
	}

	@Override
	public void menuDeselected(MenuEvent e) {
		if( Plaf.isWindows ) {
			EventQueue.invokeLater(this);
		}
		}

	@Override
	public void menuSelected(MenuEvent e) {
		// On other platforms this branch always runs, on Windows only while the bar lacks focus; a
		// target that is already stored is kept.
		if (!menuBar.hasFocus() || !Plaf.isWindows) {
			if( focusComponent == null ) {
				updateFocusTarget();	
			}
			if( Plaf.isWindows ) {
				menuBar.grabFocus();
			}
		}
		// run clears this flag again after restoring focus.
		panel.getSessionManager().setMenuActive(true);
	}
	
	@Override
	public void run() {
		// Nothing happens without a stored target or while a menu is still active.
		if( pendingControl != null || focusComponent != null ) {
			if( PFocusManager.isMenuActive() ) {
				return;
			}
			// A pending control wins over a plain component; both targets are cleared after one
			// restoration.
			if( pendingControl != null ) {
				PFocusManager.focusControl(pendingControl);
				pendingControl = null;
			} else {
				PFocusManager.setFocus(focusComponent);
			}
			focusComponent = null;
			panel.getSessionManager().setMenuActive(false);
		}
	}
	
}
