package se.zenmelia.phantom.client;

import se.zenmelia.phantom.common.Transaction;

/**
 * Text field to display host information.
 */
class BarHostField extends BarControl {
   /**
    * Creates the text control.
    */
   BarHostField(PJBar bar, Transaction msg) {
      super(bar, msg, true);
      // The initial text comes from the message immediately after the base fields.
      String address = msg.readString();
      setText(address);
   }

   /**
    * Updates this control based on the specified message data.
    */
   @Override
   void readState(Transaction msg) {
      while (true) {
         int state = msg.readByte();
         if (state == 254) { // End of state data
            break;
         }
         switch (state) {
         // States 1, 2 and 8 all carry a text string that replaces the display.
         case 1:
         case 2:
         case 8:
            String text = msg.readString();
            setText(text);
            break;

         case 3:
            int cmd = msg.readByte();
            handleCommand(cmd);
            break;

         default:
            logMessage("PJBarHostField state? " + state);
            break;
         }
      }
   }
}
