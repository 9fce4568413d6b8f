/*
 * Declares a single repaint callback that an owner object exposes.
 */
package se.zenmelia.phantom.common;

public interface HandlerOwnerInterface
{

  public void repaint();

}
