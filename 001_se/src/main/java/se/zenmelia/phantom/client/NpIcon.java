package se.zenmelia.phantom.client;

import javax.swing.Icon;
import javax.swing.plaf.IconUIResource;

/**
 * An icon UI resource that reports its size in its string form.
 */
final class NpIcon extends IconUIResource {
    NpIcon(Icon icon) {
        super(icon);
    }

    //-------------------------------------------------------
    // Substitute class name for toString().
    //-------------------------------------------------------
    /**
     * The string representation.
     * @return The string
     */
    @Override
    public String toString() {
        // The string shows the icon's size.
        return "NPIconUIResource[width="
            + getIconWidth()
            + ",height="
            + getIconHeight()
            + ']';
    }
}
