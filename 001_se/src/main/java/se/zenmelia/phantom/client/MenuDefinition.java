/*
 * Holds the item definitions of one pop-up menu as read from a transaction: an item count followed
 * by that many items. applyUpdates changes items in place, and instantiate hands the same array to
 * each new PopupMenuController.
 */
package se.zenmelia.phantom.client;

class MenuDefinition {

   /**
    * The menu item definitions, in the order they were received.
    *
    */
   private MenuItemDefinition[] items;

   private int menuId;


   MenuDefinition(se.zenmelia.phantom.common.Transaction conversation,
                  int menuId) {
      this.menuId = menuId;
      int menuItemNr = conversation.readUShort();
      items = new MenuItemDefinition[menuItemNr];
      for(int i=0; i<menuItemNr; i++) {
         items[i] = new MenuItemDefinition(conversation, i);
      }
   }


   PopupMenuController instantiate(PPanel panel, int menuIndex) {
      return new PopupMenuController(panel, items, menuId, menuIndex);
   }


   void applyUpdates(se.zenmelia.phantom.common.Transaction conversation) {
      int index;
      // Item numbers are offset by 500; -1 ends the list.
      while((index = conversation.readShort()) != -1) {
         // Example: a read value of 503 addresses item 3. Values outside the item range throw
         // InternalError.
         index -= 500;
         if (index < 0 || index >= items.length) {
            throw new InternalError("Menu item not found!");
         }
         items[index].update(conversation);
      }
   }

}
