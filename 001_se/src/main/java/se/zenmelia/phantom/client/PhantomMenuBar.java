/*
 * A menu bar that wraps its menus onto several rows with a left-aligned flow layout and draws its
 * own two-line bottom border. On Windows it sends key presses to MenuNavigationUI and swallows
 * other key events. Its height depends on its width, so each paint compares the size with the last
 * one seen. After any change, and after any state change of the window it listens to, it schedules
 * a later relayout of the whole root pane and its parent chain.
 */
package se.zenmelia.phantom.client;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JRootPane;

class PhantomMenuBar extends JMenuBar implements WindowStateListener
{
   private static final Insets menuMargin = new Insets(0, 3, 0, 3);
   
   private final PPanel panel;
   /**
    * Replaces the JMenuBar border, which the constructor turns off. It adds 2 pixels to the
    * preferred height to make room for the two lines drawn in paint.
    */
   boolean borderPainted = true;
   private Window window;
   private int lastWidth, lastHeight;
   
   PhantomMenuBar(PPanel panel)
   {
      this.panel = panel;
      setLayout(new MenuBarLayout());
      super.setBorderPainted(false);
      // Key and mouse events must be enabled for processKeyEvent to receive them.
      enableEvents(AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
   }
   
   @Override
   protected void processKeyEvent(KeyEvent event)
   {
      if (!Plaf.isWindows)
         super.processKeyEvent(event);
      else {
         if (event.getID() != KeyEvent.KEY_PRESSED)
            event.consume();
         else
            MenuNavigationUI.handleKeyEvent(panel, event);
      }
   }

   @Override
   public void setBorderPainted(boolean b)
   {
      // The preferred height depends on this flag, so a change invalidates the layout.
      if (borderPainted != b) {
         borderPainted = b;
         invalidate();
      }
   }

   @Override
   public void paint(Graphics g)
   {
      super.paint(g);
      // The two lines are drawn only when at least one child is visible. They fill the bottom two
      // pixel rows, at height - 2 and height - 1.
      if (borderPainted) {
         Component[] comps = getComponents();
         for (Component comp: comps)
            if (comp.isVisible()) {
               int ww = getWidth() - 1;
               int hh = getHeight() - 2;
               g.setColor(ColorMapper.createColor(24));
               g.drawLine(0, hh, ww, hh);
               g.setColor(ColorMapper.createColor(22));
               hh++;
               g.drawLine(0, hh, ww, hh);
               break;
            }
      }
      // A resize can change how many rows the menus wrap into, so it triggers a relayout.
      updateIfResized();
   }
   
   private void updateIfResized()
   {
      int w = getWidth(), h = getHeight();
      if (lastWidth != w || lastHeight != h) {
         lastWidth = w;
         lastHeight = h;
         scheduleRelayout();
      }
   }
   
   private void scheduleRelayout()
   {
      // Runs after the current paint. It invalidates every component in the layered pane, then
      // revalidates up to the window and validates it. It also attaches this bar as the window's
      // state listener, so later state changes repeat the relayout.
      EventQueue.invokeLater(() -> {
         JRootPane root = getRootPane();
         if (root != null)
            relayoutTree(root.getLayeredPane());
         
         for (Container comp = this; comp != null; comp = comp.getParent()) {
            if (comp instanceof JComponent)
               ((JComponent)comp).revalidate();
            comp.invalidate();
            if (comp instanceof Window) {
               attachWindow((Window)comp);
               comp.validate();
               break;
            }
         }
      });
   }
   
   private void relayoutTree(Component comp)
   {
      comp.invalidate();
      if (comp instanceof Container)
         for (Component ch: ((Container)comp).getComponents())
            relayoutTree(ch);
   }
   
   private void attachWindow(Window win)
   {
      // Moves the listener when the bar ends up in a different window, so at most one window holds
      // it.
      if (win != window) {
         if (window != null)
            window.removeWindowStateListener(this);
         window = win;
         win.addWindowStateListener(this);
      }
   }

   @Override
   public void removeNotify()
   {
      // Detaches from the window, which is registered again by the next relayout.
      if (window != null) {
         window.removeWindowStateListener(this);
         window = null;
      }
      super.removeNotify();
   }

   @Override
   public void windowStateChanged(WindowEvent e)
   {
      scheduleRelayout();
   }

   private static class MenuBarLayout extends FlowLayout implements LayoutManager2
   {
      private MenuBarLayout()
      {
         super(FlowLayout.LEFT, 0, 0);
      }
      
      /**
       * Lays the menus out at the bar's current width and reports that width, with the bottom of
       * the last menu as the height. Any throwable, or an empty bar, falls back to FlowLayout's
       * size.
       */
      @Override
      public Dimension preferredLayoutSize(Container parent)
      {
         try {
            layoutContainer(parent);
            int nn = parent.getComponentCount();
            if (nn > 0) {
               Component last = parent.getComponent(nn - 1);
               int hh = last.getY() + last.getHeight();
               // The 2 extra pixels are the border lines, added only when some row has height.
               if (((PhantomMenuBar)parent).borderPainted && hh > 0)
                  hh += 2;
               return new Dimension(parent.getWidth(), hh);
            }
         } catch (Throwable ex) {}
         return super.preferredLayoutSize(parent);
      }

      @Override
      public void addLayoutComponent(Component comp, Object constraints)
      {
         if (comp instanceof JMenu) 
            ((JMenu)comp).setMargin(PhantomMenuBar.menuMargin);
      }

      @Override
      public float getLayoutAlignmentX(Container target)
      {
         return 0;
      }

      @Override
      public float getLayoutAlignmentY(Container target)
      {
         return 0;
      }

      @Override
      public void invalidateLayout(Container target)
      {
      }

      @Override
      public Dimension maximumLayoutSize(Container target)
      {
         return target.getMaximumSize();
      }
   }
}
