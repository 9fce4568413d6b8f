package se.zenmelia.phantom.client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

public class PJRectangle extends JComponent
{
   //==================================================================
   // ATTRIBUTES
   //==================================================================
   
   private boolean filled;
   private int bevel;
   private Color innerColor;
   private Color outerColor;
   private int fillInterior;
   
   
   /**
    * A fill interior of 0 or less selects color index 32 for the inner color, and the interior is
    * then not filled by the beveled drawing.
    */
   public PJRectangle(boolean p_filled, int p_bevel, int p_fill_interior, Color p_border_color)
   {
      filled = p_filled;
      bevel = p_bevel;
      fillInterior = p_fill_interior;
      innerColor = ColorMapper.createColor(p_fill_interior > 0? p_fill_interior: 32);
      
      outerColor = p_border_color;
   }

   
   
   
   
   
   public boolean isFocusTraversable()
   {
      return false;
   }


   
   /**
    * Foreground changes are ignored; setBackground replaces only the inner color.
    */
   public void setForeground(Color p_color) {}
   public void setBackground(Color p_color)
   {
      innerColor = p_color;
      repaint();
   }

   
   
   public void paintComponent(Graphics g)
   {
      Dimension size = getSize();
      int w = size.width;
      int h = size.height;
      
      
      // First fill the complete rectangular area
      // with a specific color. This is used as the border color
      // near the borders of the object.
      g.setColor(outerColor);
      g.fillRect(0, 0, w, h);

      int right = w - 1;
      int bottom = h - 1;
      
      
      //----------------------------------------------------------------------
      // Rectangle with a simple flat border color equal to the inner rectangle color.
      //----------------------------------------------------------------------
      if (bevel == 0)
      {
         // drawRect covers width+1 pixels, so shrinking right and bottom by one lets the two
         // offset outlines fit inside the component.
         if (filled)
         {
            // Draw a one pixel dark-gray outer border.
            g.setColor(ColorMapper.createColor(31));
            --right;
            --bottom;
            g.drawRect(1, 1, right, bottom);
            
            g.setColor(innerColor);
            g.drawRect(0, 0, right, bottom);
         }
         else
         {
            g.setColor(innerColor);
            g.fillRect(0, 0, w, h);
         }
         
         return;
      }
      //----------------------------------------------------------------------
   

      //----------------------------------------------------------------------
      // Ok. We are now ready to draw the beveled rectangle.
      // Border colors are 31 and 32.
      //----------------------------------------------------------------------
      Color color1 = ColorMapper.createColor(bevel > 0? 32 : 31);
      Color color2 = ColorMapper.createColor(bevel < 0? 32: 31);

      int i = 0;
      int j = 0;

      if (filled)
      {
         // Draw a one pixel outer border.
         g.setColor(ColorMapper.createColor(32));
         g.drawRect(i, j, right, bottom);
         
         // Revise draw area according to size of outer border.
         ++i;
         ++j;
         --right;
         --bottom;
      }
      
      // Each bevel step draws one ring and shrinks the area by one pixel per side, so a bevel of 3
      // uses three pixels of each edge.
      for (int k = Math.abs(bevel); --k >= 0;)
      {
         g.setColor(color1);
         g.drawLine(i, j, right, j);
         g.drawLine(i, j+1, i, bottom);
         
         g.setColor(color2);
         g.drawLine(right, j+1, right, bottom);
         g.drawLine(i+1, bottom, right-1, bottom);
         
         ++i;
         ++j;
         --right;
         --bottom;
      }


      if (fillInterior > 0)
      {
         g.setColor(innerColor);
         // The fill covers the inclusive area left inside the bevel rings, hence the plus one.
         g.fillRect(i, j, right - i + 1, bottom - j + 1);
      }
   }
   
}
