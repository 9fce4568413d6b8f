/*
 * Callback that receives a user event as one integer.
 */
package se.zenmelia.phantom.client;

public interface UserEventListener {
	void notifyUserEvent(int argument);
}
