package se.zenmelia.phantom.client;

/**
 * Callbacks for exiting and cancelled quit requests
 */
public interface ISystem
{
   /**
    * Called when the application exits.
    */
   void exiting();

   /**
    * Called when a quit request is cancelled.
    */
   void cancelQuit();
}
