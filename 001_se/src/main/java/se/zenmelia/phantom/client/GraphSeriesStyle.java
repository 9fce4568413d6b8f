package se.zenmelia.phantom.client;

import se.zenmelia.phantom.common.Transaction;

/**
 * Describes a series style.
 *
 */
class GraphSeriesStyle {
    final int type;
    final int angle;
    final boolean shadow;
    final boolean outline;
    final boolean italic;
    final boolean underline;
    final int fontSize;
    final int color;
    final String fontName;
    final int lineWidth;
    final int lineStyle;
    final int pattern;
    boolean showLabels;
    boolean showValues;
    int explodeIndex;
    boolean exploded;
    boolean threeD;
    int depth;
    int gap;

    // Read by the painters but not carried by this series data: off by default, and the default
    // fonts.
    boolean percent;
    boolean percentStacked;
    boolean centered;
    boolean markers;
    boolean ticksBetween;
    boolean ticksInclusive;
    int fontIndex;
    int labelFontIndex;

    /**
     * Read a series style from a streamer and create representing object.
     *
     * @param s Streamer
     */
    GraphSeriesStyle(Transaction s) {
        // The type decides which trailing fields follow in the stream.
        type = (int) s.readUShort();
        angle = s.readShort();

        shadow = s.readBoolean();
        outline = s.readBoolean();
        italic = s.readBoolean();
        underline = s.readBoolean();
        fontSize = s.readByte();
        color = s.readUShort();
        fontName = s.readString();
        lineWidth = s.readByte();
        lineStyle = s.readByte();
        pattern = s.readByte();

        // Only types 3 and 5 carry extra bytes; for any other type the stream ends after pattern
        // and these fields stay at their defaults.
        switch (type) {
            case 3:
                showLabels = s.readBoolean();
                showValues = s.readBoolean();

                break;
            // Type 5 reads five extra values in this order; changing it would misalign every later
            // read.
            case 5:
                explodeIndex = s.readByte();
                exploded = s.readBoolean();
                threeD = s.readBoolean();
                depth = (int) s.readUShort();
                gap = s.readByte();

                break;
            default:
                break;
        }
    }
}
