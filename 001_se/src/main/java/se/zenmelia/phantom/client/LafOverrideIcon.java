/*
 * Scales an icon that the look and feel draws through a defaults key. Each size query or paint
 * puts the source icon under that key in the look-and-feel defaults, defers to ScaledIcon, and
 * then puts the previous value back. Locking on the instance stops this icon's own swaps from
 * interleaving.
 */
package se.zenmelia.phantom.client;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

class LafOverrideIcon extends ScaledIcon {

	private final Object defaultKey;

	LafOverrideIcon(String defaultKey, Icon icon, double scale) {
		super(icon, scale);
		this.defaultKey = defaultKey;
	}

	@Override
	public int getIconWidth() {
		// A size that is already known skips the swap of defaults.
		if (scaledWidth > 0) {
			return scaledWidth;
		}
		synchronized (this) {
			UIDefaults uiDefault = UIManager.getLookAndFeelDefaults();
			Object prev = uiDefault.put(defaultKey, sourceIcon);
			try {
				return super.getIconWidth();
			} finally {
				// The restore sits in finally, so an exception still leaves the defaults as they
				// were found.
				uiDefault.put(defaultKey, prev);
			}
		}
	}

	@Override
	public int getIconHeight() {
		if (scaledHeight > 0) {
			return scaledHeight;
		}
		synchronized (this) {
			UIDefaults uiDefault = UIManager.getLookAndFeelDefaults();
			Object prev = uiDefault.put(defaultKey, sourceIcon);
			try {
				return super.getIconHeight();
			} finally {
				uiDefault.put(defaultKey, prev);
			}
		}
	}

	@Override
	public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
		UIDefaults uiDefault = UIManager.getLookAndFeelDefaults();
		Object prev = uiDefault.put(defaultKey, sourceIcon);
		try {
			paintScaled(c, g, x, y, super.getIconWidth(), super.getIconHeight());
		} finally {
			uiDefault.put(defaultKey, prev);
		}
	}
}
