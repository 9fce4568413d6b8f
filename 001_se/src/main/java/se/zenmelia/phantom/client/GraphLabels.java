package se.zenmelia.phantom.client;

import se.zenmelia.phantom.common.Transaction;

/**
 * GraphLabels object.
 *
 * <p>
 * Reads chart labels from a streamer into a object.
 * </p>
 *
 */
class GraphLabels {
    final int chartIndex;
    final int flags;
    final String title;
    final boolean showTitle;
    final boolean showLegend;
    final int xPosition;
    final int yPosition;
    final int width;
    final int height;
    final int offset;
    final boolean isNegativeOffset;
    final int alignment;
    final int color;
    final int fontIndex;
    final int fontSize;
    final int marginLeft;
    final int marginTop;
    final boolean wrapText;
    final String[] lines;

    /**
     * Construct a GraphLabels from a streamer.
     *
     * @param s the streamer.
     */
    GraphLabels(Transaction s) {
        chartIndex = s.readByte();
        flags = (int) s.readUShort();
        title = s.readString();
        showTitle = s.readBoolean();
        showLegend = s.readBoolean();
        xPosition = s.readByte();
        yPosition = s.readByte();
        width = (int) s.readShort();
        height = (int) s.readShort();
        offset = (int) s.readShort();
        // Derived from the signed offset; for example an offset of -5 sets this flag and 5 does
        // not.
        isNegativeOffset = (offset < 0);
        alignment = s.readByte();
        color = s.readUShort();
        fontIndex = s.readByte();
        fontSize = s.readByte();
        marginLeft = s.readByte();
        marginTop = s.readByte();
        wrapText = s.readBoolean();
        // The count comes from one byte, so the number of lines is bounded by what readByte can
        // return.
        final int lineCount = s.readByte();
        lines = new String[lineCount];
        for (int i = 0; i < lineCount; i++) {
            lines[i] = s.readString();
        }
    }

    /**
     * Get the label line
     *
     * @param index the line index
     * @return if request out of lines, empty string, otherwise corresponding label.
     */
    String getLabel(int index) {
        // Indexes past the end give an empty string; a negative index is not guarded and throws.
        return (index >= lines.length) ? "" : lines[index];
    }
}
