package se.zenmelia.phantom.client;

import java.awt.EventQueue;

/**
 * Defers focusing a control to the event queue. Only one request is pending at a time; further
 * requests are ignored until the pending one has run.
 */
class PFocusHelper implements Runnable {

	private static PControl pendingControl;

	static synchronized void request(PControl control) {
		if (pendingControl != null) {
			return;
		}
		pendingControl = control;
		EventQueue.invokeLater(new PFocusHelper());
	}

	/**
	 * Clearing the pending control lets the next request be queued.
	 */
	private static synchronized PControl takePending() {
		PControl value = pendingControl;
		pendingControl = null;
		return value;
	}

	// -------------------------------------------------

	private PFocusHelper() {
	}

	@Override
	public void run() {
		PFocusManager.focusControl(takePending());
	}
}
