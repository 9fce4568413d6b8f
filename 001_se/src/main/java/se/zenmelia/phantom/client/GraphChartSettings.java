package se.zenmelia.phantom.client;

import se.zenmelia.phantom.common.Transaction;

/**
 * Reads a chart configuration from a streamer.
 *
 */
class GraphChartSettings {
    final int kind;
    final int flags;
    final String title;
    final boolean showLegend;
    final boolean showGrid;
    final double minValue;
    final boolean autoMin;
    final double maxValue;
    final boolean autoMax;
    final double originX;
    final double originY;
    final boolean logScale;
    final int xDivisions;
    final int yDivisions;
    final boolean stacked;
    final int labelRotation;
    final int labelStep;
    final int legendPosition;
    final int titleFont;
    final int axisFont;
    final int legendFont;
    final int marginLeft;
    final int marginTop;
    final int marginRight;
    final boolean inverted;
    final boolean smooth;
    final double barWidth;
    final GraphSeriesData[] series;

    // Read by the XY painter but not carried by this chart data: the defaults draw labelled
    // axes and a grid in the default colour and line style.
    boolean showAxes = true;
    int axisLabelStyle = 1;
    int axisColorIndex;
    int axisStyle;
    int gridColorIndex;
    int gridStyle;
    int labelColorIndex;

    /**
     * Reads a complete chart configuration from the provided streamer.
     *
     * @param s the streamer
     */
    GraphChartSettings(Transaction s) {
        // Fields must be read in stream order; inverted, smooth and barWidth come before the
        // margins, not in declaration order.
        kind = s.readByte();
        flags = (int) s.readUShort();
        title = s.readString();
        showLegend = s.readBoolean();
        showGrid = s.readBoolean();
        minValue = s.readDouble();
        autoMin = s.readBoolean();
        maxValue = s.readDouble();
        autoMax = s.readBoolean();
        originX = s.readDouble();
        originY = s.readDouble();
        logScale = s.readBoolean();
        xDivisions = s.readByte();
        yDivisions = s.readByte();
        stacked = s.readBoolean();
        labelRotation = s.readByte();
        labelStep = (int) s.readUShort();
        legendPosition = s.readByte();
        titleFont = s.readByte();
        axisFont = s.readByte();
        legendFont = s.readByte();
        inverted = s.readBoolean();
        smooth = s.readBoolean();
        barWidth = s.readDouble();
        marginLeft = s.readByte();
        marginTop = s.readByte();
        marginRight = s.readByte();

        // Series count is a signed short; each series then reads its own block in sequence.
        final int seriesCount = s.readShort();
        series = new GraphSeriesData[seriesCount];
        for (int i = 0; i < seriesCount; i++) {
            series[i] = new GraphSeriesData(s);
        }
    }
}
