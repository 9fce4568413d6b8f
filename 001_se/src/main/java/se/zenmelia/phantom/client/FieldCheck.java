/*
 * Hook asked whether focus may leave a control on a given key event.
 */
package se.zenmelia.phantom.client;

import java.awt.event.KeyEvent;

public interface FieldCheck {

    boolean isDeFocusAllowed(KeyEvent keyEvent, PControl pControl);
}
