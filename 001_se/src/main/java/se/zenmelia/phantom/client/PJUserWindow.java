/*
 * Base component for custom windows hosted by a CUserWindow. Its lifecycle hooks (create, update,
 * issueUpdate, updateStates, dispose, setFocus) do nothing by default. Sound playback, image
 * loading and the code base lookup are forwarded through the holder's applet.
 */
package se.zenmelia.phantom.client;

import java.awt.Image;
import java.awt.event.KeyEvent;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

import se.zenmelia.phantom.common.Transaction;

public abstract class PJUserWindow extends JComponent {
    private CUserWindow m_userWindow;

    public PJUserWindow(CUserWindow holder, byte[] data) {
        m_userWindow = holder;
    }

    public void create(Transaction trans) {
    }

    public void dispose() {
    }

    public void updateStates() {
    }

    public void update(Transaction trans) {
    }

    public void issueUpdate(Transaction trans) {
    }

    /**
     * Kept out of the focus cycle.
     */
    @Override
    public boolean isFocusTraversable() {
        return false;
    }

    public CUserWindow getUserWindow() {
        return m_userWindow;
    }

    public PPanel getPPanel() {
        return m_userWindow.getPPanel();
    }

    public boolean setFocus(KeyEvent event) {
        return false;
    }

    public void play(URL url) {
        m_userWindow.getPhantomApplet().play(url);
    }

    public void play(URL url, String fileName) {
        m_userWindow.getPhantomApplet().play(url, fileName);
    }

    /**
     * The file name is resolved relative to url. A malformed URL or any exception while loading
     * returns null instead of throwing.
     */
    public Image getImage(URL url, String fileName) {
        try {
            return getImage(new URL(url, fileName).toExternalForm());
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Loads with highAlpha set to true and unwraps the icon, giving null when no icon is returned.
     */
    public Image getImage(String fileName) {
        ImageIcon icon = getImage(fileName, true);
        return (icon == null) ? null : icon.getImage();
    }

    public ImageIcon getImage(String fileName, boolean highAlpha) {
        return m_userWindow.getPhantomApplet().getImageManager().getImage(fileName, highAlpha);
    }

    public URL getCodeBase() {
        return m_userWindow.getPhantomApplet().getPhantomCodeBase();
    }
}
