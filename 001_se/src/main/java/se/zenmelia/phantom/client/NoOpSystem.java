/*
 * ISystem implementation whose exiting and cancelQuit callbacks do nothing.
 */
package se.zenmelia.phantom.client;

class NoOpSystem implements ISystem {

    @Override
    public void exiting() {
    }

    @Override
    public void cancelQuit() {
    }
}
