/*
 * Draws charts on a numeric value scale. prepare copies each series into a point-by-series grid,
 * pads missing points with Double.MAX_VALUE, and finds the data range; for stacked or percent
 * charts that range comes from per-point positive and negative sums. paintCell then lays out the
 * plot, where updateLayout turns the range into axis bounds, a step size and a base value, and
 * draws grid, labels and bars from the shared geometry fields. The default layout and painting put
 * points in columns along x and values up y; subclasses supply paintBars and may override the
 * rest.
 */
package se.zenmelia.phantom.client;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.math.BigDecimal;
import java.math.RoundingMode;

abstract class ScaledChart extends CellStrategy {
    /**
     * Indexed as [point][series], holding Double.MAX_VALUE where a series has no value for that
     * point.
     */
    double[][] values;
    /**
     * Per-point totals of positive and of negative values, filled only for stacked or percent
     * charts.
     */
    double[] positiveSums;
    double[] negativeSums;

    FontMetrics bgFontMetrics;
    Font bgFont;

    double baseValue;
    FontMetrics valueFontMetrics;
    Font valueFont;

    double maxValue;
    double minValue;
    double axisMax;
    double axisMin;
    double stepSize;

    boolean decimalTicks;
    int pointCount;
    int seriesCount;
    final TickCalculator scaler = new TickCalculator();
    TickRange scale;

    int columnCount;
    int tickCount;

    /**
     * Pixel geometry set by layout and read by every paint method and by columnX and valueY.
     */
    int xStep;
    int originY, yStep;
    int plotWidth;
    int plotHeight;

    int baseY, originX;
    int secondaryX;

    /**
     * Starts each paint as valueSpec.showTitle and is cleared by updateLayout when the base value
     * falls outside the axis.
     */
    boolean labelsEnabled;

    ScaledChart() {}

    @Override
    void prepare() {
        bgFont = FontManager.getInstance().getBGFont(valueSpec.color);
        valueFont = FontManager.getInstance().getBGFont(textSpec.labelStep);
        bgFontMetrics = owner.getFontMetrics(bgFont);
        valueFontMetrics = owner.getFontMetrics(valueFont);

        // pointCount becomes the length of the longest series, folded into the current value of
        // the field.
        for (int series = 0; series < textSpec.series.length; series++)
            pointCount = Math.max(textSpec.series[series].values.length, pointCount);
        seriesCount = textSpec.series.length;

        values = new double[pointCount][seriesCount];
        for (int series = 0; series < seriesCount; series++) {
            double[] seriesValues = items[series].values;
            for (int point = 0; point < pointCount; point++)
                values[point][series] = point >= seriesValues.length ? Double.MAX_VALUE : seriesValues[point];
        }

        // Column type 3 always uses the plain range. Percent mode scales the minimum against the
        // largest sum: a minimum of -20 with a maximum of 80 becomes -25, and the maximum becomes
        // 100.
        if ((textSpec.stacked || column.percent)
                && column.type != 3) {
            computeSums();
            if (column.percent) {
                minValue = maxValue == 0.0 ? 0.0 : minValue / maxValue * 100.0;
                maxValue = 100.0;
            }
        } else
            computeMinMax();
    }

    /**
     * Takes the range over both sums of every point; for points (5, -2) and (3, 4) the positive
     * sums are 5 and 7 and the negative sums are -2 and 0, which gives -2 to 7.
     */
    private void computeSums() {
        positiveSums = new double[pointCount];
        negativeSums = new double[pointCount];
        maxValue = Double.MIN_VALUE;
        minValue = Double.MAX_VALUE;

        for (int series = 0; series < items.length; series++) {
            double[] seriesValues = items[series].values;
            for (int point = 0; point < seriesValues.length; point++) {
                double value = seriesValues[point];
                if (value != Double.MAX_VALUE)
                    if (value >= 0.0)
                        positiveSums[point] += value;
                    else
                        negativeSums[point] += value;
            }
        }

        for (int point = 0; point < negativeSums.length; point++) {
            double negativeSum = negativeSums[point];
            double positiveSum = positiveSums[point];
            minValue = Math.min(Math.min(minValue, negativeSum), positiveSum);
            maxValue = Math.max(Math.max(maxValue, negativeSum), positiveSum);
        }

        // When textSpec.autoMin is false, textSpec.maxValue replaces the maximum, and when
        // textSpec.showGrid is false, textSpec.minValue replaces the minimum; computeMinMax
        // applies the same overrides.
        if (!textSpec.autoMin)
            maxValue = textSpec.maxValue;
        if (!textSpec.showGrid)
            minValue = textSpec.minValue;
    }

    private void computeMinMax() {
        maxValue = Double.MIN_VALUE;
        minValue = Double.MAX_VALUE;

        for (int series = 0; series < items.length; series++) {
            double[] seriesValues = items[series].values;
            for (int point = 0; point < seriesValues.length; point++) {
                double value = seriesValues[point];
                if (value != Double.MAX_VALUE) {
                    minValue = Math.min(minValue, value);
                    maxValue = Math.max(maxValue, value);
                }
            }
        }

        if (!textSpec.autoMin)
            maxValue = textSpec.maxValue;
        if (!textSpec.showGrid)
            minValue = textSpec.minValue;
    }

    /**
     * layout calls this between two updateLayout passes, so it measures the axis ends just
     * computed.
     */
    int axisLabelWidth() {
        if (column.percent)
            return valueFontMetrics.stringWidth("100%");

        return Math.max(
                valueFontMetrics.stringWidth(formatValue(axisMin)),
                valueFontMetrics.stringWidth(formatValue(axisMax)));
    }

    /**
     * With automatic scaling, the tick count requested fits the space: one label width plus 2
     * pixels per tick along the width when column.type is 1, otherwise one font height per tick
     * along the height, and never fewer than 2. A height of 120 with a 15 pixel font asks for 8
     * ticks.
     */
    void updateLayout(int width, int height) {
        if (textSpec.autoMax) {
            int ticks;
            if (column.type == 1)
                ticks = width / (axisLabelWidth() + 2);
            else
                ticks = height / FontManager.getInstance().getFontHeight(valueFontMetrics);

            if (ticks < 2)
                ticks = 2;
            // An empty or reversed range falls back to 0 to 100; if the scale returns no ticks,
            // stepSize keeps its earlier value.
            if (minValue >= maxValue) {
                minValue = 0.0;
                maxValue = 100.0;
            }

            scale = scaler.computeTicks(minValue, maxValue, ticks);
            axisMin = scale.min;
            axisMax = scale.max;
            if (scale.tickCount != 0)
                stepSize = (axisMax - axisMin) / scale.tickCount;
        } else {
            axisMin = minValue;
            axisMax = maxValue;
            stepSize = textSpec.originX;
        }

        // Decides whether labels get two decimals, as for a step of 2.5.
        decimalTicks = Math.floor(stepSize) != stepSize;
        // Under logScale the base line sits at axisMax. Otherwise it sits at textSpec.originY, and
        // an origin outside the axis moves to axisMin and turns category labels off, which makes
        // paintCell lay out again.
        if (textSpec.logScale)
            baseValue = axisMax;
        else {
            baseValue = textSpec.originY;
            if (baseValue < axisMin || baseValue > axisMax) {
                baseValue = axisMin;
                labelsEnabled = false;
            }
        }
    }

    void layout(int x, int y, int width, int height) {
        // Category labels take one bgFont line plus 4 pixels and sit above the plot for position
        // 1, or for logScale with 2, which is when y moves down; tick styles 2 and 3 take 4 more.
        if (labelsEnabled) {
            height -= 4;
            if (valueSpec.yPosition != 0) {
                int fontHeight = FontManager.getInstance().getFontHeight(bgFontMetrics);
                height -= fontHeight;
                if (valueSpec.yPosition == 1 ||
                        textSpec.logScale && valueSpec.yPosition == 2)
                    y += fontHeight;
            }
            switch (valueSpec.xPosition) {
                case 2: // fall through
                case 3:
                    height -= 4;
                    if (textSpec.logScale)
                        y += 4;
                    break;
                default:
                    break;
            }
        }
        // The top value label has its baseline near the plot's top edge, so one font ascent is
        // reserved above the plot.
        if (textSpec.showLegend) {
            if (textSpec.yDivisions != 0) {
                int fontAscent = FontManager.getInstance().getFontAscent(valueFontMetrics);
                y += fontAscent;
                height -= fontAscent;
            }
            switch (textSpec.xDivisions) {
                case 2: // fall through
                case 3:
                    width -= 4;
                    if (!valueSpec.isNegativeOffset)
                        x += 4;
                    break;
                default:
                    break;
            }
        }
        if (column.type == 3
                && column.ticksBetween
                && !column.ticksInclusive) {
            if (valueSpec.wrapText)
                x += 4;
            width -= 4;
        }

        int plotW = Math.max(0, width);
        int plotH = Math.max(0, height);
        updateLayout(plotW, plotH);

        // Label widths are known only after the first pass. Value labels go left of the plot for
        // yDivisions 2 and 3 unless isNegativeOffset is set, and the range is computed again for
        // the narrower plot.
        if (textSpec.showLegend && textSpec.yDivisions != 0) {
            int usedHeight = axisLabelWidth() + 3;
            switch (textSpec.yDivisions) {
                case 3: // fall through
                case 2:
                    if (!valueSpec.isNegativeOffset)
                        x += usedHeight;
                    break;
                default:
                    break;
            }

            plotW = Math.max(0, plotW - usedHeight);
            updateLayout(plotW, plotH);
        }

        // Column type 3 without ticksInclusive puts points on column boundaries, so n points span
        // n-1 columns.
        columnCount = column.type == 3
                && !column.ticksInclusive ? pointCount - 1 : pointCount;

        tickCount = !textSpec.autoMax ?
                (textSpec.originX == 0.0 ? 0 : (int) ((axisMax - axisMin) / textSpec.originX)) :
                scale.tickCount;
        // plotH is trimmed to whole ticks and y moves down by the remainder, which keeps the
        // bottom edge: for plotH 103 and 4 ticks, yStep is 25, plotH becomes 100 and y grows by 3.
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

        originX = x;
        originY = y;
        plotWidth = plotW;
        plotHeight = plotH;

        // secondaryX lies at the far edge when isNegativeOffset is set; otherwise it lies at
        // column boundary offset-1, clamped to 0 through columnCount-1. Offset 3 with xStep 20
        // puts it 40 pixels from columnX's starting edge.
        baseY = valueY(baseValue);
        secondaryX = columnX(valueSpec.isNegativeOffset ? plotW :
                Math.min(Math.max(0, valueSpec.offset - 1), columnCount - 1) * xStep);
    }

    @Override
    void paintCell(Graphics graphics, int x, int y, int width, int height) {
        labelsEnabled = valueSpec.showTitle;
        layout(x, y, width, height);
        // A second layout is needed only when updateLayout has just turned the labels off, so that
        // no space stays reserved for them.
        if (labelsEnabled != valueSpec.showTitle)
            layout(x, y, width, height); // the first pass disabled the labels, so lay out again without them

        // Nothing is drawn when either step is not positive.
        if (xStep <= 0 || yStep <= 0)
            return;

        // The grid and bars are anti-aliased and the labels are not; anti-aliasing is left off at
        // the end.
        Plaf.setAntiAlias(graphics, true);
        paintGrid(graphics);
        Plaf.setAntiAlias(graphics, false);
        paintLabels(graphics);
        Plaf.setAntiAlias(graphics, true);
        paintBars(graphics);
        Plaf.setAntiAlias(graphics, false);
    }

    void paintBars(Graphics graphics) {}

    void paintGrid(Graphics graphics) {
        // Stacked charts get a line across the plot at each value tick, tickCount plus one lines
        // from originY down.
        if (textSpec.stacked) {
            CellComponent.applyColor(textSpec.axisFont, graphics);
            for (int step = 0, yPos = originY; step <= tickCount; step++, yPos += yStep)
                Plaf.bgLine(graphics, originX, yPos, originX + plotWidth, yPos, textSpec.legendFont, 0);
        }

        // Column lines are drawn every valueSpec.height columns, with a value below 1 treated as
        // 1.
        if (valueSpec.showLegend) {
            CellComponent.applyColor(valueSpec.marginLeft, graphics);
            int interval = Math.max(1, valueSpec.height);
            int intervalStep = interval * xStep;
            for (int step = 0, xPos = 0; step <= columnCount; step += interval, xPos += intervalStep) {
                int tickX = columnX(xPos);
                Plaf.bgLine(graphics, tickX, originY + plotHeight, tickX, originY, valueSpec.marginTop, 0);
            }
        }

        if (textSpec.showLegend) {
            CellComponent.applyColor(textSpec.legendPosition, graphics);

            // Value ticks straddle the axis at secondaryX: style 1 draws 3 pixels on one side,
            // style 2 draws 4 on the other and style 3 spans both, while isNegativeOffset swaps
            // the sides for 1 and 2.
            if (textSpec.xDivisions != 0) {
                boolean invert = valueSpec.isNegativeOffset;

                int tickX0 = secondaryX;
                int tickX1 = secondaryX;
                switch (textSpec.xDivisions) {
                    case 1:
                        if (invert)
                            tickX0 = secondaryX - 3;
                        else
                            tickX1 = secondaryX + 3;
                        break;
                    case 2:
                        if (invert)
                            tickX1 = secondaryX + 4;
                        else
                            tickX0 = secondaryX - 4;
                        break;
                    case 3:
                        tickX0 = secondaryX - 4;
                        tickX1 = secondaryX + 3;
                        break;
                    default:
                        break;
                }

                CellComponent.applyColor(textSpec.legendPosition, graphics);
                for (int step = 0, yPos = originY; step <= tickCount; step++, yPos += yStep)
                    graphics.drawLine(tickX0, yPos, tickX1, yPos);
            }

            Plaf.bgLine(graphics, secondaryX, originY + plotHeight, secondaryX, originY, textSpec.titleFont, 0);
        }

        if (labelsEnabled) {
            CellComponent.applyColor(valueSpec.fontIndex, graphics);

            // Category ticks hang from the base line every valueSpec.width columns, and logScale
            // flips them to the other side.
            if (valueSpec.xPosition != 0) {
                boolean invert = textSpec.logScale;

                int tickY0 = baseY;
                int tickY1 = baseY;
                switch (valueSpec.xPosition) {
                    case 2:
                        if (invert) {
                            tickY1 = baseY;
                            tickY0 = baseY - 4;
                        } else {
                            tickY0 = baseY;
                            tickY1 = baseY + 4;
                        }
                        break;
                    case 1:
                        if (invert) {
                            tickY1 = baseY + 3;
                            tickY0 = baseY;
                        } else {
                            tickY0 = baseY - 3;
                            tickY1 = baseY;
                        }
                        break;
                    case 3:
                        tickY0 = baseY - 3;
                        tickY1 = baseY + 4;
                        break;
                    default:
                        break;
                }

                int interval = Math.max(1, valueSpec.width);
                int intervalStep = interval * xStep;
                for (int step = 0, xPos = 0; step <= columnCount; step += interval, xPos += intervalStep) {
                    int tickX = columnX(xPos);
                    graphics.drawLine(tickX, tickY0, tickX, tickY1);
                }
            }

            Plaf.bgLine(graphics, originX, baseY, originX + plotWidth, baseY, valueSpec.fontSize, 0);
        }
    }

    void paintLabels(Graphics graphics) {
        if (textSpec.showLegend && textSpec.yDivisions != 0) {
            CellComponent.applyColor(textSpec.labelRotation, graphics);
            graphics.setFont(valueFont);

            int extraY = textSpec.xDivisions == 3 || textSpec.xDivisions == 2 ? 4 : 0;
            double value = axisMin;

            for (int step = 0, yPos = 0; step <= tickCount; step++, yPos += yStep) {
                String tickText = formatValue(value);
                if (column.percent)
                    tickText += '%';

                int tickX;
                // A label goes right of the plot when exactly one of isNegativeOffset and
                // yDivisions == 1 holds. Otherwise it is right-aligned before secondaryX for style
                // 3 or before the left edge, with its baseline one pixel below its tick.
                if (valueSpec.isNegativeOffset != (textSpec.yDivisions == 1))
                    tickX = originX + plotWidth + extraY + 3;
                else
                    tickX = (textSpec.yDivisions == 3 ? secondaryX : originX) - extraY - 3 -
                            valueFontMetrics.stringWidth(tickText);
                int tickY = originY + 1 + (textSpec.inverted ? yPos : plotHeight - yPos);
                Plaf.drawString(graphics, tickText, tickX, tickY);

                value += stepSize;
            }
        }

        if (labelsEnabled && valueSpec.yPosition != 0) {
            CellComponent.applyColor(valueSpec.alignment, graphics);
            graphics.setFont(bgFont);

            int labelCount = valueSpec.lines.length;
            int lastLabel = Math.min(labelCount, columnCount);
            int interval = Math.max(1, valueSpec.height);
            int fontHeight = FontManager.getInstance().getFontHeight(bgFontMetrics);
            int extraY = valueSpec.xPosition == 3 || valueSpec.xPosition == 2 ? 4 : 0;

            // labelY is the top of the label line: below the plot, above it for position 1 or for
            // logScale with 2, or below the base line for 3; the baseline adds the ascent plus 1.
            int labelY = originY + plotHeight + extraY;
            if (valueSpec.yPosition == 1 ||
                    (textSpec.logScale && valueSpec.yPosition == 2))
                labelY = originY - fontHeight - extraY;
            else if (valueSpec.yPosition == 3)
                labelY = baseY + extraY;
            int labelYPos = labelY + FontManager.getInstance().getFontAscent(bgFontMetrics) + 1;

            // Labels sit on boundaries when points do, otherwise centred half a column in; the
            // loop stops after the last label or past columnCount.
            int xPos = column.type == 3 && !column.ticksInclusive ?
                    0 : xStep / 2;
            for (int step = 0; step <= lastLabel && step < labelCount; step += interval, xPos += interval * xStep) {
                String labelText = valueSpec.lines[step];
                int labelX = columnX(xPos) - (bgFontMetrics.stringWidth(labelText) / 2);
                Plaf.drawString(graphics, labelText, labelX, labelYPos);
            }
        }

        if (textSpec.smooth) {
            int size = textSpec.marginRight;
            CellComponent.applyColor(textSpec.marginTop, graphics);
            // Draws a band of textSpec.marginRight horizontal lines, starting half the band below
            // the y of textSpec.barWidth and moving up; a band of 3 at y 50 gives lines at 51, 50
            // and 49.
            int yTop = valueY(textSpec.barWidth) + size / 2;
            for (int i = 0; i < size; i++) {
                Plaf.bgLine(graphics, originX, yTop, originX + plotWidth, yTop, textSpec.marginLeft, 0);
                yTop--;
            }
        }
    }

    // ----- Utility methods -----

    int columnX(int x) {
        // Offsets run from the right edge when valueSpec.wrapText is set.
        return valueSpec.wrapText ? originX + plotWidth - x : originX + x;
    }

    /**
     * With axisMin 0, stepSize 25, yStep 20, originY 10 and plotHeight 100, the value 60 is 48
     * pixels up, so it maps to 62, or to 58 when inverted.
     */
    int valueY(double y) {
        double valueDiff = y - axisMin;
        int pixOffset = (int) ((valueDiff * yStep) / stepSize);
        return textSpec.inverted ? originY + pixOffset : originY + plotHeight - pixOffset;
    }

    String formatValue(double value) {
        return formatNumber(value, decimalTicks);
    }

    /**
     * Without decimals the value is truncated toward zero, so 2.9 gives "2" and -2.9 gives "-2".
     */
    static String formatNumber(double value, boolean decimal) {
        return decimal ? formatTwoDecimals(value) : Integer.toString((int) value);
    }

    static String formatTwoDecimals(double value) {
        return formatDecimals(value, 2);
    }

    /**
     * The exact binary value of the double is rounded half up, so 0.125 gives "0.13"; if setScale
     * throws, the unrounded number is returned, and NaN or infinity throws from the constructor,
     * which lies outside the try.
     */
    static String formatDecimals(double value, int precision) {
        BigDecimal number = new BigDecimal(value);
        try {
            number = number.setScale(precision, RoundingMode.HALF_UP);
        } catch (Exception ignore) {/*Ignore*/}
        return number.toString();
    }
}
