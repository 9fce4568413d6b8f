/*
 * Drives keyboard navigation through menu bars, popups and submenus by reading the selected path
 * from the default MenuSelectionManager, building a changed copy and setting it back. A path has
 * the shape bar, menu, popup, item, and so on, with each submenu adding a menu and its popup.
 * handleKeyEvent is the entry point for key presses: it handles Alt and F10, the arrow keys,
 * Escape, Enter and Space, and mnemonic or first-letter jumps. The private helpers share no state
 * except that path. The constructor installs the popup UI and font, and the empty keyboard-action
 * overrides keep BasicMenuUI from registering its own bindings.
 */
package se.zenmelia.phantom.client;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.KeyEvent;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.plaf.basic.BasicMenuUI;

class MenuNavigationUI extends BasicMenuUI
{
   MenuNavigationUI(PPanel frame, JMenu menu, Font font)
   {
      PhantomPopupMenuUI.install(frame, menu.getPopupMenu());
      menu.setFont(font);
   }
   
   /**
    * Left empty so the only keyboard handling is handleKeyEvent's.
    */
   @Override
   protected void installKeyboardActions()
   {
   }
   
   @Override
   protected void uninstallKeyboardActions()
   {
   }
   
   /**
    * Returns the first enabled and visible element at or after index, or null if there is none. An
    * index at or past the end also gives null. Every element must be a Component, because of the
    * cast.
    */
   static MenuElement findEnabledForward(MenuElement[] elts, int index)
   {
      int length = elts.length;
      for (int i = index; i < length; i++) {
         Component comp = (Component)elts[i];
         if (comp.isEnabled() && comp.isVisible())
            return (MenuElement)comp;
      }
      return null;
   }
   
   /**
    * Mirror of findEnabledForward, scanning down from index. An index of -1 gives null without
    * checking anything, which is what the callers' wrap-around fallback relies on.
    */
   private static MenuElement findEnabledBackward(MenuElement[] elts, int index)
   {
      for (int i = index; i >= 0; i--) {
         Component comp = (Component)elts[i];
         if (comp.isEnabled() && comp.isVisible())
            return (MenuElement)comp;
      }
      return null;
   }
   
   static void handleKeyEvent(PPanel owner, KeyEvent e)
   {
      // A key another handler has already used must not move the menu selection as well.
      if (e.isConsumed())
         return;
      
      boolean ctrl = e.isControlDown();
      boolean alt = e.isAltDown();
      int keyCode = e.getKeyCode();
      
      // Alt, or F10 when neither flag disables it, closes the menus. The clear is deferred so it
      // runs after this event has been dispatched.
      if (keyCode == KeyEvent.VK_ALT || 
         (keyCode == KeyEvent.VK_F10 && (!Phantom.f10Disabled && !Phantom.f22Disabled))) {
         e.consume();
         EventQueue.invokeLater(() -> PFocusManager.clearSelectedMenuPath());
         return;
      }
      
      // Navigation keys act only with no modifiers; with any modifier held they fall through to
      // mnemonic matching.
      if (!ctrl && !alt && !e.isShiftDown())
         switch (keyCode) {
         case KeyEvent.VK_ESCAPE:
            popMenuLevel();
            e.consume();
            return;
            
         case KeyEvent.VK_DOWN:
            selectNext();
            e.consume();
            return;
            
         case KeyEvent.VK_UP:
            selectPrevious();
            e.consume();
            return;
            
         case KeyEvent.VK_RIGHT:
            openSubmenu();
            e.consume();
            return;
            
         case KeyEvent.VK_LEFT:
            closeSubmenu();
            e.consume();
            return;
            
         case KeyEvent.VK_ENTER:
         case KeyEvent.VK_SPACE:
            activateSelected();
            e.consume();
            return;
         }
      
      char key = e.getKeyChar();
      // Keys with no character, such as function keys, cannot match a mnemonic.
      if (key == KeyEvent.CHAR_UNDEFINED || key == '\0')
         return;
      
      key = Character.toUpperCase(key);

      // Find menu element with matching mnemonic
      
      MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
      int plength = path.length;
      if (plength < 2)
         return;
      
      // When a popup ends the path, the current item is the menu that owns it and the search runs
      // among its siblings. For example, bar, menu, popup shortens to bar, menu.
      if (path[plength - 1] instanceof JPopupMenu) {
         if (--plength < 2)
            return;
         MenuElement[] dup = new MenuElement[plength];
         System.arraycopy(path, 0, dup, 0, plength);
         path = dup;
      }
      
      MenuElement cursel = path[plength - 1];
      MenuElement parent = path[plength - 2];
      
      // index is the slot after the current selection, or 0 if it is not found, so each search
      // starts just past the current item. Repeated presses of one letter therefore step through
      // every item sharing it.
      MenuElement[] subs = parent.getSubElements();
      int scount = subs.length;
      int index = 0;

      for (int i = 0; i != scount; i++)
         if (subs[i] == cursel) {
            index = i + 1;
            break;
         }

      int found = 0;
      int firstMn = -1;
      boolean forward = false;
      index %= scount;
      int i = index;
      // Walks the items once in a circle, starting at index. It keeps the first match in firstMn
      // and stops at the second, so found ends as 0, 1 or 2. forward is true when the first match
      // was reached without wrapping. For example, with 5 items, the current one at 3 and a match
      // at 1, i runs 4, 0, 1, and forward is false.
      do {
         Component comp = (Component)subs[i];
         if (comp instanceof JMenuItem && comp.isEnabled() &&
            comp.isVisible() != false && key == Character.toUpperCase((char)((JMenuItem)comp).getMnemonic())) {

            found++;
            if (found != 1)
               break;
            firstMn = i;
            forward = (i >= index);
         }
         i = (i + 1) % scount;
      } while (i != index);
      
      // At the top level with Alt alone, the owner is asked twice through dispatchShortcut: first
      // with the fourth argument true, then with it false. A forward mnemonic match in the bar
      // wins over the owner: found is raised to 2 so the menu is selected but not opened.
      // Otherwise the owner's shortcut runs and the menus close.
      if (plength == 2 && alt && !ctrl && owner != null &&
         owner.dispatchShortcut(new MnemonicKey((char)key), null, false, true, found > 0)) {
         if (forward && found != 0) {
            if (found == 1)
               found++;
         } else {
            e.consume();
            PFocusManager.clearSelectedMenuPath();
            owner.dispatchShortcut(new MnemonicKey((char)key), null, false, false, found > 0);
            return;
         }
      }
      
      // No mnemonic matched, so match the first letter of the item texts
      if (found == 0) {
         // Same circular search as above, but it compares the first character of each item's text.
         i = index;
         firstMn = -1;
         found = 0;
         do {
            Component comp = (Component)subs[i];
            if (comp instanceof JMenuItem && comp.isEnabled() && comp.isVisible()) {
               String text = ((JMenuItem)comp).getText();
               if (text != null && text.length() > 0 && key == Character.toUpperCase(text.charAt(0))) {
                  found++;
                  if (found != 1)
                     break;
                  firstMn = i;
                  forward = (i >= index);
               }
            }
            i = (i + 1) % scount;
         } while (i != index);
      }
      
      if (found == 0)
         return;
      
      e.consume();
      
      // Replaces the last path element with the match. A single match is opened or run at once,
      // while several matches only move the selection.
      path[plength - 1] = subs[firstMn];
      MenuSelectionManager.defaultManager().setSelectedPath(path);
      
      if (found == 1) {
         if (subs[firstMn] instanceof JMenu) {
            if (((JMenu)subs[firstMn]).isTopLevelMenu())
               activateSelected();
            else
               openSubmenu();
         } else
            activateSelected();
      }
   }

   /**
    * Escape backs out one level: the last element is dropped, and so is a popup left at the end.
    * For example, bar, menu, popup, item becomes bar, menu. A path of two or fewer elements closes
    * the menus entirely.
    */
   private static void popMenuLevel()
   {
      MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
      int plength = path.length - 1;
      if (plength <= 1) {
         PFocusManager.clearSelectedMenuPath();
         return;
      }
      if (plength > 1 && path[plength - 1] instanceof JPopupMenu)
         --plength;
      MenuElement[] dup = new MenuElement[plength];
      System.arraycopy(path, 0, dup, 0, plength);
      MenuSelectionManager.defaultManager().setSelectedPath(dup);
   }

   /**
    * Acts on the last path element. A popup selects its first item. A submenu with an enabled item
    * is opened. Any other menu gets its popup appended, and a top-level menu then selects its
    * first item. A plain item closes the menus before doClick, so its action runs with no menu
    * open, and it is disarmed afterwards.
    */
   static void activateSelected()
   {
      MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
      int length = path.length;
      if (length > 0) {
         Component cc = (Component)path[length - 1];
         if (cc instanceof JPopupMenu)
            selectNext();
         else
            if (cc instanceof JMenu) {
               JMenu menu = (JMenu)cc;
               JPopupMenu popup = menu.getPopupMenu();
               if (!menu.isTopLevelMenu() && findEnabledForward(popup.getSubElements(), 0) != null)
                  openSubmenu();
               else {
                  MenuElement[] dup = new MenuElement[length + 1];
                  System.arraycopy(path, 0, dup, 0, length);
                  dup[length] = popup;
                  MenuSelectionManager.defaultManager().setSelectedPath(dup);
                  if (menu.isTopLevelMenu())
                     selectNext();
               }
            } else
               if (cc instanceof JMenuItem) {
                  JMenuItem item = (JMenuItem)cc;
                  if (item.isVisible() && item.isEnabled()) {
                     PFocusManager.clearSelectedMenuPath();
                     item.doClick();
                     item.setArmed(false);
                  }
            }
      }
   }

   /**
    * Down arrow. With only bar and menu in the path it opens that menu. Under a popup or bar it
    * moves to the next enabled sibling and wraps to the first. When the parent is a JMenu, the
    * last element is its popup, so the first enabled item is appended.
    */
   private static void selectNext()
   {
      MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
      int length = path.length;

      // This check looks for PhantomMenuBar, while selectPrevious checks for any JMenuBar.
      if (length == 2 && path[0] instanceof PhantomMenuBar) {
         activateSelected();
         return;
      }

      if (length > 1) {
         MenuElement parent = path[length - 2];
         if (!(parent instanceof JMenu)) {
            MenuElement[] subs = parent.getSubElements();
            for (int i = subs.length - 1; i >= 0; i--)
               if (subs[i] == path[length - 1]) {
                  MenuElement rr = findEnabledForward(subs, i + 1);
                  if (rr == null)
                     rr = findEnabledForward(subs, 0);
                  if (rr != null) {
                     path[length - 1] = rr;
                     MenuSelectionManager.defaultManager().setSelectedPath(path);
                  }
                  break;
               }
         } else {
            MenuElement[] subs = path[length - 1].getSubElements();
            if (subs.length > 0) {
               MenuElement[] dup = new MenuElement[length + 1];
               System.arraycopy(path, 0, dup, 0, length);
               dup[length] = findEnabledForward(subs, 0);
               if (dup[length] != null)
                  MenuSelectionManager.defaultManager().setSelectedPath(dup);
            }
         }
      }
   }

   /**
    * Up arrow, the mirror of selectNext. It moves to the previous enabled sibling, wraps to the
    * last, and under an open popup selects its last enabled item.
    */
   private static void selectPrevious()
   {
      MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
      int length = path.length;

      if (length == 2 && path[0] instanceof JMenuBar) {
         activateSelected();
         return;
      }

      if (length > 1) {
         MenuElement parent = path[length - 2];
         if (!(parent instanceof JMenu)) {
            MenuElement[] subs = parent.getSubElements();

            for (int i = subs.length - 1; i >= 0; i--)
               if (subs[i] == path[length - 1]) {
                  // For the first item i - 1 is -1, so the first lookup returns null and the
                  // search wraps to the end.
                  MenuElement rr = findEnabledBackward(subs, i - 1);
                  if (rr == null)
                     rr = findEnabledBackward(subs, subs.length - 1);

                  if (rr != null) {
                     path[length - 1] = rr;
                     MenuSelectionManager.defaultManager().setSelectedPath(path);
                  }
                  break;
               }
         } else {
            MenuElement[] subs = path[length - 1].getSubElements();
            if (subs.length > 0) {
               MenuElement[] dup = new MenuElement[length + 1];
               System.arraycopy(path, 0, dup, 0, length);
               dup[length] = findEnabledBackward(subs, subs.length - 1);

               if (dup[length] != null) {
                  MenuSelectionManager.defaultManager().setSelectedPath(dup);
               }
            }
         }
      }
   }

   /**
    * Right arrow. On an enabled submenu it appends the popup and its first enabled item; a popup
    * with no elements leaves the path unchanged. Otherwise, in a menu bar, it moves to the next
    * top-level menu, wrapping to the first.
    */
   private static void openSubmenu()
   {
      MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
      int length = path.length;

      if (length == 0) {
         return;
      }

      MenuElement el = path[length - 1];

      if (el instanceof JMenu) {
         JMenu menu = (JMenu)el;

         if (menu.isEnabled() && !menu.isTopLevelMenu()) {
            MenuElement[] dup;

            dup = new MenuElement[length + 2];
            System.arraycopy(path, 0, dup, 0, length);
            dup[length] = menu.getPopupMenu();
            MenuElement[] newSubs = dup[length].getSubElements();
            if (newSubs.length > 0) {
               dup[length + 1] = findEnabledForward(newSubs, 0);
               MenuSelectionManager.defaultManager().setSelectedPath(dup);
            }
            return;
         }
      }

      if (path[0] instanceof JMenuBar) {
         // A path longer than three that ends in a popup is an open submenu with nothing selected
         // in it, so its first item is selected rather than changing menus.
         if (length > 3 && el instanceof JPopupMenu) {
            activateSelected();
            return;
         }

         if (length > 1) {
            MenuElement[] subs = path[0].getSubElements();

            for (int i = subs.length - 1; i >= 0; i--)
               if (subs[i] == path[1]) {
                  MenuElement rr = findEnabledForward(subs, i + 1);
                  if (rr == null)
                     rr = findEnabledForward(subs, 0);
                  selectElement(path, rr);
                  break;
               }
         }
      }
   }

   /**
    * Left arrow. Inside a submenu it closes one level and leaves the submenu itself selected. For
    * example, bar, M, P, subM, subP, item loses two elements and bar, M, P, subM, subP loses one,
    * and both end as bar, M, P, subM. Otherwise it moves to the previous top-level menu in the
    * bar, wrapping to the last.
    */
   private static void closeSubmenu()
   {
      MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
      int length = path.length;

      if (length >= 3) {
         int drop = 0;
         Component cc = (Component)path[length - 3];
         if (cc instanceof JMenu && !((JMenu)cc).isTopLevelMenu())
            drop = 2;
         else
            if ((cc = (Component)path[length - 2]) instanceof JMenu
               && !((JMenu)cc).isTopLevelMenu())
               drop = 1;
         
         if (drop > 0) {
            int nlength = length - drop;
            MenuElement[] dup = new MenuElement[nlength];
            System.arraycopy(path, 0, dup, 0, nlength);
            MenuSelectionManager.defaultManager().setSelectedPath(dup);
            return;
         }
      }

      if (length > 0 && path[0] instanceof JMenuBar && length > 1) {
         MenuElement[] subs = path[0].getSubElements();
         for (int i = subs.length - 1; i >= 0; i--) {
            if (subs[i] == path[1]) {
               MenuElement rr = findEnabledBackward(subs, i - 1);
               if (rr == null)
                  rr = findEnabledBackward(subs, subs.length - 1);
               selectElement(path, rr);
               break;
            }
         }
      }
   }
   
   /**
    * Selects a top-level menu next to the current one. From a two-element path the new menu is
    * only highlighted. From a deeper path the menu is opened as well: its popup is appended, and
    * its first enabled item too if there is one. menu must be a JMenu whenever the path is longer
    * than two.
    */
   private static void selectElement(MenuElement[] path, MenuElement menu)
   {
      MenuElement[] dup;
      
      if (menu == null)
         return;
      
      if (path.length == 2)
         dup = new MenuElement[2];
      else {
         MenuElement popup = ((JMenu)menu).getPopupMenu();
         MenuElement mc = null;
         MenuElement[] newSubs =
            popup.getSubElements();
         if (newSubs.length > 0) {
            mc = findEnabledForward(newSubs, 0);
         }
         if (mc != null) {
            dup = new MenuElement[4];
            dup[3] = mc;
         } else {
            dup = new MenuElement[3];
         }
         dup[2] = popup;
      }
      dup[0] = path[0];
      dup[1] = menu;
      MenuSelectionManager.defaultManager().setSelectedPath(dup);
   }
}
