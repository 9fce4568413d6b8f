/*
 * STAND-IN for a browser's Java plug-in: it plays the applet host, an AppletStub and a frame that
 * call init and start, nothing more. The code base URL gives the server's host and port.
 *
 *   java -cp <classes> AppletHost http://localhost:7890/
 */

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.net.URL;

import se.zenmelia.phantom.client.Phantom;

@SuppressWarnings("removal")
public class AppletHost implements AppletStub {
    private final URL codeBase;

    AppletHost(URL codeBase) {
        this.codeBase = codeBase;
    }

    public static void main(String[] args) throws Exception {
        Phantom applet = new Phantom();
        applet.setStub(new AppletHost(new URL(args[0])));
        Frame frame = new Frame("Applet host");
        frame.add(applet);
        frame.setSize(800, 600);
        applet.init();
        frame.setVisible(true);
        applet.start();
    }

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return codeBase;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    public String getParameter(String name) {
        return null;
    }

    public AppletContext getAppletContext() {
        return null;
    }

    public void appletResize(int width, int height) {
    }
}
