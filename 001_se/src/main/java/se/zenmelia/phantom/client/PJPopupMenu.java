/*
 * Builds and shows context popup menus for a panel's components, adding text-editing items (undo,
 * redo, cut, copy, paste, delete, select all, copy panel) next to the menu's own items.
 * showAtComponent uses one shared empty menu and goes through show to showMenu. showMenu installs
 * the Windows-style UI when needed, strips edit items left from the last showing, redirects the
 * point to the focus owner, adds fresh edit items, keeps the menu on the desktop, shows it and
 * selects its first enabled item. The static reverseOrder flag is read by both the stripping and
 * the insertion code, so it should not change while a menu is reused. The applet is told through
 * onPopupMenuSoon that a popup is coming, and through onPopupMenuDisposed that it has gone.
 */
package se.zenmelia.phantom.client;

import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JSeparator;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.plaf.PopupMenuUI;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.undo.UndoManager;

public class PJPopupMenu extends JPopupMenu
{
   private final PPanel panel;
   /**
    * When true, edit items are appended after the menu's own items and stripped from the end; when
    * false, they are inserted from index 0 and stripped from the front.
    */
   public static boolean reverseOrder;
   /**
    * Created on first use and reused by every showAtComponent call, so its only content is the
    * edit items showMenu adds; the stripping loop clears the previous call's items.
    */
   private static JPopupMenu sharedMenu;
   
   /**
    * The Phantom UI is installed only on Windows without Nimbus, and not when the applet is an
    * editor; a null panel still gets it.
    */
   PJPopupMenu(PPanel panel)
   {
      this.panel = panel;
      
      if (Plaf.isWindows && !Plaf.isNimbusLF()
            && (panel == null || !panel.getPhantomApplet().isEditor()))
      {
         setUI(new PhantomPopupMenuUI(panel, this));
      }
      
      // Key events are enabled so that processKeyEvent receives them even when no key listener is
      // registered.
      enableEvents(AWTEvent.KEY_EVENT_MASK);
   }
   
      
   /**
    * On Windows, only key presses are passed to MenuNavigationUI; releases and typed events are
    * consumed so the default popup handling never sees them. Other platforms keep Swing's
    * handling.
    */
   protected void processKeyEvent(KeyEvent p_event)
   {
      if (!Plaf.isWindows)
      {
         super.processKeyEvent(p_event);
         return;
      }
      
      switch (p_event.getID())
      {
         case KeyEvent.KEY_PRESSED:
            MenuNavigationUI.handleKeyEvent(panel, p_event);
            break;
            
         default:
            p_event.consume();
      }
}
   
   
   
   
   
   
   /**
    * Returns what showMenu returns: false when the menu is already visible or ends up empty. A
    * component that is not a Container makes the cast throw, and the empty catch then leaves the
    * point unredirected.
    */
   static boolean showAtComponent(PPanel panel, Component component, int x, int y)
   {
		// Failures to find the focus owner are ignored.
		Component focus = null;
		try
		{
			focus = Plaf.findFocusOwner((Container)component);
		}
		catch (Exception p_ex)
		{
		}
		
		// When another component holds focus, the point is converted into its coordinates. For
		// example, (10, 20) over a child placed at (4, 5) becomes (6, 15), so the menu opens at
		// the same spot while the edit items act on the focused child.
		if (focus != null && focus != component)
		{
			Point point = SwingUtilities.convertPoint(component, x, y, focus);
			component = focus;
			x = point.x;
			y = point.y;
		}
		
		if (sharedMenu == null)
         sharedMenu = new JPopupMenu();
		
		return show(panel, sharedMenu, component, x, y);
   }
   

   
   

   
   
   /**
    * Entry point for menus built by callers; it always asks showMenu to redirect to the focus
    * owner.
    */
   public static boolean show(PPanel panel, JPopupMenu menu, Component component, int x, int y)
   {
      return showMenu(panel, menu, component, x, y, true);
   }
   
   
   

   
         private static boolean showMenu(PPanel panel, JPopupMenu menu, Component component,
                                         int x, int y, boolean convert)
         {
            final Phantom phantom = panel.getPhantomApplet();
            
            JRootPane rootPane = phantom.getRootPane();
            // The glass pane is made visible before the visibility check, so it is shown even when
            // the call returns false.
            rootPane.getGlassPane().setVisible(true);
            
            // A menu that is already showing is left alone, and onPopupMenuSoon is not called for
            // it.
            if (menu.isVisible())
               return false;
            
            
            phantom.onPopupMenuSoon();
            
            //--------------------------------------------------------------------
            // Make sure we have a proper UI before display menu.
            // Also remove editing menu items added the previous time the menu was used.
            //--------------------------------------------------------------------
            PopupMenuUI ui = menu.getUI();
            PhantomPopupMenuUI phantom_ui = null;
            // An installed Phantom UI is reused, otherwise a new one is set. phantom_ui stays null
            // off Windows or under Nimbus, and that skips the listener registration further down.
            if (Plaf.isWindows && !Plaf.isNimbusLF())
            {
               if (ui instanceof PhantomPopupMenuUI)
                  phantom_ui = (PhantomPopupMenuUI)ui;
               else
               {
                  phantom_ui = new PhantomPopupMenuUI(panel, menu);
                  menu.setUI(phantom_ui);
               }
            }

            // Removes leftover edit items together with the separator that follows each one (or
            // precedes it with reverseOrder), stopping at the first non-edit component. With
            // reverseOrder and [A, sep, Cut, Copy], the first pass removes Copy, and index 2 is
            // then Cut, not a separator. The next pass removes Cut and then the separator at index
            // 1, and A stops the loop.
            while (menu.getComponentCount() > 0)
            {
               int nr = reverseOrder ? menu.getComponentCount() - 1: 0;
               Component c = menu.getComponent(nr);
               if (!(c instanceof EditMenuItem))
                  break;
               
               menu.remove(nr);
               nr = reverseOrder ? nr - 1: 0;
               if (menu.getComponentCount() > 0 && menu.getComponent(nr) instanceof JSeparator)
                  menu.remove(nr);
            }
            //--------------------------------------------------------------------
            
            
            if (convert)
            {
					// Failures to find the focus owner are ignored.
					Component focus = null;
					try
					{
						focus = Plaf.findFocusOwner((Container)component);
					}
					catch (Exception p_ex)
					{
					}

					if (focus != null && focus != component)
					{
						Point point = SwingUtilities.convertPoint(component, x, y, focus);
						component = focus;
						x = point.x;
						y = point.y;
					}
            }

            
            //--------------------------------------------------------------------
            // Add any editing menu items to the menu.
            //--------------------------------------------------------------------
            if ((phantom.isEditor() 
                    || panel.getRuntime().isRuntimeOnly())
                  && panel.isMainPanel)
            {
               // Skip editing, unless the main screen is displayed.
            }
            else
            {
               
               // Edit items are added only in mode 1 or 2; undo and redo also need mode 2.
               int n = phantom.editMode;
               if (n == 1 || n == 2)
               {
                  // anchor is the insertion index and grows after every add, so the items keep
                  // their order. It starts at 0, or at the current count with reverseOrder so the
                  // items go after the menu's own.
                  int anchor = 0;
                  int count = menu.getComponentCount();
                  if (reverseOrder)
                     anchor = count;
                  
                  if (component instanceof JTextComponent && component.isEnabled())
                  {
                     JTextComponent text_comp = (JTextComponent)component;
                     boolean text_marked = text_comp.getSelectedText() != null;
                     boolean text_modifiable = text_comp.isEditable() && text_comp.isEnabled();
                     Document document = text_comp.getDocument();
                     //--------------------------------------------------------------------
                     // Get the components undo manager, if any.
                     //--------------------------------------------------------------------
                     UndoManager undo_manager = null;
                     // An undo manager comes only from these three text types; any other text
                     // component gets no Undo or Redo.
                     if (text_comp instanceof PJEntryField)
                        undo_manager = ((PJEntryField)text_comp).undoManager;
                     else if (text_comp instanceof LimitedTextArea)
                        undo_manager = ((LimitedTextArea)text_comp).undoManager;
                     else if (text_comp instanceof PJListBox.CellEditor)
                        undo_manager = ((PJListBox.CellEditor)text_comp).undoManager;
                     //--------------------------------------------------------------------
                     
                     
                     if (reverseOrder && count > 0)
                        menu.add(new JSeparator(), anchor++);
                     
                     
                     //--------------------------------------------------------------------
                     // Add Undo and Redo item, if this text component support undo.
                     //--------------------------------------------------------------------
                     if (undo_manager != null && n == 2)
                     {
                        EditMenuItem item;
                        
                        menu.add(item = new EditMenuItem(
                                                         text_comp, 
                                                         LocalizedText.getText(39, "~Undo"),
                                                         EditMenuItem.UNDO), anchor++);
                        item.undoManager = undo_manager;
                        // Undo and Redo also need the field to be editable and enabled, not just
                        // an undo manager with history.
                        item.setEnabled(text_modifiable && undo_manager.canUndo());
                        
                        menu.add(item = new EditMenuItem(
                                                         text_comp, 
                                                         LocalizedText.getText(40, "~Redo"),
                                                         EditMenuItem.REDO), anchor++);
                        item.undoManager = undo_manager;
                        item.setEnabled(text_modifiable && undo_manager.canRedo());
                        
                        menu.add(new JSeparator(), anchor++);
                     }
                     //--------------------------------------------------------------------
                     
                     
                     //--------------------------------------------------------------------
                     // Add standard editing items (cut, copy, ...)
                     //--------------------------------------------------------------------
                     EditMenuItem item;
                     
                     menu.add(item = new EditMenuItem(
                                                      text_comp, 
                                                      LocalizedText.getText(41, "Cu~t"),
                                                      EditMenuItem.CUT), anchor++);
                     // Cut needs a selection in an editable, enabled field, while Copy needs only
                     // a selection.
                     item.setEnabled(text_marked && text_modifiable);

                     menu.add(item = new EditMenuItem(
                                                      text_comp, 
                                                      LocalizedText.getText(42, "~Copy"),
                                                      EditMenuItem.COPY), anchor++);
                     item.setEnabled(text_marked);
                     
                     menu.add(item = new EditMenuItem(
                                                      text_comp, 
                                                      LocalizedText.getText(43, "~Paste"),
                                                      EditMenuItem.PASTE), anchor++);
                     // Paste is enabled only when the clipboard holds a string and the field can
                     // be modified.
                     item.setEnabled(text_modifiable && Plaf.getClipboardString() != null);
                     
                     menu.add(item = new EditMenuItem(
                                                      text_comp, 
                                                      LocalizedText.getText(44, "~Delete"),
                                                      EditMenuItem.DELETE), anchor++);
                     item.setEnabled(text_marked);
                     
                     menu.add(new JSeparator(), anchor++);
                     
                     menu.add(item = new EditMenuItem(
                                                      text_comp, 
                                                      LocalizedText.getText(45, "Select ~All"),
                                                      EditMenuItem.SELECT_ALL), anchor++);
                     // Select All is offered only when the document has text.
                     item.setEnabled(document.getLength() > 0 && text_comp.isEnabled());
                     //--------------------------------------------------------------------
                  }
                  else if (component instanceof PJMuLineLabel)
                  {
                     EditMenuItem item;
                     menu.add(item = new EditMenuItem(
                                                      null,
                                                      LocalizedText.getText(42, "~Copy"),
                                                      EditMenuItem.COPY), anchor++);
                     // The target is null here, so actionPerformed's COPY branch calls
                     // label.copy() instead.
                     item.label = (PJMuLineLabel)component;
                  }
                  
                  
                  // Offer copying the whole panel, unless running runtime only.
                  if (!panel.getRuntime().isRuntimeOnly())
                  {
                     // A separator goes before Copy panel only when anchor > 0. That means edit
                     // items were already inserted in forward order, or, with reverseOrder, the
                     // menu already had items.
                     if (anchor > 0)
                        menu.add(new JSeparator(), anchor++);
                     
                     EditMenuItem item;
                     menu.add(item = new EditMenuItem(
                                                      null,
                                                      LocalizedText.getText(49, "C~opy panel"),
                                                      EditMenuItem.COPY_PANEL), anchor++);
                     item.panel = panel;
                  }
                  
                  // In forward order, this separator divides the edit items from the menu's own
                  // items that follow; it is also the separator the stripping loop removes after
                  // the last edit item next time.
                  if (anchor > 0 && menu.getComponentCount() > anchor && !reverseOrder)
                     menu.add(new JSeparator(), anchor);
               }
            }
            //--------------------------------------------------------------------
            
            
            if (menu.getComponentCount() == 0)
            {
               // An empty menu is not shown, and the disposal notice balances the onPopupMenuSoon
               // call made earlier.
               phantom.onPopupMenuDisposed();
               return false;
            }
        
        
            // If focus shall be shifted to the panel holding the component,
            // find the 'component' and pass it below.
            Component to_focus = component;
            // The focus target is the control's own component when it is focusable, enabled and
            // visible. Otherwise it is the most recent focus owner of the control's panel, moving
            // up from a notebook page to the panel that hosts it.
            PControl pcontrol = PFocusManager.getPControl(to_focus);
            if (pcontrol != null)
            {
               JComponent jcomp = (JComponent)pcontrol.getComponent();
               if (jcomp.isFocusable() && jcomp.isEnabled() && jcomp.isVisible())
               {
                  to_focus = jcomp;
               }
               else
               {
                  PPanel ppanel = pcontrol.getPPanel();
                  if (ppanel.isNoteBookPage())
                     ppanel = ppanel.getHostControl().getPPanel();
                  
                  Component c = ppanel.getMostRecentFocusOwner();
                  if (c != null)
                     to_focus = c;
               }
            }
        
            
            
        
        
        
            // The point goes to screen coordinates for clamping and is then converted back,
            // because show takes coordinates relative to the invoker.
            Point point = new Point(x, y);
            SwingUtilities.convertPointToScreen(point, component);
            keepOnDesktop(menu, point, component);
            SwingUtilities.convertPointFromScreen(point, component);
            
            
            // The UI is registered as key and popup listener on each show, once, and only when a
            // Phantom UI is in use.
            if (phantom_ui != null)
            {
               phantom_ui.rememberFocusTarget(to_focus);
               // Removing before adding keeps exactly one registration when the same menu is shown
               // again.
               menu.removeKeyListener(phantom_ui);
               menu.addKeyListener(phantom_ui);
               menu.removePopupMenuListener(phantom_ui);
               menu.addPopupMenuListener(phantom_ui);
            }
            
            
            menu.show(component, point.x, point.y);
            
            //---------------------------------------------------------------
            // Make sure there is a listener that detects when the popup menu
            // is hidden.
            //---------------------------------------------------------------
            menu.addComponentListener(new ComponentAdapter()
               {
                  // The listener removes itself on the first hide, so repeated showings don't pile
                  // up listeners, and it sends the disposal notice that matches onPopupMenuSoon.
                  public void componentHidden(ComponentEvent p_event)
                  {
                     p_event.getComponent().removeComponentListener(this);
                     phantom.onPopupMenuDisposed();
                  }
               });
            //---------------------------------------------------------------
            
            
            
            Plaf.setFocus(menu);
            
            // Select the first enabled and visible menu item.
            for (MenuElement me : menu.getSubElements())
            {
               if (me instanceof JMenuItem)
               {
                  JMenuItem item = (JMenuItem)me;
                  if (item.isEnabled() && item.isVisible())
                  {
                     // A selection path from the menu to the item highlights the first usable
                     // entry as soon as the menu opens.
                     MenuElement [] path = new MenuElement [] {menu, item};
                     MenuSelectionManager.defaultManager().setSelectedPath(path);
                     break;
                  }
               }
            }
            
            
            return true;
         }

   
   
         
         /**
          * Carries one edit action. showMenu sets target for text actions, undoManager for Undo
          * and Redo, label for copying a label and panel for Copy panel, and actionPerformed uses
          * only the field its action needs.
          */
         static class EditMenuItem extends JMenuItem implements ActionListener
         {
            final static int UNDO         = 0;
            final static int REDO         = 1;
            final static int CUT          = 3;
            final static int COPY         = 4;
            final static int PASTE        = 5;
            final static int DELETE       = 6;
            final static int SELECT_ALL   = 7;
            final static int COPY_PANEL   = 8;
            
            int action;
            JTextComponent target;
            UndoManager undoManager;
            PPanel panel;
            PJMuLineLabel label;
            
            
            EditMenuItem(JTextComponent c, String p_label, int p_action)
            {
               // The label goes through Mnemonic, which supplies the shown text and sets the
               // item's mnemonic.
               Mnemonic mnemonic = new Mnemonic(p_label);
               super.setText(mnemonic.getText());
               mnemonic.setMnemonic(this);
               addActionListener(this);
               target = c;
               action = p_action;
            }
            
            
            public void actionPerformed(ActionEvent p_event)
            {
               // Any exception from the action, such as an undo with no history, is caught and
               // ignored, so the click has no effect.
               try
               {
                  switch (action)
                  {
                     case UNDO:        undoManager.undo();      break;
                     case REDO:        undoManager.redo();      break;
                     case CUT:         target.cut();            break;
                     
                     case COPY:
                        if (label != null)
                           label.copy();
                        else
                           target.copy();
                        
                        break;
                        
                     case PASTE:       target.paste();            break;
                     case DELETE:      target.replaceSelection(""); break;
                     case SELECT_ALL:  target.selectAll();          break;
                     case COPY_PANEL:  panel.copyPanel(true); break;
                  }
               }
               catch (Exception ex) {}
            }
            
         }
         
         
         
         
         
   /**
    * Moves the point, in screen coordinates, left or up so the menu's preferred size fits the
    * desktop bounds, then right or down if that passed the left or top edge. With bounds
    * (0,0,1920,1080) and a 200x300 menu at (1800, 900), east is 2000 > 1920, giving x = 1720, and
    * south is 1200 > 1080, giving y = 780.
    */
   private static void keepOnDesktop(JPopupMenu menu, Point point, Component component)
   {
      // Find the Window that the 'component' is placed within.
      Component comp = component;
      // Climbs the parents to the enclosing Window or Applet; comp ends up null when there is no
      // such ancestor.
      while (comp != null && !(comp instanceof Window) && !(comp instanceof Applet))
         comp = comp.getParent();
      
      Rectangle screen_bounds = Plaf.getDesktopBounds(comp);
      
      Dimension pref_size = menu.getPreferredSize();
      int west = point.x;
      int north = point.y;
      int east = west + pref_size.width;
      int south = north + pref_size.height;
      int screen_east = screen_bounds.x + screen_bounds.width;
      int screen_south = screen_bounds.y + screen_bounds.height;

      if (east > screen_east)
         point.x = screen_east - pref_size.width;
      // This check runs after the right-edge shift, so a menu wider than the desktop starts at the
      // left edge.
      if (point.x < screen_bounds.x)
         point.x = screen_bounds.x;
      
      if (south > screen_south)
         point.y = screen_south - pref_size.height;
      if (point.y < screen_bounds.y)
         point.y = screen_bounds.y;
   }
   
}
