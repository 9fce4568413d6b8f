package se.zenmelia.phantom.client;

import java.awt.Image;

/**
 * Chooses how the client joins the desktop's application menu, dock and quit: Apple's own API
 * where the JDK has it, the java.awt.Desktop API from Java 9 on, or nothing.
 */
class SystemIntegrationFactory {

    static ISystem create(Image icon, IAppListener listener) {
        ISystem system = null;
        try {
            system = MacAppIntegration.install(icon, listener);
        } catch (Throwable ignored) {
        }
        if (system == null && Plaf.javaVer >= 9) {
            system = Plaf9.init(icon, listener);
        }
        return system != null ? system : new NoOpSystem();
    }
}
