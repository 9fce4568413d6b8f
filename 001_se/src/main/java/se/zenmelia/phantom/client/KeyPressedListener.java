package se.zenmelia.phantom.client;

import java.awt.event.KeyEvent;

/**
 * Listener for key presses on a control.
 *
 */
public interface KeyPressedListener {

    /**
     * Processes a key press on some control.
     * @param event - the event that occurred
     * @param source - the control that dispatched the key event
     */
    void processKeyPressed(KeyEvent event, PControl source);

}
