/*
 * Reads one marker decoration from a transaction; style, RGBA colour, thickness and dash style
 * follow only when the leading enabled flag is true, otherwise they stay zero and nothing further
 * is read.
 */
package se.zenmelia.phantom.client;

import se.zenmelia.phantom.common.Transaction;

/**
 * Describes a simple plot decoration (marker).
 *
 */
class GraphDecoration {
    final boolean enabled;
    int style;
    int red;
    int green;
    int blue;
    int alpha;
    int thickness;
    int dashStyle;

    GraphDecoration(Transaction s) {
        enabled = s.readBoolean();
        if (enabled) {
            style = s.readByte();
            red = s.readByte();
            green = s.readByte();
            blue = s.readByte();
            alpha = s.readByte();
            thickness = (int) s.readUShort();
            dashStyle = s.readByte();
        }
    }
}
