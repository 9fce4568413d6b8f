/*
 * Reads one pop-up menu item from a transaction in a fixed order, so each read must match the
 * stream layout or the following fields are misread. Flag bit 1 sets hasMnemonic, and bit 0x10
 * carries an extra string that is skipped.
 */
package se.zenmelia.phantom.client;

/**
 * Local representation of a menu item. Generated at the time of instantiation
 * of a new menu.
 *
 */
class MenuItemDefinition  {
   int   index;
   boolean hasMnemonic;
   Mnemonic   mnemonic;
   int   type;
   int   flags;
   int   height;
   int   width;


   MenuItemDefinition(se.zenmelia.phantom.common.Transaction conversation, int index) {
      this.index = index;
      mnemonic = new Mnemonic(conversation.readString());
      type = conversation.readByte();
      flags = conversation.readByte();
      hasMnemonic = (flags & 1) != 0;
      if ((flags & 0x10) != 0)
         conversation.readString(); // Not used
      // Only type 0 items carry a width and a height.
      if (type == 0) {
         width = conversation.readShort();
         height = conversation.readShort();
      }
   }


   /**
    * An update sends the flags again, a mnemonic only when flag bit 1 is set, and, for type 0
    * items, only the height; the width stays as first read.
    */
   void update(se.zenmelia.phantom.common.Transaction conversation) {
      flags = conversation.readByte();
      if ((flags & 0x10) != 0)
         conversation.readString(); // Not used
      if ((flags & 1) != 0)
         mnemonic = new Mnemonic(conversation.readString());
      if (type == 0)
         height = conversation.readShort();
   }


}
