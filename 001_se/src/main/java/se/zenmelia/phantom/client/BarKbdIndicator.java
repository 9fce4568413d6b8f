package se.zenmelia.phantom.client;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import se.zenmelia.phantom.common.Transaction;

/**
 * Bar indicator showing the locked state.
 */
class BarKbdIndicator extends BarControl implements KeyListener {
   private boolean showAsEnabled;
   private Object listenerHandle;
   private int keyCode;
   /**
    * Starting as true makes the first refresh with a false key state register as a change and
    * update the label; a true state leaves the label as set.
    */
   private boolean lockState = true; // Force initial evaluation
   private String lockLabel;
   private int textWidth;

   /**
    * Creates the indicator.
    */
   BarKbdIndicator(PJBar bar, Transaction msg) {
      super(bar, msg, true);
      showAsEnabled = (flags & 0x20) == 0x20;
      switch (kind) {
      case 0: // CapsLock
         keyCode = KeyEvent.VK_CAPS_LOCK;
         lockLabel = "CAPS";
         break;

      case 1: // NumLock
         keyCode = KeyEvent.VK_NUM_LOCK;
         lockLabel = "NUM";
         break;

      case 2: // ScrollLock
         keyCode = KeyEvent.VK_SCROLL_LOCK;
         lockLabel = "SCRL";
         break;
      }
      // Unknown kinds leave keyCode at 0. In that case no key listener is added, and the label and
      // width stay at their defaults.
      if (keyCode > 0) {
         listenerHandle = Plaf.addKeyListener(this);
         label.setText(lockLabel);
         textWidth = label.getPreferredSize().width;
         refresh((KeyEvent)null);
      }
   }

   /**
    * Returns the intrinsic layout width.
    */
   @Override
   int getWidth() {
      return (textWidth > 0) ? textWidth : super.getWidth();
   }

   /**
    * Performs clean up.
    */
   @Override
   void dispose() {
      Plaf.removeKeyListener(listenerHandle);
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
         case 3:
            int cmd = msg.readByte();
            handleCommand(cmd);
            break;

         default:
            logMessage("PJBarKbdIndicator state? " + state);
            break;
         }
      }
   }

   /**
    * A key is typed.
    */
   @Override
   public void keyTyped(KeyEvent e) {
      refresh(e);
   }

   /**
    * A key is pressed.
    */
   @Override
   public void keyPressed(KeyEvent e) {
      refresh(e);
   }

   /**
    * A key is released.
    */
   @Override
   public void keyReleased(KeyEvent e) {
      refresh(e);
   }

   /**
    * Displays the current lock status if the event concerns the key, or if passed null.
    */
   private void refresh(KeyEvent e) {
      if (e == null || e.getKeyCode() == keyCode) {
         boolean newState = Plaf.getLockingKeyState(keyCode);
         if (newState != lockState) {
            lockState = newState;
            if (showAsEnabled) {
               label.setEnabled(lockState);
            } else {
               // Without flag 0x20, the label shows the key name only while the lock is on and is
               // blank otherwise. With the flag, it greys out instead.
               label.setText(lockState ? lockLabel : "");
            }
         }
      }
   }
}
