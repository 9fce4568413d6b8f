package cuserwin;

import javax.swing.JLabel;

import se.zenmelia.phantom.client.CUserWindow;

/**
 * STAND-IN: a user window that a server sends in a client jar (stubs/scripts/clientjars.txt holds
 * the jar built from this file). It shows the text of its data.
 */
public class DEMO_HELLO extends JLabel {
    public DEMO_HELLO(CUserWindow owner, byte[] data) {
        super(new String(data, java.nio.charset.StandardCharsets.UTF_8));
    }
}
