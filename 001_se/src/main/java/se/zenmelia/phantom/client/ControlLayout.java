/*
 * Places each control of the panel whose container is the laid-out parent at its stored bounds,
 * offset by the parent's insets, and reports the size as the farthest right and bottom edges of
 * the visible controls. When an anchor is set and the parent is the panel's own container, the
 * layout changes the controls' bounds in place. computeSize first shifts them back by the saved
 * offset, and layoutContainer then shifts them out by the gap between that offset and the current
 * inner size. Controls flagged by isAttribute2/3 move with the container, and those flagged by
 * isAttribute4/5 grow or shrink with it.
 */
package se.zenmelia.phantom.client;

/**
 * Layout manager for a PPanel. Places every control of the panel that
 * belongs to the laid out container at its bounds. When an anchor is set,
 * controls may be moved or resized as the container size changes.
 *
 */
class ControlLayout
         implements java.awt.LayoutManager, java.io.Serializable {

   /**
    * Only controls whose getContainer() is the parent being laid out are placed or measured, so
    * one panel's controls can be spread over several containers.
    */
   private PPanel panel;

   /**
    * A value of -1 means no anchor: controls are then never shifted and their received bounds are
    * used as they are.
    */
   private int anchorX = -1;
   /**
    * A limit of 0 or less means no limit. Otherwise only controls at or right of limitX (moving)
    * or whose right edge reaches limitX (resizing) shift horizontally, and shrinking stops at the
    * limit; limitY works the same vertically.
    */
   private int limitX = 0;
   private int limitY = 0;
   /**
    * The inner container size that the controls' current bounds correspond to; each shift adds the
    * delta it actually applied.
    */
   private int offsetX, offsetY;

   ControlLayout(PPanel panel) {
      this.panel = panel;
   }

   /**
    * The anchor is the inner size at which the received bounds are valid, so the offsets start
    * there. For example, after setAnchor(100, 50), a layout at an inner width of 150 shifts by 50.
    */
   void setAnchor(int u, int v) {
      anchorX = u;
      offsetX = anchorX;
      offsetY = v;
   }

   void setLimits(int u, int v) {
      limitX = u;
      limitY = v;
   }

   /* (non-Javadoc)
    * @see java.awt.LayoutManager#addLayoutComponent(java.lang.String,
    *                                               java.awt.Component)
    */
   public void addLayoutComponent(String name, java.awt.Component comp) {
      //Do nothing
   }

   /* (non-Javadoc)
    * @see java.awt.LayoutManager#removeLayoutComponent(java.awt.Component)
    */
   public void removeLayoutComponent(java.awt.Component comp) {
      //Do nothing
   }

   /**
    * Shifts the controls back toward a zero-size container, as far as the clamps allow, so the
    * reported size is that of their most compact arrangement. layoutContainer shifts them out
    * again afterwards.
    */
   private java.awt.Dimension computeSize(java.awt.Container parent) {
      if ( anchorX != -1 && panel.getContainer()==parent) {
         shiftControls(-offsetX, -offsetY, parent);
      }
      java.awt.Insets insets = parent.getInsets();
      java.awt.Dimension size = new java.awt.Dimension(insets.left, insets.top);
      int controlCount = this.panel.getControlCount();
      PControl control;

      // Only visible controls not flagged by isAttribute6() count. Because the size starts from
      // the left and top insets, an empty panel yields just its insets.
      for (int i=0; i<controlCount; i++) {
         control = this.panel.getControl(i);
         if ( control.getContainer()==parent
              && control.getComponent().isVisible()
              && !control.isAttribute6()) {
            Bounds bounds = control.bounds;
            size.width = Math.max(size.width, insets.left + bounds.x + bounds.cx);
            size.height = Math.max(size.height, insets.top + bounds.y + bounds.cy);
         }
      }

      size.width += insets.right;
      size.height += insets.bottom;

      return size;
   }


   /* (non-Javadoc)
    * @see java.awt.LayoutManager#preferredLayoutSize(java.awt.Container)
    */
   public java.awt.Dimension preferredLayoutSize(java.awt.Container parent) {
      return computeSize(parent);
   }

   /* (non-Javadoc)
    * @see java.awt.LayoutManager#minimumLayoutSize(java.awt.Container)
    */
   public java.awt.Dimension minimumLayoutSize(java.awt.Container parent) {
      return computeSize(parent);
   }

   /* (non-Javadoc)
    * @see java.awt.LayoutManager#layoutContainer(java.awt.Container)
    */
   public void layoutContainer(java.awt.Container parent) {
      java.awt.Insets insets = parent.getInsets();
      int controlCount = this.panel.getControlCount();
      // Example: offset 100 and inner width 130 give a delta of 30, so moving controls go 30
      // pixels right and resizing ones grow 30 pixels wider.
      if ( anchorX != -1 && panel.getContainer()==parent) {
         java.awt.Dimension size = parent.getSize();
         int parentWidth = size.width - (insets.left + insets.right);
         int parentHeight = size.height - (insets.top + insets.bottom);
         shiftControls( parentWidth - offsetX , parentHeight-offsetY, parent);
      }
      PControl control;
      for (int i=0; i<controlCount; i++) {
         control = this.panel.getControl(i);
         if ( control.getContainer()==parent) {
            java.awt.Component comp = control.getComponent();
            Bounds bounds = control.bounds;
            // The width is never smaller than the control's getKind() value.
            comp.setBounds(insets.left + bounds.x,
                           insets.top + bounds.y,
                           Math.max(control.getKind(), bounds.cx),
                           bounds.cy);
         }
      }

   }


   /**
    * Works in two passes. The first picks a mode for each control (1 moves it, 2 resizes it) and
    * narrows a negative delta so no control crosses the limit or drops below its minimum size. The
    * second applies the final delta. It returns true only when some control shifted and both
    * deltas are nonzero.
    */
   private boolean shiftControls(int deltaX, int deltaY, java.awt.Container parent)
   {
      // First check if there is any need to proceed
      if (deltaX == 0 && deltaY == 0) {
         return false;
      }

      ControlShift shifts[];
      int controlCount = this.panel.getControlCount();
      // Even with nothing to move, the offset still records the delta so that later shifts stay
      // relative to the true size.
      if (controlCount == 0 || anchorX == -1) {
         offsetX += deltaX;
         offsetY += deltaY;
         return false;
      }
      boolean noLimit_x = (limitX <= 0);
      boolean noLimit_y = (limitY <= 0);
      shifts = new ControlShift[controlCount];
      PControl control;


      PControl shiftControl;
      int maxX, maxY, shift_x, shift_y, numberOfControlsToShift;

      maxX = 0;
      maxY = 0;
      numberOfControlsToShift = 0;

      for (int i=0; i<controlCount; i++) {
         control = this.panel.getControl(i);
         if ( control.getContainer()==parent) {
            java.awt.Component comp = control.getComponent();

            // Check if the control meets the requirements for a horizontal shift
            // (1 moves the control, 2 resizes it)
            Bounds bounds = control.bounds;
            shift_x = 0;
            if ( deltaX != 0) {
               if (control.isAttribute2()) {
                  if (noLimit_x || (bounds.x >= limitX)) {
                     shift_x = 1;
                  }
               }
               else if (control.isAttribute4()) {
                  if (noLimit_x || (bounds.x+bounds.cx >= limitX)) {
                     shift_x = 2;
                  }
               }
            }
            if ( shift_x > 0) {
               if (deltaX < 0) {
                  if (shift_x == 1) {
                     // Example: limitX 20, bounds.x 30 and deltaX -50 give -10, so the control
                     // stops at x 20. The narrowed delta is shared, so every shifted control uses
                     // it.
                     deltaX = Math.max(deltaX, limitX - bounds.x); // limited to limitX
                  }
                  else {
                     // keep a minimum width
                     int tester;
                     if (noLimit_x) {
                        tester = 2;
                     }
                     else {
                        // The minimum width is 2, or the distance from x to limitX when that is
                        // larger. Example: cx 40 with no limit keeps deltaX at -38 or more; a
                        // control already below the minimum forces a delta of 0.
                        tester = Math.max(2,(limitX - bounds.x));
                     }
                     deltaX = Math.max(deltaX, -Math.max(bounds.cx - tester, 0));
                  }
               }
            }

            // Check if the control meets the requirements for a vertical shift
            shift_y = 0;
            if ( deltaY != 0) {
               if (control.isAttribute3()) {
                  if (noLimit_y || (bounds.y >= limitY)) {
                     shift_y = 1;
                  }
               }
               else if (control.isAttribute5()) {
                  if( noLimit_y || bounds.y+bounds.cy >= limitY ) {
                     shift_y = 2;
                  }
               }
            }
            if ( shift_y > 0) {
               if (deltaY < 0) {
                  if (shift_y == 1) {
                     deltaY = Math.max(deltaY, limitY - bounds.y); // limited to limitY
                  }
                  else {
                     // keep a minimum height
                     int tester;
                     if (noLimit_y) {
                        tester = 2;
                     }
                     else {
                        tester = Math.max(2,(limitY - bounds.y));
                     }

                     deltaY = Math.max(deltaY, -Math.max(bounds.cy - tester, 0));

                  }
               }
            }

            // Remember controls to shift; track the extent of the others.
            if (shift_x > 0 || shift_y > 0) {
               // The array is sized by the control count, so it can always hold every shifted
               // control.
               shifts[numberOfControlsToShift] = new ControlShift(control,
                                                                  shift_x,
                                                                  shift_y);
               numberOfControlsToShift++;
            }
            else {

               if(comp.isVisible() && !control.isAttribute6()) {
                  maxX = Math.max(maxX, bounds.x+bounds.cx);
                  maxY = Math.max(maxY, bounds.y+bounds.cy);
               }
            }
         }
      }

      // Now shift all the controls that can be shifted.
      if(numberOfControlsToShift > 0) {
         // The delta is applied only after the scan because a later control may have narrowed it;
         // applying it during the scan would move earlier controls by more than later ones.
         for (int i=0; i<numberOfControlsToShift; i++) {
            shiftControl = shifts[i].control;
            Bounds bounds = shiftControl.bounds;
            java.awt.Component comp = shiftControl.getComponent();
            if ( deltaX != 0) {
               shift_x = shifts[i].xMode;
               if (shift_x == 1) {
                  bounds.x = bounds.x + deltaX;
               }
               else if (shift_x == 2) {
                  bounds.cx = bounds.cx + deltaX;
               }
            }
            if (deltaY != 0) {
               shift_y = shifts[i].yMode;
               if (shift_y == 1) {
                  bounds.y = bounds.y + deltaY;
               }
               else if (shift_y == 2) {
                  bounds.cy = bounds.cy + deltaY;
               }
            }

            if(comp.isVisible() && !shiftControl.isAttribute6()) {
               maxX = Math.max(maxX, bounds.x+bounds.cx);
               maxY = Math.max(maxY, bounds.y+bounds.cy);
            }
         }
      }

      // Finally adjust the offset saved by the manager
      offsetX += deltaX;
      offsetY += deltaY;

      return numberOfControlsToShift > 0 && deltaX!=0 && deltaY!=0;
   }

}
