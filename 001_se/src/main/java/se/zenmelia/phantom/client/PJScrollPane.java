/*
 * Scroll pane that holds a PJPanel laid out by ControlLayout for its owning PPanel, with a
 * 16-pixel scroll step and an empty border when none is given. It removes the pane's Page Up, Page
 * Down, Ctrl+Page Up, Ctrl+Page Down, Ctrl+Home and Ctrl+End bindings when built and again after
 * every UI update.
 */
package se.zenmelia.phantom.client;

import java.awt.AWTEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.border.Border;

public class PJScrollPane extends JScrollPane
{
   private PJPanel panel;
   private PPanel owner;
   
   
   public PJScrollPane(PPanel p_owner, Border p_border)
   {
      owner = p_owner;
      getHorizontalScrollBar().setUnitIncrement(16);
      getVerticalScrollBar().setUnitIncrement(16);
      
      // With a null owner no panel is created, and the viewport view is set to null.
      if (p_owner != null)
         panel = new PJPanel(p_owner, new ControlLayout(p_owner));
      
      if (p_border == null)
         p_border = BorderFactory.createEmptyBorder();
         
      
      setBorder(p_border);
      setViewportView(panel);
      
      enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
      unregisterPageKeys();
   }
   


   private void unregisterPageKeys()
   {
      unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0));
      unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0));
      unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, InputEvent.CTRL_DOWN_MASK));
      unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, InputEvent.CTRL_DOWN_MASK));
      unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, InputEvent.CTRL_DOWN_MASK));
      unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_END, InputEvent.CTRL_DOWN_MASK));
   }
   
   
   /**
    * A look-and-feel update can install the paging bindings again, so they are removed once more
    * after it.
    */
   public void updateUI()
   {
      super.updateUI();
      unregisterPageKeys();
   }

   
   public boolean isOpaque() { return true; }
   
   
   
   PJPanel getPanel() { return panel; }
   PPanel getOwner() { return owner; }
}
