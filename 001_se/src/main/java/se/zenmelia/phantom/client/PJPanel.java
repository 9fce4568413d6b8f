/*
 * A panel that handles its own mouse events for an associated PPanel. Each press sends a
 * keep-alive through the panel's applet. A press with button 2 or 3 shows the panel's context menu
 * if it has one and swallows the event. Once enableEventForwarding has been called, mouse and
 * motion events also go to the PPanel's handleMouseEvent after normal processing.
 */
package se.zenmelia.phantom.client;

import java.awt.AWTEvent;
import java.awt.LayoutManager;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

public class PJPanel extends JPanel {

   /**
    * Reference to {@code PPanel}
    */
   private PPanel ppanel;

   private boolean forwardEvents;

   public PJPanel( PPanel ppanel, LayoutManager layout ) {
      super( layout );
      this.ppanel = ppanel;

      // Lets processEvent receive mouse and motion events even with no listener registered.
      enableEvents( AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK );
   }

   void enableEventForwarding() {
      forwardEvents = true;
   }

   public PPanel getPPanel() {
      return this.ppanel;
   }

   public void setPPanel( PPanel ppanel ) {
      this.ppanel = ppanel;
   }

   @Override
   public boolean requestDefaultFocus() {
      // A panel tied to a PPanel declines default focus.
      if ( ppanel != null ) {
         return false;
      } else {
         return super.requestDefaultFocus();
      }
   }

   @Override
   public boolean isOptimizedDrawingEnabled() {
      // False tells Swing the children may overlap, so painting does not take the faster path that
      // assumes they don't.
      return false;
   }

   @Override
   protected void processEvent( AWTEvent event ) {

      if ( event instanceof MouseEvent ) {
         // The field is read once, so this event's handling uses the same panel throughout.
         PPanel panel = ppanel;
         MouseEvent me = (MouseEvent) event;
         int id = event.getID();

         if ( id == MouseEvent.MOUSE_PRESSED && panel != null ) {
            panel.getPhantomApplet().sendKeepAlive();

            if ( ( me.getModifiers() & ( MouseEvent.BUTTON2_MASK | MouseEvent.BUTTON3_MASK ) ) != 0 ) {
               // komponenten kan ha popup-meny

               PMenu menu = panel.getMenu();
               // The event is absorbed only when a popup menu exists; otherwise it goes on to
               // normal processing and forwarding.
               if ( menu.hasPopupMenu() ) {
                  menu.showContextMenu( me.getComponent(), me.getX(), me.getY() );
                  return; // absorb event
               }
            }
         }

         super.processEvent( event );

         if ( forwardEvents && panel != null ) {
            panel.handleMouseEvent( id, me );
         }
      } else {
         super.processEvent( event );
      }
   }
}
