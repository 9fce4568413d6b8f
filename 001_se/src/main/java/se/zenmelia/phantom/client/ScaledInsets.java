package se.zenmelia.phantom.client;

import java.awt.Insets;

import javax.swing.plaf.InsetsUIResource;

/**
 * Uses your insets, but scales them by a factor.
 */
class ScaledInsets extends InsetsUIResource {
    //-------------------------------------------------------
    // Constructor, creates with your insets, with all sides
    // multiplied by a factor.
    //-------------------------------------------------------
    ScaledInsets(final Insets insets, final double factor) {
        // Each side is rounded to the nearest integer. For example, an inset of 3 scaled by 1.5
        // gives 5 (4.5 rounded up).
        super(
            (int) Math.round(factor * insets.top),
            (int) Math.round(factor * insets.left),
            (int) Math.round(factor * insets.bottom),
            (int) Math.round(factor * insets.right));
    }
}
