/*
 * Lays out and paints a box with one row per entry, each row holding a color sample and a label.
 * All sizes and colors are fixed in the constructor from the graph model and a decoration
 * descriptor. A caller sets the top-left corner with setPosition and then calls paint. The color
 * index 99 stands for "not set" throughout, and the sample's shape depends on the series style
 * type: a line for type 3, a square otherwise.
 */
package se.zenmelia.phantom.client;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * Draws a box with one colored entry per series of the graph, or one entry
 * per value of the first series for series style type 5.
 */
class MenuRenderer
{
   private final GraphControl model;
   /**
    * Taken from the decoration's enabled flag. When false, paint draws nothing and
    * getPreferredWidth returns 0.
    */
   final boolean visible;
   final int mode;
   /**
    * Box style: 0 draws only the entries, 1 adds a filled frame, and 2 adds a shadow as well.
    */
   private final int style;
   private final int background;
   private final int foreground;
 
   private final Font font;
   private final FontMetrics metrics;
   /**
    * lineHeight is the distance between rows, and padding is half of it. For example, a line
    * height of 14 gives a padding of 7.
    */
   private final int lineHeight;
   private final int padding;
   private final int width;
   private final int height;
   private final MenuEntry entries[];
   
   /**
    * Set when a type 3 series shows labels. It switches every sample to the line-and-mark form and
    * changes how default color indices advance.
    */
   private boolean extended;
   private int x, y;

   MenuRenderer(CellComponent cell, GraphControl model, GraphDecoration menu)
   {
      this.model = model;
      visible = menu.enabled;
      mode = menu.style;
      style = menu.red;
      background = menu.blue;
      foreground = menu.alpha;
      font = FontManager.getInstance().getBGFont(menu.thickness);
      metrics = cell.getFontMetrics(font);
      lineHeight = FontManager.getInstance().getFontHeight(metrics);
      padding = lineHeight/2;

      GraphSeriesStyle seriesStyle = model.seriesStyle;
      GraphChartSettings settings = model.chartSettings;
      GraphLabels labels = model.labels;
      
      // Create the entries
      // A color index of 99 means that no color is set, so a default is used instead.
      String entryLabels[] = new String[0];
      // With no series, length stays 0 and the box has no entries.
      int length = settings.series.length;
      int type = seriesStyle.type;
      if (length > 0)
         if (type == 5) {
            // One entry per value of the first series
            length = settings.series[0].values.length;
            entryLabels = new String[length];
            for (int n = 0; n < length; n++)
               entryLabels[n] = labels.getLabel(n);
         } else {
            // Type 3 lists the series in order, other types in reverse order
            entryLabels = new String[length];
            for (int n = 0; n < length; n++) {
               entryLabels[n] = settings.series[type == 3 ? n : length - n - 1].label;
            }
         }

      entries = new MenuEntry[length];
      int maxWidth = 0;
      int index = 0;
      for (int n = 0; n < length; n++) {
         entries[n] = new MenuEntry(entryLabels[n]);
         maxWidth = Math.max(maxWidth, entries[n].getTextWidth());
      }
      
      // Type 5 gives every entry the first series' alpha as its border color, or 6 by default.
      // Fill indices are handed out from the last entry backward, so the last entry gets the first
      // index.
      if (type == 5) {
         int alpha = 6;
         if (length > 0) {
            int alphaSet = settings.series[0].alpha; 
            if (alphaSet != 99)
               alpha = alphaSet;
         }
         for (int n = length - 1; n >= 0; n--) {
            MenuEntry entry = entries[n];
            entry.borderColor = alpha;
            entry.fillColor = index;
            index = CellComponent.nextIndex(index);
         }
      } else {
         for (int n = 0; n < length; n++) {
            if (type == 3) {
               MenuEntry entry = entries[n];
               GraphSeriesData sdata = settings.series[n];
               if (!model.seriesStyle.showLabels) {
                  // Without labels, the fill is the series' alpha, then its red, then the next
                  // default index.
                  entry.fillColor = sdata.alpha != 99?  sdata.alpha : sdata.red != 99? sdata.red : index;
               } else {
                  extended = true;
                  entry.fillColor = sdata.red != 99? sdata.red : index;
                  entry.borderColor = sdata.green != 99? sdata.green : 6;
                  entry.accentColor = sdata.alpha != 99? sdata.alpha : 6;
                  entry.markColor = sdata.lineWeight;
               }
               entry.lineColor = sdata.dashStyle;
               index = CellComponent.nextColorIndex(index, extended);
            } else {
               // Entries were filled in reverse, so entry ix = length - 1 - n holds the label of
               // series n and takes its colors too.
               int ix = length - 1 - n;
               MenuEntry entry = entries[ix];
               GraphSeriesData sdata = settings.series[n];
               entry.fillColor = sdata.red != 99? sdata.red : index;
               entry.borderColor = sdata.alpha != 99? sdata.alpha : 6;
               index = CellComponent.nextIndex(index);
            }
         }
      }

      // Extra size for the frame (style 1) or the frame and shadow (style 2)
      int offset = 0;
      if (style == 1)
         offset = 2;
      else if (style == 2)
         offset = 6;
      
      // The text starts three paddings in from the box edge and one padding is left on the right,
      // giving four paddings plus the frame size. For example, text 50 wide with padding 7 and
      // style 2 gives 50 + 28 + 6 = 84.
      width = maxWidth + padding*4 + offset;
      // Rows are lineHeight apart, but the last row needs only the font's ascent plus descent.
      height = (entries.length-1)*lineHeight + padding*2 + offset + 
         FontManager.getInstance().getFontAscent(metrics) + 
         FontManager.getInstance().getFontDescent(metrics);
   }

   /**
    * True only when the decoration is enabled and its style value is 1.
    */
   boolean isMarked()
   {
      return visible && mode == 1;
   }

   void setPosition(int x, int y)
   {
      this.x = x;
      this.y = y;
   }

   void paint(Graphics g)
   {
      if (!visible || entries.length == 0)
         return;

      int mx = x;
      int my = y;
      int w = width; 
      int h = height;
      
      if (style != 0) {
         // The 4-pixel shadow strips fill the right and bottom edges, and the box shrinks by 4 so
         // that they stay outside it.
         if (style == 2) {
            g.setColor(Color.black);
            g.fillRect(mx + w - 4, my + 4, 4, h - 4);
            g.fillRect(mx + 4, my + h - 4, w - 4, 4);
            w -= 4;
            h -= 4;
         }

         CellComponent.applyColor(background, g);
         g.fillRect(mx, my, w, h);

         g.setColor(Color.black);
         // drawRect covers w + 1 by h + 1 pixels. The post-increments shift the entries one pixel
         // inside the frame line.
         g.drawRect(mx++, my++, w, h);
      }

      int ex = mx + padding;
      int ey = my + padding;
      for (int n = 0; n < entries.length; n++) {
         entries[n].paintEntry(g, ex, ey);
         ey += lineHeight;
      }
   }
   
   int getPreferredWidth()
   {
      return visible? width : 0;
   }
   
   class MenuEntry {
      private final String text;
      int fillColor;
      int borderColor;
      int markColor;
      int lineColor;
      int accentColor;
      
      MenuEntry(String text)
      {
         this.text = text;
      }
      
      int getTextWidth()
      {
         return metrics.stringWidth(text);
      }
   
      /**
       * Draws one row with (x, y) as its top-left corner: a sample ww pixels wide, where ww is the
       * ascent minus 1, then the label at textX on the baseline ye.
       */
      void paintEntry(Graphics gg, int x, int y)
      {
         int ts = FontManager.getInstance().getFontAscent(metrics);
         int ye = y + ts;
         int textX = x + padding * 2;
   
         int ww = ye - y - 1;
         if (model.seriesStyle.type == 3) {
            // Line sample instead of a filled box
            int ly = ye - (ww / 2);
            int lx = x;
            if (!extended) {
               CellComponent.applyColor(fillColor, gg);
               Plaf.bgLine(gg, lx, ly, textX, ly, lineColor, 0);
            } else {
               Plaf.setAntiAlias(gg, true);
               ww--;
               CellComponent.applyColor(accentColor, gg);
               // The extended form draws a line slightly wider than the square, with the marker
               // centered on it.
               Plaf.bgLine(gg, lx - 2, ly, lx + ww + 1, ly, lineColor, 0);
               CellComponent.applyColor(borderColor, gg);
               Plaf.bgMark(gg, lx + ww/2 - 1, ly, markColor, CellComponent.colorFor(fillColor));
               Plaf.setAntiAlias(gg, false);
            }
         } else {
            CellComponent.applyColor(fillColor, gg);
            gg.fillRect(x, y, ww, ww);
            CellComponent.applyColor(borderColor, gg);
            gg.drawRect(x, y, ww, ww);
         }
         
         CellComponent.applyColor(foreground, gg);
         gg.setFont(font);
         Plaf.drawString(gg, text, textX, ye);
      }
   }
}
