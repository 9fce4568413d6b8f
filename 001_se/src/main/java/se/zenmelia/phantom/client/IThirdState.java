package se.zenmelia.phantom.client;

/**
 * Helper interface that returns the current selection state of the implementing class.
 */
public interface IThirdState
{

   /**
    * Gets the selection state for the implementing component.
    * @return The selection state
    */
   int getSelectionState();
}
