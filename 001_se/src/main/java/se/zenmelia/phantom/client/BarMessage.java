package se.zenmelia.phantom.client;

import se.zenmelia.phantom.common.Transaction;

/**
 * Text field to display a message.
 */
class BarMessage extends BarControl {
   /**
    * Creates the text control.
    */
   BarMessage(PJBar bar, Transaction msg) {
      super(bar, msg, true);
      String text = msg.readString();
      setText(text);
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
         case 1:
         case 2:
         case 8:
            String text = msg.readString(); // Display text
            setText(text);
            break;

         case 3:
            int cmd = msg.readByte();
            handleCommand(cmd);
            break;

         default:
            logMessage("PJBarMessage state? " + state);
            break;
         }
      }
   }

   /**
    * Displays the specified text as the label value.
    */
   @Override
   void setText(String text) {
      // On fixed-width bars the replaced text is kept as the tooltip, presumably because the new
      // text may be cut off.
      if (bar.isFixedWidth()) {
         String current = label.getText();
         if (current.length() > 0) {
            label.setToolTipText(current); // Present the previous text as the tooltip
         }
      }
      label.setText(text);
   }

   /**
    * Returns the intrinsic width of the control.
    */
   @Override
   int getWidth() {
      // Any negative hint, including -1, makes the width flexible, since message text can change
      // at any time.
      if (widthHint < 0) { // Messages can't self-size:
         return -1;
      }
      return super.getWidth();
   }
}
