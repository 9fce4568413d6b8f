package se.zenmelia.phantom.client;

/**
 * Class containing a single method used to layout/compute the text, icon and
 * view rectangles from the parameters. Unlike the
 * <pre>SwingUtilities.layoutCompoundLabel</pre>
 * this method computes the height of a font (that is the height of the
 * actual characters, not the whitespace) using
 * <pre>FontManager.getFontHeight</pre>.
 *
 * @see FontManager
 */
class LabelLayoutUtil implements javax.swing.SwingConstants {

   /**
    * Method used to lay out the text and icon
    *
    * @param labelHeightBugged if true, the text is moved down by half the
    *    difference between the font manager height and the metrics height.
    * @param fontManager the font manager that should be used.
    * @param fm font metrics to use.
    * @param text the text to be painted.
    * @param icon the icon to be painted.
    * @param verticalAlignment the vertical alignment.
    * @param horizontalAlignment the horizontal alignment.
    * @param verticalTextPosition the vertical text position.
    * @param horizontalTextPosition the horizontal text position.
    * @param viewRect the view rectangle.
    * @param iconRect the icon rectangle, by side effect. Note. We side effect this object.
    * @param textRect the text rectangle, by side effect. Note. We side effect this object.
    * @param gap the gap between a text and an icon. Ignored unless both
    *       text and icon are present.
    * @return the text, or an empty string if the text is null or empty.
    */
   static String layoutLabel(boolean            labelHeightBugged,
                             FontManager     fontManager,
                             java.awt.FontMetrics fm,
                             String              text,
                             javax.swing.Icon    icon,
                             int                 verticalAlignment,
                             int                 horizontalAlignment,
                             int                 verticalTextPosition,
                             int                 horizontalTextPosition,
                             java.awt.Rectangle  viewRect,
                             java.awt.Rectangle  iconRect,
                             java.awt.Rectangle  textRect,
                             int                 gap ) {

      if (icon != null) {
         iconRect.width = icon.getIconWidth();
         iconRect.height = icon.getIconHeight();
      } else {
         iconRect.height = iconRect.width = 0;
      }
      boolean textIsEmpty = (text == null || text.isEmpty());
      int deltaY_forOldRender = 0;
      if (textIsEmpty) {
         textRect.height = textRect.width = 0;
         text = "";
      } else {
         textRect.width = fm.stringWidth(text);
         // The text height comes from the font manager, not from the metrics.
         textRect.height = fontManager.getFontHeight(fm);

         // Positive when the font manager height is larger than the metrics height; used only when
         // labelHeightBugged is set.
         deltaY_forOldRender = textRect.height - fm.getHeight();
      }

      /* Unless both text and icon are non-null, we effectively ignore
       * the value of icongap.
       */
      int iconTextGap = (textIsEmpty || icon == null) ? 0 : gap;


      if (!textIsEmpty) {
         int availTextWidth;
         if (horizontalTextPosition == CENTER) {
            availTextWidth = viewRect.width;
         } else {
            // Centred text shares the full width with the icon, so the icon and gap are not
            // subtracted.
            availTextWidth = viewRect.width - (iconRect.width + iconTextGap);
         }

         if (textRect.width > availTextWidth) {
            // Recompute the width of a text that does not fit.
            textRect.width = fm.stringWidth(text);
         }
      }

      /* Compute textRect.x,textRect.y */
      if (verticalTextPosition == TOP) {
         if (horizontalTextPosition != CENTER) {
            textRect.y = 0;
         } else {
            // Text above a centred icon is placed one text height plus gap above the origin.
            textRect.y = -(textRect.height + iconTextGap);
         }
      } else if (verticalTextPosition == CENTER) {
         // With an icon 20 high and text 14 high, the text starts at 3.
         textRect.y = (iconRect.height / 2) - (textRect.height / 2);
      } else { /* (verticalTextPosition == BOTTOM)      */
         if (horizontalTextPosition != CENTER) {
            textRect.y = iconRect.height - textRect.height;
         } else {
            textRect.y = iconRect.height + iconTextGap;
         }
      }

      if (horizontalTextPosition == LEFT) {
         textRect.x = -(textRect.width + iconTextGap);
      } else if (horizontalTextPosition == CENTER) {
         textRect.x = (iconRect.width / 2) - (textRect.width / 2);
      } else { /* (horizontalTextPosition == RIGHT)     */
         textRect.x = iconRect.width + iconTextGap;
      }

      /* labelR is now the bounding box of both the icon and text
       * bounding boxes. The iconRect and textRect rectangles contain coordinates
       * which are relative to the current (0,0) origin, so if we shift the
       * origin to the aligned position of labelR we'll have the final coordinates.
       */
      java.awt.Rectangle labelR = iconRect.union(textRect);
      int dy, dx;
      if (verticalAlignment == TOP) {
         dy = viewRect.y - labelR.y;
      } else if (verticalAlignment == CENTER) {
         // With a view from 0 to 100 and a label 20 high at 0, dy is 40.
         dy = (viewRect.y + (viewRect.height / 2)) - (labelR.y + (labelR.height / 2));
      } else { //(verticalAlignment == BOTTOM)
         dy = (viewRect.y + viewRect.height) - (labelR.y + labelR.height);
      }

      if (horizontalAlignment == LEFT) {
         dx = viewRect.x - labelR.x;
      } else if (horizontalAlignment == CENTER) {
         dx = (viewRect.x + (viewRect.width / 2)) - (labelR.x + (labelR.width / 2));
      } else { //(horizontalAlignment == RIGHT)
         dx = (viewRect.x + viewRect.width) - (labelR.x + labelR.width);
      }

      textRect.x += dx;
      // The integer division rounds toward zero, so a difference of 3 moves the text by 1.
      textRect.y += dy; if( labelHeightBugged ) textRect.y += deltaY_forOldRender/2;

      iconRect.x += dx;
      iconRect.y += dy;

      return text;
   }

}
