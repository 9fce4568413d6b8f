/*
 * Nimbus look and feel that can replace the default font and returns the same defaults table from
 * every getDefaults call. Error feedback happens only while Beep.INVALID is enabled.
 */
package se.zenmelia.phantom.client;

import java.awt.Component;
import java.awt.Font;

import javax.swing.UIDefaults;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

public class NimbusLAF extends NimbusLookAndFeel {

    private final UIDefaults defaults;

    public NimbusLAF(Font font) {
        defaults = super.getDefaults();
        if(font != null) {
            // The internal frame title font is read before defaultFont is replaced and put back
            // afterwards, leaving that entry at its earlier value.
            Object titleFont = defaults.get("InternalFrame.titleFont");
            defaults.put("defaultFont", new FontUIResource(font));
            defaults.put("InternalFrame.titleFont", titleFont);
        }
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
