/*
 * Paints line charts: each series is drawn as segments joining consecutive points, optionally
 * followed by markers at every present point. Colours come from per-series fields, and 99 falls
 * back to black or to an automatic index that advances once per series.
 */
package se.zenmelia.phantom.client;

import java.awt.Color;
import java.awt.Graphics;

class LinePainter extends ScaledChart
{
    @Override
    void paintBars(Graphics g)
    {
        double ptVal, pt;
        int ci = 0;
        int markerX;
        boolean markers = column.markers;
        for (int i=0; i<seriesCount; i++)
        {
            GraphSeriesData gsd = textSpec.series[i];
            if (gsd.alpha != 99) CellComponent.applyColor(gsd.alpha, g);
            else
            {
                if (markers) g.setColor(Color.black);
                else CellComponent.applyColor(ci, g);
            }
            // Centered columns put each point in the middle of its xStep slot.
            int x = (column.centered? xStep/2 : 0);
            markerX = x;
            // The value returned by bgLine is passed into the next call for the same series and is
            // reset to 0 for each new series.
            int state = 0;
            for (int j=1; j<pointCount; j++)
            {
                x += xStep;
                ptVal = values[j][i];
                pt = values[j-1][i];
                // A segment is drawn only when both of its ends exist, so a missing value leaves a
                // gap in the line.
                if (ptVal != Double.MAX_VALUE && pt != Double.MAX_VALUE)
                {
                    state = Plaf.bgLine(g, columnX(x-xStep), valueY(pt), columnX(x),
                        valueY(ptVal), gsd.dashStyle, state);
                }
            }
            if (markers)
            {
                // The marker fill comes from red, or from the automatic index, and the pen comes
                // from green, or is black.
                int markerColor = (gsd.red == 99? ci : gsd.red);
                if (gsd.green != 99) CellComponent.applyColor(gsd.green, g);
                else g.setColor(Color.black);
                for (int j=0; j<pointCount; j++)
                {
                    ptVal = values[j][i];
                    if (ptVal != Double.MAX_VALUE)
                    {
                        Plaf.bgMark(g, columnX(markerX), valueY(ptVal), gsd.lineWeight,
                            CellComponent.colorFor(markerColor));
                    }
                    markerX += xStep;
                }
            }
            ci = CellComponent.nextColorIndex(ci, markers);
        }
    }
}
