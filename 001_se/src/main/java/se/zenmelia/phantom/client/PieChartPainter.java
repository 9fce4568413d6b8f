/*
 * Draws a pie chart of the first series. prepare must run before paintCell: it caches the font,
 * the label settings, per-slice colour indices, the widest label and the total of absolute values.
 * paintCell shrinks the cell to leave room for labels and fills slices whose angles come from a
 * running sum. It then draws border lines at the recorded seams plus an outline, and places
 * percentage and/or text labels outside the rim at each slice's middle angle.
 */
package se.zenmelia.phantom.client;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

class PieChartPainter extends CellStrategy
{
    private double[] values;
    private int[] sliceColorIndex; // color index per slice
    private double total;
    private boolean showLabels, showPercent;
    private int startAngle;
    private int labelColorIndex;
    private int borderColorIndex;
    private int labelWidth;
    private FontMetrics fontMetrics;
    private Font font;
    private int fontHeight;

    @Override
    void prepare()
    {
        showLabels = column.showLabels;
        showPercent = column.showValues;
        startAngle = column.angle;
        labelColorIndex = column.labelFontIndex;
        FontManager fm = FontManager.getInstance();
        font = fm.getBGFont(column.fontIndex);
        fontMetrics = owner.getFontMetrics(font);
        fontHeight = fm.getFontHeight(fontMetrics);
        // With no series nothing further is set, so values and sliceColorIndex stay null and total
        // stays 0.
        if (textSpec.series.length == 0) return;
        GraphSeriesData gsd = textSpec.series[0];
        values = gsd.values;
        int count = values.length;
        sliceColorIndex = new int[count];
        int idx = 0;
        // Percent text is measured with the sample "00,00% ", so the reserved width does not
        // depend on the actual figures.
        labelWidth = (showPercent? fontMetrics.stringWidth("00,00% ") : 0);
        // Get colors (if relevant, maximum width of labels, and total value)
        for (int i=count-1; i>=0; i--)
        {
            // Colours are handed out from the last slice backward, so the last slice gets the
            // first automatic index. Missing values still use up an index but add nothing to the
            // total.
            sliceColorIndex[i] = idx;
            idx = CellComponent.nextIndex(idx);
            double val = values[i];
            if (val != Double.MAX_VALUE)
            {
                total += Math.abs(val);
                if (showLabels)
                {
                    String label = valueSpec.getLabel(i);
                    if (showPercent) label = label + "00,00% ";
                    labelWidth = Math.max(labelWidth, fontMetrics.stringWidth(label));
                }
            }
        }
        // An alpha of 99 falls back to the fixed index 6 for the border.
        borderColorIndex = (gsd.alpha == 99? 6 : gsd.alpha);
    }

    @Override
    void paintCell(Graphics g, int x, int y, int w, int h)
    {
        // A zero total, from no series or from all values missing or zero, draws nothing.
        if (total == 0) return;
        if (labelWidth > 0) // compensate size if labels shown
        {
            // Labels reserve their width plus one max advance on both sides, and one font height
            // at the top and at the bottom.
            int labelWidthAndMargin = labelWidth + fontMetrics.getMaxAdvance();
            x += labelWidthAndMargin;
            y += fontHeight;
            w -= labelWidthAndMargin*2;
            h -= fontHeight*2;
        }
        int diameter = Math.min(w, h);
        if (diameter < 10) return; // too small
        // For w 100 and h 80 the diameter 80 becomes 79 and the radius 39, so cx = x+10+39 lands
        // on the middle pixel.
        if ((diameter & 1) == 0) diameter--; // odd number of pixels for centered pie
        int radius = diameter/2;
        int cx = x + (w-diameter)/2 + radius;
        int cy = y + (h-diameter)/2 + radius;
        int valCount = sliceColorIndex.length;
        double acc = 0;
        int angle = startAngle;
        int[] seams = new int[valCount+1]; // To receive angles for each slice border
        seams[0] = angle;
        Plaf.setAntiAlias(g, true);
        for (int i=0; i<valCount; i++)
        {
            double ptVal = values[i];
            if (ptVal != Double.MAX_VALUE) acc += Math.abs(ptVal);
            // Each seam is computed from the running sum rather than by adding rounded slice
            // sizes, so rounding errors never pile up. Values 1, 1, 1 with startAngle 90 give
            // seams 90, 210, 330 and 450. A missing value leaves acc unchanged, so its two seams
            // coincide.
            int arc = startAngle + (int)(360*acc/total);
            if (ptVal != Double.MAX_VALUE)
            {
                CellComponent.applyColor(sliceColorIndex[i], g);
                int sliceSize = arc - angle;
                // The last slice is sized to end exactly at startAngle+360, which closes the
                // circle; in the example above it is 360-330+90 = 120 degrees.
                if (i == valCount - 1) sliceSize = 360 - angle + startAngle;
                g.fillArc(cx - radius, cy - radius, diameter, diameter, angle, sliceSize);
            }
            angle = arc;
            seams[i+1] = arc;
        }
        CellComponent.applyColor(borderColorIndex, g);
        for (int i=0; i<valCount; i++)
        {
            // Converts Java arc degrees, counted counter-clockwise from three o'clock, to a screen
            // point on the rim. Seam 90 gives ds 0 and the top point (cx, cy-radius).
            double ds = (seams[i] - 90)*Math.PI/180;
            int x1 = cx - (int)(radius * Math.sin(ds));
            int y1 = cy - (int)(radius * Math.cos(ds));
            g.drawLine(cx, cy, x1, y1);

        }
        // drawOval covers width+1 pixels, so diameter-1 matches the filled area.
        g.drawOval(cx - radius, cy - radius, diameter - 1, diameter - 1);
        Plaf.setAntiAlias(g, false);
        if (showPercent || showLabels)
        {
            CellComponent.applyColor(labelColorIndex, g);
            g.setFont(font);
            FontManager fm = FontManager.getInstance();
            int ma = fm.getFontAscent(fontMetrics);
            for (int i=0; i<valCount; i++)
            {
                // The label anchor is the rim point at the slice's mid angle, taken as the integer
                // average of its two seams.
                double ds = ((seams[i+1] + seams[i])/2 - 90)*Math.PI/180;
                int x1 = cx - (int)(radius * Math.sin(ds));
                int y1 = cy - (int)(radius * Math.cos(ds));
                double ptVal = values[i];
                if (ptVal != Double.MAX_VALUE)
                {
                    // Make label (possibly containing both % and discrete value), place it
                    String s = "";
                    if (showPercent)
                    {
                        // The fraction is rounded to hundredths of a percent, and a comma is
                        // inserted as the decimal separator. A fraction of 0.1234 gives 1234 and
                        // "12,34", 5 gives "0,05", and 10000 gives "100,00".
                        s = Long.toString(Math.round(Math.abs(ptVal)/total*10000));
                        switch (s.length())
                        {
                            case 1: s = "0,0"+s; break;
                            case 2: s = "0,"+s; break;
                            case 3: s = s.substring(0, 1)+","+s.substring(1); break;
                            case 4: s = s.substring(0, 2)+","+s.substring(2); break;
                            case 5: s = "100,00"; break;
                            default: break;
                        }
                        s = s + "%";
                        if (showLabels) s = s + ' ';
                    }
                    if (showLabels) s += valueSpec.getLabel(i);
                    int maxAdvance = fontMetrics.getMaxAdvance();
                    // Labels on the right half start one max advance beyond the anchor, and the
                    // others end that far before it. Labels on the upper half are raised by one
                    // line so they clear the pie.
                    if (x1 > cx) x1 += maxAdvance;
                    else x1 -= maxAdvance + fontMetrics.stringWidth(s);
                    if (y1 <= cy) y1 -= fontHeight;
                    Plaf.drawString(g, s, x1, y1 + ma);
                }
            }
        }
    }
}
