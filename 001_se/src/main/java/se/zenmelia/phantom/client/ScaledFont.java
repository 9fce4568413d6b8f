package se.zenmelia.phantom.client;

import java.awt.Font;

import javax.swing.plaf.FontUIResource;

/**
 * {@link FontUIResource} font derived from the <tt>Font</tt> parameter using <tt>scale</tt>
 * as multiplicator.
 *
 */
class ScaledFont extends FontUIResource {
	ScaledFont(Font finalFont, double scale) {
		// The size is rounded to a whole number. For example, 12 * 1.25 = 15.0, giving 15. Because
		// a float is passed, deriveFont changes the size, not the style.
		super(finalFont.deriveFont(Math.round(finalFont.getSize() * scale)));
	}
}
