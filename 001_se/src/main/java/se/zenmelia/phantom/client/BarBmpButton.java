package se.zenmelia.phantom.client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.SwingConstants;

import se.zenmelia.phantom.common.Transaction;

/**
 * Bar push button displaying an image.
 */
class BarBmpButton extends BarControl implements ActionListener, Runnable {
   private PJButton button;
   private String pendingIcon;
   private int preferredWidth = -1;
   private int preferredHeight;

   /**
    * Creates the bitmapped push button.
    */
   BarBmpButton(PJBar bar, Transaction msg, boolean anchorable) {
      // Passes false so the base class creates no text label; any text goes onto the button itself
      // or into its tooltip.
      super(bar, msg, false);

      String tag = msg.readString(); // Image tag
      // The tag is normalized before loading, the same way run() normalizes a later icon update.
      tag = toResourceKey(tag);
      ImageIcon icon = loadIcon(tag);

      String text = msg.readString(); // Button text or tooltip

      button = new PJButton(null, icon, true);

      // Add a margin around the icon in the Windows XP look:
      int px = Plaf.isWindowsXPLF() ? 2 : 0;
      button.setMargin(new Insets(px, px, px, px));
      button.setFont(bar.getFont());
      button.addActionListener(this);
      // Flag 0x100 controls both the painted border here and, in setText, whether the text is
      // drawn on the button.
      button.setBorderPainted((flags & 0x100) != 0);
      setText(text);

      if (anchorable) {
         // The action item ID is present in the message only for anchorable buttons, so it must be
         // read last and only in that case.
         int controlId = msg.readShort(); // Action item ID
         bindControl(button, controlId, icon);
      }
   }

   /**
    * Displays the specified text next to the button or as a tooltip.
    */
   @Override
   void setText(String text) {
      // Scrollable bars never draw text on the button. The text only becomes the tooltip, and only
      // if a bound item has not already supplied one.
      if (bar.isScrollable()) {
         if (!tooltipFromText) {
            button.setToolTipText(text);
         }
         return;
      }
      if ((flags & 0x100) != 0) {
         button.setText(text);
         updateTextPosition();
      } else if (!tooltipFromText) {
         button.setToolTipText(text);
      }
   }

   /**
    * Sets the text placement relative to the button icon.
    */
   void updateTextPosition() {
      // Bits 0x1e00 select the text placement. Only the exact values 1024, 2048 and 4096 are
      // recognized; any other combination puts the text below the icon.
      switch (flags & 0x1e00) {
      case 1024:
         button.setVerticalTextPosition(SwingConstants.CENTER);
         button.setHorizontalTextPosition(SwingConstants.RIGHT);
         break;
      case 2048:
         button.setVerticalTextPosition(SwingConstants.TOP);
         button.setHorizontalTextPosition(SwingConstants.CENTER);
         break;
      case 4096:
         button.setVerticalTextPosition(SwingConstants.CENTER);
         button.setHorizontalTextPosition(SwingConstants.LEFT);
         break;
      default:
         button.setVerticalTextPosition(SwingConstants.BOTTOM);
         button.setHorizontalTextPosition(SwingConstants.CENTER);
         break;
      }
   }

   /**
    * Adds the button to the specified component container.
    */
   @Override
   void addTo(PJBarVisualComponent component) {
      component.add(button);
   }

   /**
    * Loads the pending icon and shows it on the button.
    */
   @Override
   public void run() {
      // The pending tag is cleared before loading, so a repeated run() with no new request does
      // nothing.
      String img = pendingIcon;
      pendingIcon = null;
      if (img == null) {
         return;
      }
      img = toResourceKey(img);

      ImageIcon icon = loadIcon(img);
      // A failed load keeps the current icon rather than clearing it.
      if (icon != null) {
         button.setIcon(icon);
      }
   }

   /**
    * Updates this control based on the specified message data.
    */
   @Override
   void readState(Transaction msg) {
      // This defers the load so that it starts only after the whole state message has been parsed.
      boolean loadImage = false;
      while (true) {
         int state = msg.readByte();
         if (state == 254) { // End of state data
            break;
         }
         switch (state) {
         case 2:
            pendingIcon = msg.readString();
            // On the event dispatch thread the load is handed to a background thread; on any other
            // thread it runs inline.
            if (EventQueue.isDispatchThread()) {
               loadImage = true;
            } else {
               run();
            }
            break;

         case 1:
         case 9:
            String text = msg.readString(); // Text/tooltip
            setText(text);
            break;

         case 3:
            int cmd = msg.readByte();
            handleCommand(cmd);
            break;

         default:
            logMessage("PJBarBmpButton state? " + state);
            break;
         }
      }
      // Load the image outside the event dispatch thread:
      if (loadImage) {
         // Only the last icon tag read in this message is loaded, because each state 2 entry
         // overwrites pendingIcon.
         new Thread(this, "BarBmpBut").start();
      }
   }

   /**
    * Sets the button enabled or disabled.
    */
   @Override
   void setEnabled(boolean enable) {
      button.setEnabled(enable);
   }

   /**
    * Sets the button visible or invisible.
    */
   @Override
   void setVisible(boolean visible) {
      button.setVisible(visible);
   }

   /**
    * Forwards a button click "action" event to the bar.
    */
   @Override
   public void actionPerformed(ActionEvent e) {
      bar.issueActionEvent(this);
   }

   /**
    * Positions the button component within the specified bounds.
    */
   @Override
   void layout(int left, int top, int width, int buttonHeight, int boxHeight) {
      // Align the button within the box:
      int m = (int)(4 * bar.imageManager.getScaleY());
      // The incoming top and buttonHeight are ignored. The button is centered in the box with a
      // margin m, for example scale 1.5 gives m 6, top 3 and a height of boxHeight - 6.
      top = m / 2;
      buttonHeight = boxHeight - m;

      // Enlarge the button by 2 pixels on each side in the Nimbus look:
      if (Plaf.isNimbusLF()) {
         left -= 2;
         top -= 2;
         width += 4;
         buttonHeight += 4;
      }

      button.setBounds(left, top, width, buttonHeight);
   }

   /**
    * Computes various size metrics if not already computed.
    */
   private void measure() {
      // -1 marks the size as not yet measured. The first measurement is cached and never
      // refreshed, even if the text or icon changes later.
      if (preferredWidth != -1) {
         return;
      }
      Dimension d = button.getPreferredSize();
      preferredHeight = d.height;
      preferredWidth = d.width;
   }

   /**
    * Returns the preferred button width.
    */
   @Override
   int getWidth() {
      measure();
      // A hint of -1 uses the measured width, -2 returns -1, and any other value is pixels scaled
      // by X, for example 20 at scale 1.25 gives 25.
      return (widthHint == -1) ? preferredWidth : (widthHint == -2) ? -1 : (int)(widthHint * bar.imageManager.getScaleX());
   }

   /**
    * Returns the preferred button height.
    */
   int getHeight() {
      measure();
      return preferredHeight;
   }

   /**
    * Changes the font in the button.
    */
   @Override
   void setFont(Font bar) {
      button.setFont(bar);
   }

   /**
    * Changes the foreground color of the button.
    */
   @Override
   void setForeground(Color col) {
      button.setForeground(col);
   }

   /**
    * Changes the background color of the button.
    */
   @Override
   void setBackground(Color col) {
      button.setBackground(col);
   }
}
