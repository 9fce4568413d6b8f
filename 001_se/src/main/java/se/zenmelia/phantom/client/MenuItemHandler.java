package se.zenmelia.phantom.client;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;

import javax.swing.DefaultButtonModel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

import se.zenmelia.phantom.common.Transaction;

// Handler for one item of a popup menu: builds the Swing item and notifies the server when it is selected.
class MenuItemHandler implements ActionListener {
  private PPanel panel;
  // The popup menu this item belongs to
  private PopupMenuController menuGroup;
  // Definition of this menu item
  private MenuItemDefinition descriptor;
  // Listener linking the item to a panel field, if the definition names one
  private PanelFieldListener timer;
  // The actual swing component
  private JMenuItem menuItem;

  MenuItemHandler(PopupMenuController menuGroup, PPanel panel) {
    this.menuGroup = menuGroup;
    this.panel = panel;
  }

  // Builds the menu item for the definition at 'idx' into 'menu', with all its sub-items if it is a sub-menu, and
  // returns the index of the next definition. Menus that get a hidden item are added to 'hidden'.
  int buildMenu(MenuItemHandler[] items, MenuItemDefinition[] defs, JPopupMenu menu, int idx, HashSet<Container> hidden) {
    int n, mnemonicIdx;
    Mnemonic mnemonic;
    String label;

    // Definitions are flattened depth-first: a sub-menu is followed by its children, and handlers
    // share the definitions' indices.
    descriptor = defs[idx++];
    mnemonic = descriptor.mnemonic;
    label = mnemonic.getText();
    // A separator precedes the item if the definition asks for one
    if (descriptor.hasMnemonic) menu.add(new MenuSeparator());
    // Leaf item
    if ((n = descriptor.type) == 0) {
      menuItem = new ThemedCheckBoxMenuItem(label);
      // DefaultButtonModel does not toggle on click, so the check state comes only from the flags.
      menuItem.setModel(new DefaultButtonModel());
      // Install any keyboard accelerator specified
      KeyStroke accelerator = KeyMapper.getKeyStroke(descriptor.width);
      if (accelerator != null) menuItem.setAccelerator(accelerator);
      // Link the item to its panel field, if any
      if ((mnemonicIdx = descriptor.height) >= 0)
        timer = new PanelFieldListener(panel, menuItem, mnemonicIdx);
      menuItem.addActionListener(this);
      menu.add(menuItem);
    }
    // Sub-menu with 'n' items
    else {
      menuItem = new PJMenu(panel, label);
      // Build the sub-items recursively
      while(--n >= 0) {
        items[idx] = new MenuItemHandler(menuGroup, panel);
        idx = items[idx].buildMenu(items, defs, ((PJMenu)menuItem).getPopupMenu(), idx, hidden);
      }
      menu.add((JMenu)menuItem);
    }
    mnemonic.setMnemonic(menuItem);
    // Apply the enabled, checked and hidden flags
    n = descriptor.flags;
    // Flag bit 1 means enabled, bit 2 means checked, and bit 3 means hidden.
    menuItem.setEnabled((n & 2) != 0);
    menuItem.setSelected((n & 4) != 0);
    menuItem.setVisible((n & 8) == 0);
    // The containing menu is recorded so its separators can be updated after building.
    if (!menuItem.isVisible()) hidden.add(menu);
    return idx;
  }

  // Passes on to the panel field listener, if any
  void stopTimer() {
    if (timer != null) timer.attach();
  }

  // Re-reads the definition from the transaction and updates the item. The parent of an item whose visibility changed
  // is added to 'hidden'.
  void applyUpdate(Transaction trans, HashSet<Container> hidden) {
    descriptor.update(trans);
    Mnemonic mnemonic = descriptor.mnemonic;
    int n;

    menuItem.setText(mnemonic.getText());
    mnemonic.setMnemonic(menuItem);
    n = descriptor.flags;
    menuItem.setEnabled((n & 2) != 0);
    menuItem.setSelected((n & 4) != 0);
    // The parent is recorded only when the visibility actually changed.
    if ((n = ((n & 8) == 0 ? 1 : 0)) != (menuItem.isVisible() ? 1 : 0)) {
      menuItem.setVisible(n != 0);
      hidden.add(menuItem.getParent());
    }
  }

  // Notifies the server of the selection, with the popup's indices if it was shown with them
  @Override
  public void actionPerformed(ActionEvent e) {
    // The controller's anchor Y is passed as the event's third argument.
    int pixelX = menuGroup.getAnchorY();
    AEvent event = new AEvent(panel, 6, pixelX);
    event.eventValue = descriptor.index;
    int menuID = menuGroup.menuIndex;
    int subIndex = menuGroup.subIndex;
    Transaction trans;
    // The transaction is attached only when the popup was shown with a menu index. The sub-index
    // is added only if it is also 0 or more.
    if (menuID >= 0) {
      trans = new Transaction();
      trans.appendShort(menuID);
      if (subIndex >= 0) trans.appendShort(subIndex);
      event.transaction = trans;
    }
    event.issueEvent();
  }
}
