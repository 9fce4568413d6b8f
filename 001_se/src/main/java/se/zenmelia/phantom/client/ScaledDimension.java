/*
 * A UI-resource Dimension whose sides are scaled and rounded; for example, 30x17 at 1.5 gives
 * 45x26.
 */
package se.zenmelia.phantom.client;

import java.awt.Dimension;

import javax.swing.plaf.DimensionUIResource;

class ScaledDimension extends DimensionUIResource {

	ScaledDimension(Dimension d, double scaling) {
		super((int)Math.round(scaling * d.width), (int)Math.round(scaling * d.height));
	}
}
