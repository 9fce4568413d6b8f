/*
 * Declares one callback, onCloseWindow, taking no arguments and returning nothing.
 */
package se.zenmelia.phantom.client;

public interface CloseWindow {
    void onCloseWindow();
}
