package se.zenmelia.phantom.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import se.zenmelia.phantom.common.ThinBorder;
import se.zenmelia.phantom.common.Transaction;

/**
 * Base class for bar controls, optionally with a text label.
 */
class BarControl implements ItemListener, PropertyChangeListener {
   PJBar bar;
   int kind;
   int widthHint;
   int flags;
   PJLabel label;
   private Component boundComponent;
   private Component boundItem;
   boolean tooltipFromText;
   private int controlId;

   /**
    * Creates the control.
    */
   BarControl(PJBar bar, Transaction msg, boolean label) {
      this.bar = bar;
      // The fields are read in a fixed order: kind, width hint, flags. Subclasses read their own
      // data after these.
      kind = msg.readUShort(); // Control kind
      this.widthHint = msg.readShort(); // Width in number of characters or pixels
      flags = msg.readLong(); // Appearance and alignment flags
      if (!label) {
         return;
      }
      this.label = new PJLabel(bar.fontManager);
      this.label.setFont(bar.getFont());
      int align = SwingConstants.LEFT;
      // Bits 0x0c give the label alignment: 4 centers it, 8 right-aligns it, and 0 or 12
      // left-aligns it.
      switch (flags & 0xc) {
      case 4:
         align = SwingConstants.CENTER;
         break;
      case 8:
         align = SwingConstants.RIGHT;
         break;
      }
      this.label.setHorizontalAlignment(align);
      applyBorder(this.label);
   }

   /**
    * Adds the label control to the specified component.
    */
   void addTo(PJBarVisualComponent component) {
      if (label != null) {
         component.add(label);
      }
   }

   /**
    * Marks the specified component with a bounding border.
    */
   void applyBorder(JComponent component) {
      Border border;
      // Bits 0x03 select the border: values 0 to 2 give a ThinBorder with a different argument
      // each, and 3 gives no visible border.
      switch (flags & 3) {
      case 0:
         border = new ThinBorder(1);
         break;
      case 1:
         border = new ThinBorder(0);
         break;
      case 2:
         border = new ThinBorder(2);
         break;
      default:
         border = BorderFactory.createEmptyBorder();
         break;
      }
      component.setBorder(border);
   }

   /**
    * Converts the path name to a resource key suitable to look up the image resource.
    */
   static String toResourceKey(String tag) {
      char c;
      // Omit optional leading '!' or '%' prefix:
      if (!tag.isEmpty() && ((c = tag.charAt(0)) == '!' || c == '%')) {
         tag = tag.substring(1);
      }
      // Cut off after the first '.' and any digits following it:
      int end = tag.indexOf('.') + 1;
      int len = tag.length();
      while (end < len && (c = tag.charAt(end)) >= '0' && c <= '9') {
         end++;
      }
      return tag.substring(0, end).replace('.', '_').toUpperCase();
   }

   /**
    * Updates this control based on the specified message data; does nothing by default.
    */
   void readState(Transaction msg) {
   }

   /**
    * Executes a bar control command.
    */
   void handleCommand(int command) {
      // Commands 1 and 2 enable and disable the control, 3 hides it, and 4 shows it. Any other
      // command is ignored.
      boolean value;
      switch (command) {
      case 1:
         value = true;
         setEnabled(value);
         break;

      case 2:
         value = false;
         setEnabled(value);
         break;

      case 3:
         value = false;
         setVisible(value);
         break;

      case 4:
         value = true;
         setVisible(value);
         break;

      default:
         break;
      }
   }

   /**
    * Enables or disables the control.
    */
   void setEnabled(boolean enable) {
   }

   /**
    * Makes the control visible or invisible.
    */
   void setVisible(boolean visible) {
      if (label != null) {
         label.setVisible(visible);
      }
   }

   /**
    * Displays the specified text as the label value.
    */
   void setText(String text) {
      if (label != null) {
         label.setText(text);
      }
   }

   /**
    * Performs clean up.
    */
   void dispose() {
   }

   /**
    * Returns the underlying row height.
    */
   int getRowHeight() {
      return bar.getRowHeight();
   }

   /**
    * Returns the height of the control: one row unless a subclass needs more.
    */
   int getHeight() {
      return getRowHeight();
   }

   /**
    * Returns the intrinsic width of the control.
    */
   int getWidth() {
      // -2 means no intrinsic width. Without a label, any negative hint also returns -1, and a
      // non-negative hint counts as pixels.
      if (widthHint == -2) {
         return -1;
      }
      int width = widthHint;
      if (label == null) {
         return (width < 0) ? -1 : (int)(widthHint * bar.imageManager.getScaleX());
      }
      int charWidth = bar.getCharWidth();
      // With a label, the hint counts characters. A hint of -1 sizes to the current text, for
      // example "Ready" at charWidth 7 gives 35. Empty text falls back to 4 scaled characters.
      if (width == -1) {
         width = label.getText().length(); // Autosize to the text length
         if (width == 0) {
            width = (int)(4 * bar.imageManager.getScaleX());
         }
      }
      return width * charWidth;
   }

   /**
    * Sets the bounds of the underlying grid cell to match.
    */
   void layout(int left, int top, int width, int height, int rowHeight) {
      if (label == null) {
         return;
      }
      // Fit into the row unless flag 0x2000 is set:
      if ((flags & 0x2000) == 0) {
         int m = (int)(4 * bar.imageManager.getScaleY());
         top = m / 2;
         height = rowHeight - m;
      }
      label.setBounds(left, top, width, height);
   }

   /**
    * Logs a message to help isolate component messages.
    */
   void logMessage(String msg) {
      if (bar.parentPanel == null) {
         System.err.println("Bar control: " + msg);
      } else {
         bar.parentPanel.getPhantomApplet().logEvent(msg);
      }
   }

   /**
    * Loads the media resource specified that is installed with the applet.
    */
   ImageIcon loadIcon(String tag) {
      return bar.imageManager.getImage("Image/" + tag + ".gif");
   }

   /**
    * Loads the specified image resource.
    */
   ImageIcon loadImage(String fileName) {
      return bar.imageManager.getImage("Image/" + fileName + ".gif");
   }

   /**
    * Returns true if this is a spacer box.
    */
   boolean isSpacer() {
      return false;
   }

   /**
    * Changes the font in this control.
    */
   void setFont(Font bar) {
      if (label != null) {
         label.setFont(bar);
      }
   }

   /**
    * Changes the foreground color of the label.
    */
   void setForeground(Color col) {
      if (label != null) {
         label.setForeground(col);
      }
   }

   /**
    * Changes the background color of the label.
    */
   void setBackground(Color col) {
      if (label != null) {
         label.setBackground(col);
      }
   }

   /**
    * Looks up and connects the control to the runtime menubar item.
    */
   final void connectControl() {
      // Binding happens at most once, and only for a control that has something to bind to and a
      // parent panel present.
      if (boundComponent == null || boundItem != null || bar.parentPanel == null) {
         return;
      }
      try {
         Component component;
         PMenu menu = null;
         // IDs of 1000 and above refer to menu items; lower IDs refer to panel controls.
         if (controlId >= 1000) {
            menu = bar.parentPanel.getMenu();
            component = menu.getMenuItem(controlId);
         } else {
            component = bar.parentPanel.getControl(controlId).getComponent();
         }
         boundItem = component;
         updateEnabled();
         component.addPropertyChangeListener("enabled", this);
         component.addPropertyChangeListener("text", this);
         if (component instanceof JMenuItem) {
            JMenuItem menuItem = (JMenuItem)component;
            menuItem.addItemListener(this); // Propagate selected state symbol if any
            // Parent menus are also watched for their enabled state, because a disabled ancestor
            // disables this button too (see updateEnabled).
            while (true) {
               JMenu parent = menu.getParent(menuItem);
               if (parent == null || !(parent instanceof JMenuItem)) {
                  break;
               }
               menuItem = (JMenuItem)parent;
               menuItem.addPropertyChangeListener("enabled", this);
            }
         }
      } catch (Exception ignored) {
      }
   }

   /**
    * Binds the control to the specified action item.
    *
    * @param _component Component that consumes the action listener
    * @param _controlId Action item ID
    * @param icon Button icon
    */
   final void bindControl(Component _component, int _controlId, Icon icon) {
      // A negative ID means the control has no action item, so no binding is made.
      if (_controlId < 0) {
         return;
      }
      boundComponent = _component;
      controlId = _controlId;
      if (bar.editorMode && controlId >= 1000) {
         bar.parentPanel.getMenu().getMenuItem(controlId).setIcon(icon); // Display bitmap in design mode
      }
   }

   /**
    * Updates the enabled/disable state of the button.
    */
   private void updateEnabled() {
      // The bound item must be both enabled and visible, and for a menu item so must every
      // ancestor menu; the loop stops at the first one that fails.
      boolean enable = boundItem.isEnabled() && boundItem.isVisible();
      if (boundItem instanceof JMenuItem) {
         PMenu menu = bar.parentPanel.getMenu(); // Check parent chain as well:
         JMenuItem menuItem = (JMenuItem)boundItem;
         while (enable) {
            JMenu parent = menu.getParent(menuItem);
            if (parent == null || !(parent instanceof JMenuItem)) {
               break;
            }
            menuItem = (JMenuItem)parent;
            enable &= menuItem.isEnabled() && menuItem.isVisible();
         }
      }
      boundComponent.setEnabled(enable);
   }

   /**
    * Listens for text and enabled state updates of the bound item.
    */
   @Override
   public void propertyChange(PropertyChangeEvent evt) {
      try {
         String propName = evt.getPropertyName();
         if (propName.equals("text")) {
            if (evt.getSource() == boundItem) {
               // Once set, this flag stops later server text from overwriting the tooltip that now
               // follows the bound item's text.
               tooltipFromText = true;
               ((JComponent)boundComponent).setToolTipText((String)evt.getNewValue());
            }
         } else {
            updateEnabled();
         }
      } catch (Exception ignored) {
      }
   }

   /**
    * Propagates the selected state of the bound menu item to the bar button.
    */
   @Override
   public void itemStateChanged(ItemEvent evt) {
      if (boundComponent instanceof AbstractButton && boundItem instanceof JMenuItem) {
         ((AbstractButton)boundComponent).setSelected(((JMenuItem)boundItem).isSelected());
      }
   }
}
