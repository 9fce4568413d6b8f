package se.zenmelia.phantom.client;

import java.awt.Component;
import java.awt.event.KeyEvent;

/**
 * Copy of a key event with a new source component and the current time.
 */

public class PKeyEvent extends KeyEvent {

	/**
	 * The modifiers, key code, char and location are copied from the original event, but the
	 * timestamp is now.
	 */
	public PKeyEvent(Component source, KeyEvent event) {
		super(source, event.getID(), System.currentTimeMillis(), event
				.getModifiersEx(), event.getKeyCode(), event.getKeyChar(),
				event.getKeyLocation());
	}

}
