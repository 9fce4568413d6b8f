/*
 * Paints bar charts from the inherited values grid, indexed by point and then by series, as
 * rectangles drawn with Plaf.bgRect. The ScaledChart helpers columnX and valueY turn column
 * offsets and values into pixels. Stacked and percent-stacked modes walk the points and pile every
 * series onto one bar per point. Otherwise each series gets its own narrower bar, offset inside
 * each point's slot. Double.MAX_VALUE marks a missing value, which is never drawn.
 */
package se.zenmelia.phantom.client;

import java.awt.Color;
import java.awt.Graphics;

/**
 * Draws each data point as a rectangle, either stacked per point (stacked or percent-stacked) or
 * clustered side by side per series.
 */
class BarChartPainter extends ScaledChart
{
    @Override
    void paintBars(Graphics g)
    {
        // barWidth is a percentage of the slot width xStep. With xStep 40 and barWidth 50 the bar
        // is 20 pixels wide, and startX = (40-20+1)/2 = 10 centres it in the slot.
        int barSize = xStep * (int) textSpec.barWidth/100;
        double ptVal;
        int startX = (xStep - barSize + 1)/2;
        if (column.percentStacked || textSpec.stacked)
        {
            int xLeft = startX;
            for (int i=0; i<pointCount; i++)
            {
                double a = 0, b = 0;
                double scale = 1;
                // The first pass sums the positive and negative offsets from baseValue, so scale
                // maps the whole span a-b onto baseValue..100. For example, values 30 and 10 with
                // base 0 give scale 2.5, so the pieces are drawn over 0-75 and 75-100. The sums
                // are then cleared for the drawing pass.
                if (column.percentStacked)
                {
                    for (int j=0; j<seriesCount; j++)
                    {
                        ptVal = values[i][j];
                        if (ptVal != Double.MAX_VALUE)
                        {
                            ptVal -= baseValue;
                            if (ptVal >= 0) a += ptVal;
                            else b += ptVal;
                        }
                    }
                    if (a - b != 0) scale = (100-baseValue)/(a-b);
                    b = 0;
                    a = 0;
                }
                int idx = 0;
                for (int j=0; j<seriesCount; j++)
                {
                    ptVal = values[i][j];
                    if (ptVal != Double.MAX_VALUE)
                    {
                        GraphSeriesData gsd = textSpec.series[j];
                        // A field value of 99 selects the default: a black outline, a white
                        // gradient, or the automatic colour index.
                        Color lineColor = (gsd.alpha == 99? Color.black : CellComponent.colorFor(gsd.alpha));
                        Color gradColor = (gsd.green == 99? Color.white : CellComponent.colorFor(gsd.green));
                        int ci = (gsd.red == 99? idx : gsd.red);
                        Color barColor = owner.colorOrDefault(ci);
                        // Positive and negative values stack separately from the base value
                        double start;
                        ptVal = ptVal - baseValue;
                        if (ptVal >= 0)
                        {
                            // start is where this piece begins. Positive offsets grow upward in a
                            // and negative ones downward in b, and both are scaled before
                            // conversion to pixels.
                            start = a;
                            a += ptVal;
                        }
                        else
                        {
                            start = b;
                            b += ptVal;
                        }
                        int x1 = columnX(xLeft);
                        int y1 = valueY(start*scale + baseValue);
                        int x2 = columnX(xLeft + barSize);
                        int y2 = valueY((ptVal + start)*scale + baseValue);
                        Plaf.bgRect(g, x1, y1, x2-x1, y2-y1, gsd.dashStyle, lineColor, gsd.blue, gradColor, barColor);
                    }
                    // idx advances even for a missing value, so an automatic colour stays tied to
                    // the series position.
                    idx = CellComponent.nextIndex(idx);
                }
                xLeft += xStep;
            }
        }
        else
        {
            int xLeft = startX;
            // Each series gets an equal share of the bar width. With barSize 20 and 3 series each
            // clustered bar is 6 pixels, leaving 2 pixels unused.
            int barClust = barSize/seriesCount;
            int idx = 0;
            // The outer loop runs per series so that colours are resolved once per series. The
            // inner loop steps through every point slot, and xLeft is then reset to the slot start
            // shifted by one cluster width.
            for (int i=0; i<seriesCount; i++)
            {
                GraphSeriesData gsd = textSpec.series[i];
                Color lineColor = (gsd.alpha == 99? Color.black : CellComponent.colorFor(gsd.alpha));
                Color gradColor = (gsd.green == 99? Color.white : CellComponent.colorFor(gsd.green));
                int ci = (gsd.red == 99? idx : gsd.red);
                Color barColor = owner.colorOrDefault(ci);
                int savX = xLeft;
                for (int j=0; j<pointCount; j++)
                {
                    ptVal = values[j][i];
                    if (ptVal != Double.MAX_VALUE)
                    {
                        int x1 = columnX(xLeft);
                        int x2 = columnX(xLeft + barClust);
                        // Clustered bars run from the base line to the value.
                        int y1 = baseY;
                        int y2 = valueY(ptVal);
                        Plaf.bgRect(g, x1, y1, x2-x1, y2-y1, gsd.dashStyle, lineColor, gsd.blue, gradColor, barColor);
                    }
                    xLeft += xStep;
                }
                idx = CellComponent.nextIndex(idx);
                xLeft = savX + barClust;
            }
        }
    }
}
