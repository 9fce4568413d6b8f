/*
 * Holds Swing UI default overrides and the default width and height, and writes the overrides into
 * UIManager's defaults when apply() is called.
 */
package se.zenmelia.phantom.client;

import java.util.Map;

import javax.swing.UIDefaults;
import javax.swing.UIManager;

public class UITweaks {
	final int defaultWidth;
	final int defaultHeight;

	private Map<Object, Object> overrides;

	UITweaks(Map<Object, Object> overrides, int defaultWidth, int defaultHeight) {
		// A null or empty map is stored as null, so apply() changes nothing.
		this.overrides = overrides == null || overrides.isEmpty() ? null : overrides;

		this.defaultWidth = defaultWidth;
		this.defaultHeight = defaultHeight;
	}

	public void apply() {
		if (overrides != null) {
			UIDefaults defaults = UIManager.getDefaults();
			synchronized (defaults) {
				for (Map.Entry<Object, Object> entry : overrides.entrySet())
					defaults.put(entry.getKey(), entry.getValue());
			}
		}
	}

}
