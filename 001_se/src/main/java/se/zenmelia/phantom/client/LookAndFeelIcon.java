/*
 * Scaled icon whose size and painting run with sourceIcon temporarily stored in the current
 * look-and-feel defaults under defaultsKey. Each call saves the previous entry, delegates to
 * ScaledIcon, and restores the entry in a finally block, so the entry is put back even when the
 * call throws. Restoring a null previous value removes the key, as UIDefaults.put does with null.
 */
package se.zenmelia.phantom.client;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

class LookAndFeelIcon extends ScaledIcon {

    private final Object defaultsKey;

    LookAndFeelIcon(String defaultsKey, Icon icon, double scale) {
        super(icon, scale);
        this.defaultsKey = defaultsKey;
    }

    public int getIconWidth() {
        Object oldValue;
        // A positive cached width skips both the swap and the lock.
        if(scaledWidth > 0) {
            return scaledWidth;
        }
        // Locking on this keeps the swap and restore for one icon from interleaving with another
        // call on the same icon.
        synchronized(this) {
            UIDefaults defaults = UIManager.getLookAndFeelDefaults();
            oldValue = defaults.put(defaultsKey, sourceIcon);
            try {
                return super.getIconWidth();
            } finally {
                defaults.put(defaultsKey, oldValue);
            }
        }
    }

    public int getIconHeight() {
        Object oldValue;
        if(scaledHeight > 0) {
            return scaledHeight;
        }
        synchronized(this) {
            UIDefaults defaults = UIManager.getLookAndFeelDefaults();
            oldValue = defaults.put(defaultsKey, sourceIcon);
            try {
                return super.getIconHeight();
            } finally {
                defaults.put(defaultsKey, oldValue);
            }
        }
    }

    public synchronized void paintIcon(Component component, Graphics graphics, int ulx, int uly) {
        Object oldValue;
        UIDefaults defaults;

        defaults = UIManager.getLookAndFeelDefaults();
        oldValue = defaults.put(defaultsKey, sourceIcon);
        try {
            paintScaled(component, graphics, ulx, uly, super.getIconWidth(), super.getIconHeight());
        } finally {
            defaults.put(defaultsKey, oldValue);
        }
    }

}
