/*
 * Reads one chart series from a transaction: RGBA colour bytes, dash style, line weight and label,
 * then a byte-sized count followed by that many double values.
 */
package se.zenmelia.phantom.client;

import se.zenmelia.phantom.common.Transaction;

/**
 * Describes series data.
 */
class GraphSeriesData {
    final int red;
    final int green;
    final int blue;
    final int alpha;
    final int dashStyle;
    final int lineWeight;
    final String label;
    final double[] values;

    /**
     * Reads series data from a streamer.
     *
     * @param s the streamer
     */
    GraphSeriesData(Transaction s) {
        red = s.readByte();
        green = s.readByte();
        blue = s.readByte();
        alpha = s.readByte();
        dashStyle = s.readByte();
        lineWeight = s.readByte();
        label = s.readString();

        // A count of zero gives an empty values array and reads no doubles.
        final int valueCount = s.readByte();
        values = new double[valueCount];
        for (int i = 0; i < valueCount; i++) {
            values[i] = s.readDouble();
        }
    }
}
