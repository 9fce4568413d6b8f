/*
 * Draws a bar chart whose bars run horizontally: values map to x through valueX, and data points
 * take rows stacked along y through rowY. It reuses ScaledChart's prepared values, axis range and
 * shared geometry fields, but gives them swapped roles: columnCount counts value steps, tickCount
 * counts points, xStep is pixels per value step, yStep is the row height, baseY holds the x of the
 * base value and secondaryX holds the y of the value axis. ScaledChart.paintCell runs layout first
 * and then paintGrid, paintLabels and paintBars, which all read the geometry that layout stored.
 */
package se.zenmelia.phantom.client;

import java.awt.Color;
import java.awt.Graphics;

class HorizontalBarChart extends ScaledChart {
    HorizontalBarChart() {}

    /**
     * Returns the pixel width of the widest category label in bgFont, or 0 when valueSpec.lines is
     * empty; layout reserves this width plus 3 pixels for the label column, and paintLabels uses
     * it to place that column.
     */
    private int maxLabelWidth() {
        int maxWidth = 0;
        for (int i = 0; i < valueSpec.lines.length; i++)
            maxWidth = Math.max(maxWidth,
                    bgFontMetrics.stringWidth(valueSpec.lines[i]));
        return maxWidth;
    }

    /**
     * Takes label strips out of the given rectangle, then sizes the plot so that rows and value
     * steps divide it into whole pixels. A shift of x or y moves the plot past a strip placed
     * before it, while the matching cut in width or height applies on either side.
     */
    @Override
    void layout(int x, int y, int width, int height) {
        // Value labels need one line of text; they sit above the plot when yDivisions is 1, or 2
        // with isNegativeOffset, so only then does y move down. Tick styles 2 and 3 reach 4 pixels
        // outward and take that height too.
        if (textSpec.showLegend) {
            if (textSpec.yDivisions != 0) {
                int fontHeight = FontManager.getInstance().getFontHeight(valueFontMetrics);
                height -= fontHeight;
                if (textSpec.yDivisions == 1 ||
                        valueSpec.isNegativeOffset &&
                                textSpec.yDivisions == 2)
                    y += fontHeight;
            }
            switch (textSpec.xDivisions) {
                case 2: // fall through
                case 3:
                    height -= 4;
                    if (valueSpec.isNegativeOffset)
                        y += 4;
                    break;
                default:
                    break;
            }
        }
        if (labelsEnabled) {
            // The category label column is the widest label plus a 3 pixel gap; positions 2 and 3
            // put it left of the plot unless logScale is set. Math.max keeps the width from going
            // negative in a narrow cell.
            if (valueSpec.yPosition != 0) {
                int usedHeight = maxLabelWidth() + 3;
                switch (valueSpec.yPosition) {
                    case 3: // fall through
                    case 2:
                        if (!textSpec.logScale)
                            x += usedHeight;
                        break;

                    default:
                        break;
                }

                width = Math.max(0, width - usedHeight);
            }
            switch (valueSpec.xPosition) {
                case 2: // fall through
                case 3:
                    width -= 4;
                    if (!textSpec.logScale)
                        x += 4;
                    break;

                default:
                    break;
            }
        }

        int plotW = Math.max(0, width);
        int plotH = Math.max(0, height);
        // The first pass fixes the axis range so value labels can be measured; those labels are
        // centred on their ticks, so half of the widest one plus 3 is taken from the width before
        // the range is computed again.
        updateLayout(plotW, plotH);

        if (textSpec.showLegend && textSpec.yDivisions != 0) {
            int usedHeight = (axisLabelWidth() + 3) / 2;
            plotW = Math.max(0, plotW - usedHeight);
            updateLayout(plotW, plotH);
        }
        // With a fixed scale this is the truncated range divided by textSpec.originX, or 0 when
        // originX is 0; otherwise it is TickCalculator's tick count.
        columnCount = !textSpec.autoMax ?
                (textSpec.originX == 0.0 ? 0 : (int) ((axisMax - axisMin) / textSpec.originX)) :
                scale.tickCount;
        tickCount = pointCount;
        // plotH is trimmed to a whole number of rows and y moves down by the remainder, so the
        // bottom edge stays put: for plotH 103 and 4 points, yStep is 25, plotH becomes 100 and y
        // grows by 3.
        if (tickCount != 0) {
            int oldPlotHeight = plotH;
            yStep = plotH / tickCount;
            plotH = yStep * tickCount;
            y += oldPlotHeight - plotH;
        }
        if (columnCount != 0) {
            xStep = plotW / columnCount;
            plotW = xStep * columnCount;
        }

        this.originX = x;
        this.originY = y;
        plotWidth = plotW;
        plotHeight = plotH;

        // secondaryX lies at the far end of the plot when isNegativeOffset is set; otherwise it
        // lies offset-1 rows from rowY's starting edge, clamped to the range 0 to tickCount-1.
        baseY = valueX(baseValue);
        secondaryX = rowY(valueSpec.isNegativeOffset ?
                plotH : Math.min(Math.max(0, valueSpec.offset - 1), tickCount - 1) * yStep);
    }

    @Override
    void paintBars(Graphics graphics) {
        // Bar thickness is textSpec.barWidth percent of a row, and posY starts at half the
        // leftover gap, rounded up, to centre it: for yStep 30 and barWidth 60, drawHeight is 18
        // and posY is 6.
        int drawHeight = yStep * (int) textSpec.barWidth / 100;
        int yPos = yStep - drawHeight;
        int posY = (yPos + 1) / 2;

        if (column.percent || textSpec.stacked) {
            for (int point = 0; point < pointCount; point++) {
                double totalScale = 1.0;
                // totalScale makes the total size of the deltas from baseValue span 100 minus
                // baseValue. For baseValue 0 and deltas 30, 10 and -10, it is 100 / 50 = 2. A
                // point whose deltas are all zero keeps the scale of 1.
                if (column.percent) {
                    double posTotal = 0.0;
                    double negTotal = 0.0;

                    for (int series = 0; series < seriesCount; series++) {
                        double value = values[point][series];
                        // Double.MAX_VALUE marks a missing value, as ScaledChart.prepare fills it
                        // in; such values are skipped here and when drawing.
                        if (value != Double.MAX_VALUE) {
                            double delta = value - baseValue;
                            if (delta >= 0.0)
                                posTotal += delta;
                            else
                                negTotal += delta;
                        }
                    }

                    if (posTotal - negTotal != 0.0)
                        totalScale = (100.0 - baseValue) / (posTotal - negTotal);
                }

                // Positive deltas stack rightward from posX and negative ones leftward from negX,
                // both offset by baseValue, so the deltas above cover 0 to 60, 60 to 80 and 0 to
                // -20.
                double posX = 0.0;
                double negX = 0.0;
                // seriesColour restarts for each point and advances for every series, missing or
                // not, so a series keeps the same default colour in every row.
                for (int series = 0, seriesColour = 0; series < seriesCount; series++, seriesColour = CellComponent.nextIndex(seriesColour)) {
                    double value = values[point][series];
                    if (value != Double.MAX_VALUE) {
                        GraphSeriesData seriesData = textSpec.series[series];
                        // A colour index of 99 means unset: the fill falls back to black, the
                        // outline to white, and the pattern to the series' rotating default.
                        Color fillColour = seriesData.alpha != 99 ? CellComponent.colorFor(seriesData.alpha) : Color.black;
                        Color outlineColour = seriesData.green != 99 ? CellComponent.colorFor(seriesData.green) : Color.white;
                        Color pattern = owner.colorOrDefault(seriesData.red != 99 ? seriesData.red : seriesColour);

                        double delta = value - baseValue;
                        double startX;
                        if (delta >= 0.0) {
                            startX = posX;
                            posX += delta;
                        } else {
                            startX = negX;
                            negX += delta;
                        }

                        double pixelStart = startX * totalScale + baseValue;
                        double pixelEnd = (delta + startX) * totalScale + baseValue;

                        int x0 = valueX(pixelStart);
                        int y0 = rowY(posY);
                        int rectWidth = valueX(pixelEnd) - x0;
                        int rectHeight = rowY(posY + drawHeight) - y0;
                        Plaf.bgRect(graphics, x0, y0, rectWidth, rectHeight, seriesData.dashStyle, fillColour,
                                seriesData.blue, outlineColour, pattern);
                    }
                }

                posY += yStep;
            }
        } else {
            // Grouped bars split the thickness evenly between series, each reaching from baseY to
            // its value; for drawHeight 18 and 3 series each slice is 6 pixels, and integer
            // division drops any remainder.
            int seriesHeight = drawHeight / seriesCount;

            for (int series = 0, seriesColour = 0; series < seriesCount; series++, seriesColour = CellComponent.nextIndex(seriesColour)) {
                GraphSeriesData seriesData = textSpec.series[series];
                Color fillColour = seriesData.alpha != 99 ? CellComponent.colorFor(seriesData.alpha) : Color.black;
                Color outlineColour = seriesData.green != 99 ? CellComponent.colorFor(seriesData.green) : Color.white;
                Color pattern = owner.colorOrDefault(seriesData.red != 99 ? seriesData.red : seriesColour);

                int paintY = posY;
                for (int point = 0; point < pointCount; point++) {
                    double value = values[point][series];
                    if (value != Double.MAX_VALUE) {
                        int x0 = baseY;
                        int y0 = rowY(paintY);
                        int x1 = valueX(value);
                        int y1 = rowY(paintY + seriesHeight);
                        Plaf.bgRect(graphics, x0, y0, x1 - x0, y1 - y0, seriesData.dashStyle, fillColour,
                                seriesData.blue, outlineColour, pattern);
                    }
                    paintY += yStep;
                }
                posY += seriesHeight;
            }
        }
    }

    @Override
    void paintGrid(Graphics graphics) {
        // Stacked charts get a line at each of the columnCount plus one value steps.
        if (textSpec.stacked) {
            CellComponent.applyColor(textSpec.axisFont, graphics);
            for (int step = 0, xPos = originX; step <= columnCount; step++, xPos += xStep)
                Plaf.bgLine(graphics, xPos, originY + plotHeight, xPos, originY, textSpec.legendFont, 0);
        }

        if (valueSpec.showLegend) {
            CellComponent.applyColor(valueSpec.marginLeft, graphics);
            int interval = Math.max(1, valueSpec.height);
            int intervalStep = interval * yStep;
            for (int step = 0, yPos = 0; step <= tickCount; step += interval, yPos += intervalStep) {
                int tickY = rowY(yPos);
                Plaf.bgLine(graphics, originX, tickY, originX + plotWidth, tickY, valueSpec.marginTop, 0);
            }
        }

        if (textSpec.showLegend) {
            CellComponent.applyColor(textSpec.legendPosition, graphics);

            // Value ticks straddle the axis at secondaryX: style 1 draws 3 pixels on one side,
            // style 2 draws 4 on the other and style 3 spans both, while isNegativeOffset swaps
            // the sides for 1 and 2.
            if (textSpec.xDivisions != 0) {
                boolean invert = valueSpec.isNegativeOffset;

                int tickY0 = secondaryX;
                int tickY1 = secondaryX;
                switch (textSpec.xDivisions) {
                    case 1:
                        if (invert)
                            tickY1 = secondaryX + 3;
                        else
                            tickY0 = secondaryX - 3;
                        break;
                    case 2:
                        if (invert)
                            tickY0 = secondaryX - 4;
                        else
                            tickY1 = secondaryX + 4;
                        break;
                    case 3:
                        tickY0 = secondaryX - 3;
                        tickY1 = secondaryX + 4;
                        break;
                    default:
                        break;
                }

                CellComponent.applyColor(textSpec.legendPosition, graphics);
                for (int step = 0, xPos = originX; step <= columnCount; step++, xPos += xStep)
                    graphics.drawLine(xPos, tickY0, xPos, tickY1);
            }

            Plaf.bgLine(graphics, originX, secondaryX, originX + plotWidth, secondaryX, textSpec.titleFont, 0);
        }

        if (labelsEnabled) {
            CellComponent.applyColor(valueSpec.fontIndex, graphics);

            // Category ticks cross the base line every valueSpec.width rows, with a value below 1
            // treated as 1; logScale swaps their side, as it did for the shift of x in layout.
            if (valueSpec.xPosition != 0) {
                boolean invert = textSpec.logScale;

                int tickX0 = baseY;
                int tickX1 = baseY;
                switch (valueSpec.xPosition) {
                    case 1:
                        if (invert)
                            tickX0 = baseY - 3;
                        else
                            tickX1 = baseY + 3;
                        break;
                    case 2:
                        if (invert)
                            tickX1 = baseY + 4;
                        else
                            tickX0 = baseY - 4;
                        break;
                    case 3:
                        tickX0 = baseY - 4;
                        tickX1 = baseY + 3;
                        break;
                    default:
                        break;
                }

                int interval = Math.max(1, valueSpec.width);
                int intervalStep = interval * yStep;
                for (int step = 0, yPos = 0; step <= tickCount; step += interval, yPos += intervalStep) {
                    int tickY = rowY(yPos);
                    graphics.drawLine(tickX0, tickY, tickX1, tickY);
                }
            }

            Plaf.bgLine(graphics, baseY, originY + plotHeight, baseY, originY, valueSpec.fontSize, 0);
        }
    }

    @Override
    void paintLabels(Graphics graphics) {
        // Value labels start at axisMin and add stepSize at each tick. Each one is centred on its
        // tick, which is counted from the right edge when the chart is inverted, and it sits in
        // the top strip or below secondaryX or below the plot.
        if (textSpec.showLegend && textSpec.yDivisions != 0) {
            CellComponent.applyColor(textSpec.labelRotation, graphics);
            graphics.setFont(valueFont);

            int extraX = textSpec.xDivisions == 3 || textSpec.xDivisions == 2 ? 4 : 0;
            FontManager fm = FontManager.getInstance();
            int fontAscent = fm.getFontAscent(valueFontMetrics);

            double value = axisMin;
            for (int step = 0, xPos = 0; step <= columnCount; step++, xPos += xStep) {
                String text = formatValue(value);
                if (column.percent)
                    text += '%';
                int tickX = textSpec.inverted ? originX + plotWidth - xPos : originX + xPos;
                int tickY;
                if (textSpec.yDivisions == 1 || valueSpec.isNegativeOffset &&
                        textSpec.yDivisions == 2)
                    tickY = originY - extraX - fm.getFontHeight(valueFontMetrics) + fontAscent;
                else
                    tickY = ((textSpec.yDivisions == 3 ? secondaryX : originY + plotHeight) + extraX)
                            + fontAscent + 1;
                tickX -= valueFontMetrics.stringWidth(text) / 2;
                Plaf.drawString(graphics, text, tickX, tickY);
                value += stepSize;
            }
        }

        // Category labels are left-aligned in their reserved column: left of the plot by default,
        // right of it for position 1 or for logScale with 2, and left of the base line for 3.
        if (labelsEnabled && valueSpec.yPosition != 0) {
            CellComponent.applyColor(valueSpec.alignment, graphics);
            graphics.setFont(bgFont);

            int labelCount = valueSpec.lines.length;
            int lastLabel = Math.min(labelCount, tickCount);
            int interval = Math.max(1, valueSpec.height);
            int extraX = valueSpec.xPosition == 3 || valueSpec.xPosition == 2 ? 4 : 0;

            int computedWidth = maxLabelWidth();
            int labelX = originX - extraX - (computedWidth + 3);
            if (valueSpec.yPosition == 1 ||
                    textSpec.logScale && valueSpec.yPosition == 2)
                labelX = originX + plotWidth + extraX + 3;
            else if (valueSpec.yPosition == 3)
                labelX = baseY - extraX - (computedWidth + 3);

            // The label baseline sits half a row before rowY(yPos); the loop stops after the last
            // label or past tickCount.
            for (int step = 0, yPos = 0; step <= lastLabel && step < labelCount; step += interval, yPos += interval * yStep) {
                Plaf.drawString(graphics, valueSpec.lines[step], labelX, rowY(yPos) - yStep / 2);
            }
        }

        // Draws a band of textSpec.marginRight one-pixel vertical lines starting half the band
        // left of the x of textSpec.barWidth; a band of 3 at x 50 gives lines at 49, 50 and 51.
        if (textSpec.smooth) {
            int size = textSpec.marginRight;
            CellComponent.applyColor(textSpec.marginTop, graphics);
            int xLeft = valueX(textSpec.barWidth) - size / 2;
            for (int i = 0; i < size; i++) {
                Plaf.bgLine(graphics, xLeft, originY + plotHeight, xLeft, originY, textSpec.marginLeft, 0);
                xLeft++;
            }
        }
    }

    /**
     * Whole value steps times xStep, truncated, measured from the left edge or from the right when
     * inverted: with axisMin 0, stepSize 25, xStep 40 and originX 10, the value 50 maps to 90, or
     * to 130 when inverted with plotWidth 200.
     */
    private int valueX(double x) {
        double valueDiff = x - axisMin;
        int pixOffset = (int) ((valueDiff * xStep) / stepSize);
        return textSpec.inverted ? originX + plotWidth - pixOffset : originX + pixOffset;
    }

    private int rowY(int y) {
        return valueSpec.wrapText ? originY + y : originY + plotHeight - y;
    }
}
