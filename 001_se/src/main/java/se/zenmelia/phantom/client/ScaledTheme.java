/*
 * A UI scaler built from a class name, defaults and maximum scale whose scaling step does nothing.
 */
package se.zenmelia.phantom.client;

import javax.swing.UIDefaults;

final class ScaledTheme extends UIScaler {
  ScaledTheme(final String className, final UIDefaults defaults,
              final double maxScale) {
    super(className, defaults, maxScale);
  }

  @Override
  void applyScaling() {
    // Intentionally empty.
  }
}
