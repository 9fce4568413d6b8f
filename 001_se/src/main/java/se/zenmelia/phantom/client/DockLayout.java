/*
 * Docks up to three Swing components in a container: the "North" one spans the top at its
 * preferred height, the "South" one spans the bottom at its preferred height, capped by the space
 * left, and the "Center" one fills what remains between them. Each slot holds at most one
 * component, and adding to a taken slot or under any other name throws InternalError. The
 * constraints must be one of those strings and the components must be JComponents, or the casts
 * fail.
 */
package se.zenmelia.phantom.client;

/**
 * Layout placing a tool bar at the top, a status bar at the bottom and a
 * content pane in the space between them.
 *
 */
class DockLayout implements java.awt.LayoutManager2 {

   private javax.swing.JComponent northBar;
   private javax.swing.JComponent centerPane;
   private javax.swing.JComponent southBar;


   /* (non-Javadoc)
    * @see java.awt.LayoutManager2#addLayoutComponent(java.awt.Component,
    *                                                java.lang.Object)
    */
   public void addLayoutComponent(java.awt.Component comp,
                                  Object             constraints) {
      // Non-String constraints fail this cast with ClassCastException; a null name fails at the
      // equals calls.
      addLayoutComponent((String)constraints, comp);
   }


   /* (non-Javadoc)
    * @see java.awt.LayoutManager2#getLayoutAlignmentX(java.awt.Container)
    */
   public float getLayoutAlignmentX(java.awt.Container target) {
      return 0f;
   }


   /* (non-Javadoc)
    * @see java.awt.LayoutManager2#getLayoutAlignmentY(java.awt.Container)
    */
   public float getLayoutAlignmentY(java.awt.Container target) {
      return 0f;
   }


   /* (non-Javadoc)
    * @see java.awt.LayoutManager2#invalidateLayout(java.awt.Container)
    */
   public void invalidateLayout(java.awt.Container target) {
   }


   /* (non-Javadoc)
    * @see java.awt.LayoutManager2#maximumLayoutSize(java.awt.Container)
    */
   public java.awt.Dimension maximumLayoutSize(java.awt.Container target) {
      return new java.awt.Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
   }


   /* (non-Javadoc)
    * @see java.awt.LayoutManager#addLayoutComponent(java.lang.String,
    *                                               java.awt.Component)
    */
   public void addLayoutComponent(String name, java.awt.Component comp) {
      // Components that are not JComponents fail this cast before any slot is checked.
      javax.swing.JComponent jComp = (javax.swing.JComponent)comp;
      if (name.equals("North")) {
         if (northBar != null) {
            throw new InternalError("ToolBar already added");
         } else {
            northBar = jComp;
         }
      } else if (name.equals("Center")) {
         if (centerPane != null) {
            throw new InternalError("ContentPane already added");
         } else {
            centerPane = jComp;
         }
      } else if (name.equals("South")) {
         if (southBar != null) {
            throw new InternalError("StatusBar already added");
         } else {
            southBar = jComp;
         }
      } else {
         throw new InternalError("Not supported");
      }
   }


   /* (non-Javadoc)
    * @see java.awt.LayoutManager#layoutContainer(java.awt.Container)
    */
   public void layoutContainer(java.awt.Container parent) {
      // top starts as the full height and is reduced to the height left for the center; bot keeps
      // the bottom edge for the south bar.
      int width = parent.getWidth();
      int top   = parent.getHeight();
      int bot   = top;

      // An unsized container gets no layout, so the components keep their previous bounds.
      if (width <= 0 || top <= 0) return;

      int inUse = 0; // height used by the north bar
      int part  = 0;

      // Example: height 300, north preferred 30 and south preferred 20 put north at 0..30, south
      // at y 280 with height 20, and center at y 30 with height 250.
      if (northBar != null) {
         part = northBar.getPreferredSize().height;
         northBar.setBounds(0, 0, width, part);
         // If the north bar is taller than the container, the south bar and the center both get a
         // height of 0.
         if (part>top)
            top = 0; // Not enough space for the rest.
         else
            top = top - part;
         inUse = inUse + part;
      }

      if (southBar != null) {
         part = southBar.getPreferredSize().height;
         if (part>top) part = top; // no more than the remaining height
         southBar.setBounds(0, bot - part, width, part);
         top = top - part;
      }

      if (centerPane != null)
         centerPane.setBounds(0, inUse, width, top);
   }


   /* (non-Javadoc)
    * @see java.awt.LayoutManager#minimumLayoutSize(java.awt.Container)
    */
   public java.awt.Dimension minimumLayoutSize(java.awt.Container parent) {
      return new java.awt.Dimension(0,0);
   }


   /* (non-Javadoc)
    * @see java.awt.LayoutManager#preferredLayoutSize(java.awt.Container)
    */
   public java.awt.Dimension preferredLayoutSize(java.awt.Container parent) {
      // Returns the current size, so the layout never asks its parent for a different size.
      return parent.getSize();
   }


   /* (non-Javadoc)
    * @see java.awt.LayoutManager#removeLayoutComponent(java.awt.Component)
    */
   public void removeLayoutComponent(java.awt.Component comp) {
      // Removal compares identity, so a component that was never added throws InternalError.
      if (comp == northBar) {
         if (northBar == null) {
            throw new InternalError("No ToolBar");
         } else {
            northBar = null;
         }
      } else if (comp == centerPane) {
         if (centerPane == null) {
            throw new InternalError("No ContentPane");
         } else {
            centerPane = null;
         }
      } else if (comp == southBar) {
         if (southBar == null) {
            throw new InternalError("No StatusBar");
         } else {
            southBar = null;
         }
      } else {
         throw new InternalError("Not supported");
      }
   }

}
