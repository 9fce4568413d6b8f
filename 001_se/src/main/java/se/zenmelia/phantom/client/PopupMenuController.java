package se.zenmelia.phantom.client;

import java.awt.Component;
import java.awt.Container;
import java.util.HashSet;

import se.zenmelia.phantom.common.Transaction;

// A holder for one popup menu of a panel, with a handler for each of its menu items.
class PopupMenuController {
  private final PPanel panel;
  // The popup menu built for this instance
  private final PJPopupMenu popupMenu;
  // One handler per menu item definition, sub-menu items included
  private final MenuItemHandler[] items;
  // Values given at creation; anchorY is sent along with item notifications
  private final int anchorX, anchorY;
  // Indices set when the popup is shown and sent back with a selected item's notification, -1 if none
  int menuIndex = -1;
  int subIndex = -1;

  PopupMenuController(PPanel panel, MenuItemDefinition[] defs, int anchorX, int anchorY) {
    // Menus that got hidden items, for the separator update
    HashSet<Container> hiddenMenuItemSet = new HashSet<>();
    this.panel = panel;
    this.anchorX = anchorX;
    this.anchorY = anchorY;
    int defsLength = defs.length;

    popupMenu = new PJPopupMenu(panel);
    // The loop creates handlers only for top-level definitions, and sub-items are filled in by
    // buildMenu's recursion. This fills every slot only when each sub-menu's child count matches
    // the definitions.
    items = new MenuItemHandler[defsLength];

    // Each handler builds its item and any sub-items, and returns the index of the next top-level definition
    for (int idx = 0; idx < defsLength; idx = items[idx].buildMenu(items, defs, popupMenu, idx, hiddenMenuItemSet))
      items[idx] = new MenuItemHandler(this, panel);
    // Runs after all items exist, for the menus recorded with hidden items.
    PMenu.updateMenuSeparators(hiddenMenuItemSet);
  }

  int getAnchorX() {
    return anchorX;
  }

  int getAnchorY() {
    return anchorY;
  }

  // Calls stopTimer() on every menu item handler
  void resetItems() {
    int idx = -1;
    int length = items.length;
    while(++idx < length)
      items[idx].stopTimer();
  }

  // Updates the menu item whose index is read from the transaction
  void applyUpdate(Transaction trans, HashSet<Container> hidden) {
    // Item numbers start at 500, so 500 is index 0. A number out of range throws.
    int itemIdx = trans.readUShort() - 500;
    items[itemIdx].applyUpdate(trans, hidden);
  }

  // Shows the popup without menu indices
  void showPopup(Component parent, int menuType, int pixelX) {
    // -1 means no indices are sent with a selection.
    showPopupAt(parent, menuType, pixelX, -1, -1);
  }

  // Shows the popup, remembering the indices to send with a selected item's notification
  void showPopupAt(Component parent, int menuID, int pixelX, int menuIndex, int subMenuIndex) {
    // The indices are set before showing and are kept until the next show.
    this.subIndex = subMenuIndex;
    this.menuIndex = menuIndex;
    PMenu.showPopupMenu(panel, popupMenu, parent, menuID, pixelX);
  }

  /**
   * Like showPopupAt, it stores the indices before showing the popup.
   */
  void showPopupFrom(Component parent, int menuType, int pixelX, PopupMenuController context, int menuIndex, int subIndex) {
    this.subIndex = subIndex;
    this.menuIndex = menuIndex;
    PJPopupMenu menu = popupMenu;
    PMenu.showPopupMenu(panel, menu, parent, menuType, pixelX);
  }

}
