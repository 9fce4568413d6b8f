package se.zenmelia.phantom.client;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

import se.zenmelia.phantom.common.LocaleInfo;
import se.zenmelia.phantom.common.Transaction;

/**
 * Text component to display the current date and time.
 */
class BarDateTime extends BarControl implements ActionListener {
   private Timer timer;
   private int textWidth;

   /**
    * Creates the text control.
    */
   BarDateTime(PJBar bar, Transaction msg) {
      super(bar, msg, true);
      updateText();
      switch (kind) {
      case 1: // Exact time (updates clock every second)
         // kind 1 shows seconds, so it refreshes every second. Other time kinds show hours and
         // minutes, so refreshing every 10 seconds is enough.
         timer = new Timer(1000, this);
         timer.start();
         break;

      case 2:
      case 3: // Dates are not updated
         break;

      default:
         timer = new Timer(10000, this);
         timer.start();
         break;
      }
   }

   /**
    * Performs clean up.
    */
   @Override
   void dispose() {
      if (timer != null) {
         timer.stop();
      }
   }

   /**
    * Updates the date/time.
    */
   private void updateText() {
      String text;
      switch (kind) {
      case 1:
         text = LocaleInfo.getTime();
         break;

      case 2:
         text = LocaleInfo.getShortDate();
         break;

      case 3:
         text = LocaleInfo.getDate();
         break;

      // kind 4 leaves the label text as it is, although the default branch in the constructor
      // still starts a timer for it.
      case 4:
         return;

      default:
         text = LocaleInfo.getTimeHourMinute();
         break;
      }
      label.setText(text);
   }

   /**
    * Updates the text label with the current time/date.
    */
   @Override
   public void actionPerformed(ActionEvent e) {
      updateText();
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
            logMessage("PJBarDateTime state? " + state);
            break;
         }
      }
   }

   /**
    * Calculates the maximum size of the time/date.
    */
   @Override
   int getWidth() {
      if (widthHint == -2) {
         return -1;
      }
      if (widthHint != -1) {
         return super.getWidth();
      }
      String text = label.getText();
      int len = text.length();
      char[] chars = new char[len];
      char c;
      // Compute the worst case width by replacing all numbers with '8':
      for (int i = 0; i < len; i++) {
         c = text.charAt(i);
         chars[i] = (c >= '0' && c <= '9') ? '8' : c;
      }
      Graphics graphics = Plaf.getGraphics(label);
      FontMetrics fm = label.getFontMetrics(label.getFont());
      textWidth = fm.stringWidth(new String(chars)) + (int)(4 * bar.imageManager.getScaleX());
      graphics.dispose();
      return textWidth;
   }
}
