/*
 * Plots scatter points from every series against numeric X and Y axes and reports clicks. prepare
 * loads the axis font and calls computeRanges, which fixes the data ranges and copies each series
 * into flat x,y arrays. paintCell lays out the plot rectangle and tick scales repeatedly until the
 * label decimals settle, then draws the grid, axes and points. It records each point's pixel
 * position in hits and saves the plot rectangle. handleMouse and getTooltip read this state from
 * the last paint to find points near the cursor.
 */
package se.zenmelia.phantom.client;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.Vector;

import se.zenmelia.phantom.common.Transaction;

class XYPlotPainter extends CellStrategy
{
    private FontMetrics fontMetrics;
    private Font font;
    /**
     * Holds per-series flat arrays [x1, y1, x2, y2, ...], added by computeRanges in series order.
     */
    private final Vector<double[]> series;
    /**
     * Holds one entry per drawn point from the last paint: the boxed pixel x, the pixel y, the
     * tooltip text and the message sent on click.
     */
    private final Vector<Object[]> hits;
    private final TickCalculator axisScaler;
    /**
     * The plot rectangle of the last paint that drew, used to map mouse pixels back to data
     * values.
     */
    private int plotX, plotY;
    private int plotWidth, plotHeight;
    /**
     * Configured or data-derived ranges and steps. The view fields below hold what the axes
     * actually show after tick adjustment.
     */
    private double minX, maxX, xStep;
    private double minY, maxY, yStep;
    private boolean autoScaleX, autoScaleY;
    private double viewMinX, viewMaxX, viewStepX;
    private boolean xTicksFractional;
    private double viewMinY, viewMaxY, viewStepY;
    private boolean yTicksFractional;

    { series = new Vector<double[]>(); hits = new Vector<Object[]>(); axisScaler = new TickCalculator(); }

    @Override
    void prepare()
    {
        font = FontManager.getInstance().getBGFont(textSpec.axisFont);
        fontMetrics = owner.getFontMetrics(font);
        computeRanges();
        owner.setToolTipText("");
    }

    private void computeRanges()
    {
        // Double.MAX_VALUE here means "not configured" and is replaced from the data below.
        maxY = Double.MAX_VALUE;
        minY = Double.MAX_VALUE;
        maxX = Double.MAX_VALUE;
        minX = Double.MAX_VALUE;
        double dataMinX = Double.MAX_VALUE; // Lowest and highest X of all points
        double dataMaxX = Double.MIN_VALUE;
        double dataMinY = Double.MAX_VALUE; // Lowest and highest Y of all points
        double dataMaxY = Double.MIN_VALUE;
        for (int i=0; i<textSpec.series.length; i++)
        {
            double[] xyList = textSpec.series[i].values;
            int length = xyList.length;
            int j = 0; // Index inside payload of XY pairs
            if (i == 0)
            {
                // The first series may start with a 12-value header of six flag/value pairs for
                // minX, maxX, xStep, minY, maxY and yStep; a flag of 0.0 takes the value. A step
                // left unset switches on auto scaling. A shorter first series gets no header and
                // auto scales both axes.
                if (length >= 12)
                {
                    j = 12;
                    if (xyList[0] == 0.0) minX = xyList[1];
                    if (xyList[2] == 0.0) maxX = xyList[3];
                    if (xyList[4] == 0.0) xStep = xyList[5];
                    else autoScaleX = true;
                    if (xyList[6] == 0.0) minY = xyList[7];
                    if (xyList[8] == 0.0) maxY = xyList[9];
                    if (xyList[10] == 0.0) yStep = xyList[11];
                    else autoScaleY = true;
                }
                else
                {
                    autoScaleX = true;
                    autoScaleY = true;
                }
            }
            // An odd trailing value is dropped by the integer division. Missing coordinates are
            // copied as they are, so drawSeries can skip them.
            int pointCount = (length - j)/2;
            // Now construct a series array [x1, y1, x2, y2...]
            double[] series = new double[pointCount<<1];
            int k = 0;
            for (int p=0; p<pointCount; p++)
            {
                double x = xyList[j++];
                if (x != Double.MAX_VALUE)
                {
                    if (x < dataMinX) dataMinX = x;
                    if (x > dataMaxX) dataMaxX = x;
                }
                series[k++] = x;
                double y = xyList[j++];
                if (y != Double.MAX_VALUE)
                {
                    if (y < dataMinY) dataMinY = y;
                    if (y > dataMaxY) dataMaxY = y;
                }
                series[k++] = y;
            }
            this.series.addElement(series);
        }
        if (minX == Double.MAX_VALUE) minX = dataMinX;
        if (maxX == Double.MAX_VALUE) maxX = dataMaxX;
        if (minY == Double.MAX_VALUE) minY = dataMinY;
        if (maxY == Double.MAX_VALUE) maxY = dataMaxY;
        // An empty or inverted range falls back to 0..100.
        if (minX >= maxX)
        {
            minX = 0;
            maxX = 100;
        }
        if (minY >= maxY)
        {
            minY = 0;
            maxY = 100;
        }
        // A step that is not positive, whether configured or left at 0, forces auto scaling.
        if (xStep <= 0) autoScaleX = true;
        if (yStep <= 0) autoScaleY = true;
    }

    private void computeXScale(int plotWidth)
    {
        viewMinX = minX;
        viewMaxX = maxX;
        viewStepX = xStep;
        if (autoScaleX) // Adjust range and scale for computed grid steps
        {
            // Aims for about one tick per label width. The label is the longer of minX and maxX as
            // text plus two characters, measured with the width of '5'. A 300-pixel plot with maxX
            // 100.0 (5 characters) and 7-pixel digits gets 300/49 = 6 ticks; the minimum is 2.
            int tickCount = Math.max(2, plotWidth/
                ((Math.max(Double.toString(minX).length(),
                    Double.toString(maxX).length()) + 2)*fontMetrics.charWidth('5')));
            TickRange ticks = axisScaler.computeTicks(minX, maxX, tickCount);
            // If computeTicks returns no result, the raw range and the configured step are kept.
            if (ticks != null)
            {
                viewMinX = ticks.min;
                viewMaxX = ticks.max;
                tickCount = ticks.tickCount;
                if (tickCount != 0) viewStepX = (viewMaxX - viewMinX)/tickCount;
            }
        }
        // A fractional step means the labels need decimals, which decimalDigits counts.
        xTicksFractional = Math.floor(viewStepX) != viewStepX;
    }

    private void computeYScale(int plotHeight)
    {
        viewMinY = minY;
        viewMaxY = maxY;
        viewStepY = yStep;
        if (autoScaleY) // Adjust range and scale for computed grid steps
        {
            // The Y axis gets one tick per line of text.
            int tickCount = Math.max(2, plotHeight/FontManager.getInstance().getFontHeight(fontMetrics));
            TickRange ticks = axisScaler.computeTicks(minY, maxY, tickCount);
            if (ticks != null)
            {
                viewMinY = ticks.min;
                viewMaxY = ticks.max;
                tickCount = ticks.tickCount;
                if (tickCount != 0) viewStepY = (viewMaxY - viewMinY)/tickCount;
            }
        }
        yTicksFractional = Math.floor(viewStepY) != viewStepY;
    }

    @Override
    void paintCell(Graphics g, int x, int y, int w, int h)
    {
        w = w - 3; // Make room for label overflow in x direction
        int plotX, plotY, plotWidth, plotHeight;
        int dx, dy;
        boolean labels;
        do // This outer loop runs until label widths have stabilized
        {
            plotX = x;
            plotY = y;
            plotWidth = w;
            plotHeight = h;
            // dx and dy come from the steps of the previous pass or the previous paint. The loop
            // repeats when the new scale needs a different number of decimals, because that
            // changes label widths and therefore the plot size.
            dx = (xTicksFractional ? decimalDigits(viewStepX) : 0);
            dy = (yTicksFractional ? decimalDigits(viewStepY) : 0);
            labels = textSpec.showAxes && textSpec.axisLabelStyle != 0; // 0 means no axis labels wanted
            if (labels) // Axes should be drawn
            {
                // Calculate axis label size and adjust plot dimensions accordingly
                int nwidth = Math.max(
                    (Math.max(
                        fontMetrics.stringWidth(ScaledChart.formatDecimals(viewMinX, dx)),
                        fontMetrics.stringWidth(ScaledChart.formatDecimals(viewMaxX, dx))) + 3)/2,  // Half the widest X label
                    Math.max(
                        fontMetrics.stringWidth(ScaledChart.formatDecimals(viewMinY, dy)),
                        fontMetrics.stringWidth(ScaledChart.formatDecimals(viewMaxY, dy))) + 3 + 4); // Widest Y label plus tick
                // The left margin is the larger of two widths: half the widest X label, for the
                // first X label centred on the axis, or the widest Y label plus a 3-pixel gap and
                // a 4-pixel tick.
                plotX += nwidth;
                plotWidth -= nwidth;
                // The bottom margin holds the X labels and their 4-pixel ticks, and the top margin
                // gives the highest Y label room above its tick.
                int nheight = plotHeight - (FontManager.getInstance().getFontHeight(fontMetrics) + 4); // X label height and tick
                nheight -= FontManager.getInstance().getFontAscent(fontMetrics);
                plotHeight = nheight;
                plotY += FontManager.getInstance().getFontAscent(fontMetrics); // Top space for the highest Y label
            }
            computeXScale(plotWidth);
            computeYScale(plotHeight);
            // Now adjust the plot rectangle for integral x and y tick sizes
            if (viewStepX != 0)
            {
                // The width is cut down to a whole multiple of the interval count so every tick
                // lands on a whole pixel; 301 pixels with 6 intervals become 300.
                int ntm = Math.max(1, (int)((viewMaxX - viewMinX)/viewStepX));
                plotWidth = plotWidth/ntm*ntm;
            }
            if (viewStepY != 0)
            {
                int ntm = Math.max(1, (int)((viewMaxY - viewMinY)/viewStepY));
                int nh = plotHeight/ntm*ntm;
                // The height shrinks from the top so the X axis stays at the bottom of the cell.
                plotY += plotHeight - nh;
                plotHeight = nh;
            }
        } while (dx != (xTicksFractional ? decimalDigits(viewStepX) : 0) || dy != (yTicksFractional ? decimalDigits(viewStepY) : 0));
        // Hits are cleared on every paint and refilled only when the plot has a positive size, so
        // an empty plot leaves nothing to hover over or click.
        hits.removeAllElements();
        if (plotWidth > 0 && plotHeight > 0)
        {
            drawXAxis(g, plotX, plotY, plotWidth, plotHeight, labels, dx);
            drawYAxis(g, plotX, plotY, plotWidth, plotHeight, labels, dy);
            this.plotX = plotX; // Save for mouse handler
            this.plotY = plotY;
            this.plotWidth = plotWidth;
            this.plotHeight = plotHeight;
            drawSeries(g, plotX, plotY, plotWidth, plotHeight);
        }
    }

    private void drawXAxis(Graphics g, int plotX, int plotY,
        int plotWidth, int plotHeight, boolean labels, int x_decimals)
    {
        int y = plotY + plotHeight;
        // Grid lines start one step in, since the first line would lie on the Y axis.
        if (textSpec.showGrid && viewStepX > 0) // Maybe draw grid
        {
            CellComponent.applyColor(textSpec.gridColorIndex, g);
            for (double x = viewMinX+viewStepX; x <= viewMaxX; x += viewStepX)
            {
                // Maps a data X linearly to a pixel between plotX and plotX+plotWidth.
                int px = (int)((x-viewMinX)*plotWidth/(viewMaxX-viewMinX)) + plotX;
                Plaf.bgLine(g, px, y, px, plotY, textSpec.gridStyle, 0);
            }
        }
        CellComponent.applyColor(textSpec.axisColorIndex, g);
        Plaf.bgLine(g, plotX, y, plotX + plotWidth, y, textSpec.axisStyle, 0); // axis line
        if (!labels) return;
        int y1 = y + 4;
        g.setFont(font);
        for (double x = viewMinX; x <= viewMaxX; x += viewStepX)
        {
            int px = (int)((x-viewMinX)*plotWidth/(viewMaxX-viewMinX)) + plotX;
            CellComponent.applyColor(textSpec.axisColorIndex, g);
            g.drawLine(px, y, px, y1); // short vertical tick line perpendicular to axis
            CellComponent.applyColor(textSpec.labelColorIndex, g);
            String xs = ScaledChart.formatDecimals(x, x_decimals);
            // Each X label is centred under its tick.
            Plaf.drawString(g, xs, px - fontMetrics.stringWidth(xs)/2,
                y1 + FontManager.getInstance().getFontAscent(fontMetrics));
        }
    }

    private void drawYAxis(Graphics g, int plotX, int plotY, int plotWidth,
        int plotHeight, boolean labels, int y_decimals)
    {
        if (textSpec.showGrid && viewStepY > 0) // Maybe draw grid
        {
            CellComponent.applyColor(textSpec.gridColorIndex, g);
            for (double y = viewMinY+viewStepY; y <= viewMaxY; y += viewStepY)
            {
                // The pixel Y is flipped so that larger values go up.
                int py = plotY+plotHeight-(int)((y-viewMinY)*plotHeight/(viewMaxY-viewMinY));
                Plaf.bgLine(g, plotX, py, plotX + plotWidth, py, textSpec.gridStyle, 0);
            }
        }
        CellComponent.applyColor(textSpec.axisColorIndex, g);
        Plaf.bgLine(g, plotX, plotY + plotHeight, plotX, plotY, textSpec.axisStyle, 0); // Axis line
        if (!labels) return;
        int x1 = plotX-4;
        g.setFont(font);
        for (double y = viewMinY; y <= viewMaxY; y += viewStepY)
        {
            int py = plotY + plotHeight -(int)((y-viewMinY)*plotHeight/(viewMaxY-viewMinY));
            CellComponent.applyColor(textSpec.axisColorIndex, g);
            g.drawLine(plotX, py, x1, py); // short horizontal tick line perpendicular to axis
            String ys = ScaledChart.formatDecimals(y, y_decimals);
            CellComponent.applyColor(textSpec.labelColorIndex, g);
            // Labels are right-aligned 3 pixels left of the tick and vertically centred on it.
            Plaf.drawString(g, ys,
                x1 - 3 - fontMetrics.stringWidth(ys),
                py + FontManager.getInstance().getFontAscent(fontMetrics) - FontManager.getInstance().getFontHeight(fontMetrics)/2);
        }
    }

    private void drawSeries(Graphics g, int plotX, int plotY, int plotWidth, int plotHeight)
    {
        // A zero view span would divide by zero in the mapping below.
        if (series == null || viewMaxX == viewMinX || viewMaxY == viewMinY) return;
        g.setColor(Color.black);
        int seriesCount = series.size();
        int ci = 0;
        for (int i=0; i<seriesCount; i++)
        {
            GraphSeriesData gsd = textSpec.series[i];
            double[] pointlist = series.elementAt(i);
            // A green of 99 selects the automatic colour, which advances once per series.
            int markerColor = gsd.green;
            if (markerColor == 99) markerColor = ci;
            int j = 0;
            while (j < pointlist.length)
            {
                double x = pointlist[j++];
                double y = pointlist[j++];
                if (x != Double.MAX_VALUE && y != Double.MAX_VALUE)
                {
                    String sx = ScaledChart.formatTwoDecimals(x);
                    String sy = ScaledChart.formatTwoDecimals(y);
                    String hitMessage = gsd.label + " (" + sx + ", " + sy + ")";
                    // The click message is the 1-based series number followed by the two
                    // coordinates to two decimals.
                    String posMessage = Integer.toString(i+1) + " " + sx + " " + sy;
                    double doublePx = (x-viewMinX)*plotWidth/(viewMaxX-viewMinX);
                    double doublePy = (y-viewMinY)*plotHeight/(viewMaxY-viewMinY);
                    int px = (int)doublePx + plotX;
                    int py = plotY + plotHeight - (int)doublePy;
                    addHit(px, py, hitMessage, posMessage);
                    Plaf.bgMark(g, px, py, 3, CellComponent.colorFor(markerColor));
                }
            }
            ci = CellComponent.nextColorIndex(ci, true);
        }
    }

    private static int decimalDigits(double d)
    {
        // Counts decimals from the step's magnitude. A step of 0.2 gives floor(log10) -1 and one
        // digit, 0.05 gives -2 and two digits, and any step of 1 or more gives none.
        int i = (int)Math.floor(Math.log(Math.abs(d))/Math.log(10));
        return (i < 0? -i : 0);
    }

    @Override
    public void handleMouse(MouseEvent e)
    {
        Point point = e.getPoint();
        // A click within 9 pixels of a plotted point sends that point's message. Otherwise the
        // pixel is mapped back into data coordinates.
        int idx = nearestPoint(point.x, point.y);
        String msg;
        if (idx != -1) msg = (String)hits.elementAt(idx)[3];
        else
        {
            if (plotWidth < 0 || plotHeight < 0) return;
            // Make coordinates from pixel coordinates
            double x = (double)(point.x - plotX)/plotWidth*(viewMaxX - viewMinX) + viewMinX;
            double y = (double)(plotY + plotHeight - point.y)/plotHeight*(viewMaxY - viewMinY) + viewMinY;
            // Clicks outside the visible data range send nothing.
            if (x < viewMinX || x > viewMaxX || y < viewMinY || y > viewMaxY) return;
            msg = "0 " + Float.toString((float)x) + " " + Float.toString((float)y); // Abscissa 0 means that we're not clicking on a point
        }
        // The message travels as the single string of a transaction on a control event for the
        // owner's control.
        AEvent expAEvent = AEvent.createControlEvent(owner.control, 0, 0);
        Transaction tx = new Transaction();
        tx.appendString(msg);
        expAEvent.transaction = tx;
        expAEvent.doLock = true;
        expAEvent.forceSend = true;
        expAEvent.issueEvent();
    }

    private void addHit(int x, int y, String msg, String value)
    {
        // Pixel positions are boxed as Integer, which getTooltip and nearestPoint cast back.
        Object[] objectArray = {x, y, msg, value};
        hits.addElement(objectArray);
    }

    @Override
    public String getTooltip(MouseEvent e)
    {
        // There is no tooltip unless some point lies within 9 pixels. Otherwise every point within
        // 8 pixels is listed, one per paragraph, with the most recently recorded first.
        if (nearestPoint(e.getX(), e.getY()) == -1) return null;
        StringBuilder sb = new StringBuilder();
        sb.append("<html>");
        try
        {
            boolean seen = false;
            for (int i=hits.size()-1; i>=0; i--)
            {
                Object[] objectArray = hits.elementAt(i);
                int dx = Math.abs(e.getX()-((Integer)objectArray[0]).intValue());
                int dy = Math.abs(e.getY()-((Integer)objectArray[1]).intValue());
                // The distance is truncated to whole pixels before the 8-pixel test.
                int distance = (int)Math.sqrt(dx*dx+dy*dy);
                if (distance <= 8)
                {
                    if (seen) sb.append("<p>");
                    else seen = true;
                    sb.append((String)objectArray[2]);
                }
            }
        }
        catch (Exception ex){}
        return sb.toString();
    }

    private int nearestPoint(int x, int y)
    {
        int bestIndex = -1;
        // Only hits closer than 9 pixels qualify, and on a tie the earlier hit is kept.
        double bestDistance = 9.0D;
        int size = hits.size();
        for (int i=0; i<size; i++)
        {
            Object[] objectArray = hits.elementAt(i);
            int dx = Math.abs(x-((Integer)objectArray[0]).intValue());
            int dy = Math.abs(y-((Integer)objectArray[1]).intValue());
            double d = Math.sqrt(dx*dx+dy*dy);
            if (d < bestDistance)
            {
                bestIndex = i;
                bestDistance = d;
            }
        }
        return bestIndex;
    }
}
