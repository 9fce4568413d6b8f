/*
 * A menu whose key handling is replaced on Windows: key presses go to MenuNavigationUI together
 * with the owning PPanel, and every other key event is consumed. On other platforms JMenu's own
 * handling runs. Under Nimbus the menu and its popup take the UI's default font, and the menu
 * reports its font as set.
 */
package se.zenmelia.phantom.client;

import java.awt.event.KeyEvent;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;
import javax.swing.plaf.MenuItemUI;

public class PJMenu extends JMenu {
   private final PPanel ppanel;

   public PJMenu( PPanel ppanel, String text ) {
      super( text );
      this.ppanel = ppanel;
   }

   /**
    * JMenu usually does not complete keyevents, but fire them to possible shortcuts.
    */
   @Override
   protected void processKeyEvent( KeyEvent e ) {
      if ( !Plaf.isWindows ) {
         super.processKeyEvent( e );
      } else {
         int id = e.getID();
         // Releases and typed events are dropped here, so only presses reach the navigation
         // handler.
         if ( id != KeyEvent.KEY_PRESSED ) {
            // pass on only key down
            e.consume();
         } else {
            MenuNavigationUI.handleKeyEvent( ppanel, e );
         }
      }
   }

   @Override
   public void setUI( MenuItemUI ui ) {
      super.setUI( ui );

      // setUI runs on every look-and-feel change, so the Nimbus default font is applied again each
      // time, and the popup is given the same font.
      if ( Plaf.isNimbusLF() ) {
         setFont( UIManager.getFont( "defaultFont" ) );
         JPopupMenu popupMenu = getPopupMenu();
         if ( popupMenu != null ) {
            popupMenu.setFont( getFont() );
         }
      }
   }

   @Override
   public boolean isFontSet() {
      // disable Nimbus LAF font borrowing
      return super.isFontSet() || Plaf.isNimbusLF();
   }
}
