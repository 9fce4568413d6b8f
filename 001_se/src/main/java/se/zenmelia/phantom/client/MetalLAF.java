/*
 * Metal look and feel whose defaults are built once at construction, with fonts scaled by UIScaler
 * and merged back. Every getDefaults call returns that same table. Error feedback is given only
 * while Beep.INVALID is enabled.
 */
package se.zenmelia.phantom.client;

import java.awt.Component;

import javax.swing.UIDefaults;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class MetalLAF extends MetalLookAndFeel {

    private final UIDefaults defaults;

    public MetalLAF(double scale) {
        UIScaler scaler;
        defaults = super.getDefaults();
        // For scale 1.25 the name is "metal (scale 125.0)".
        scaler = new UIScaler((getName() + " (scale " + (scale*100) + ')').toLowerCase(),
            defaults,
            scale);
        scaler.fromLookAndFeel = true;
        scaler.scaleFonts();
        defaults.putAll(scaler.scaledValues);
    }

    public void provideErrorFeedback(Component component) {
        if(Beep.INVALID.isEnabled()) {
            super.provideErrorFeedback(component);
        }
    }

    public UIDefaults getDefaults() {
        return defaults;
    }

}
