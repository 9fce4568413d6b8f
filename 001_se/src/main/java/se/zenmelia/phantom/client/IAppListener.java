package se.zenmelia.phantom.client;

/**
 * Callback interface for receiving updates from Phantom when the application gets shutdown
 * or when the about box gets accessed
 */
public interface IAppListener
{
   /**
    * Reply to a quit request
    */
   enum QuitReply
   {
      /**
       * The quit may go ahead.
       */
      OK,
      /**
       * The quit was refused.
       */
      CANCEL,
      /**
       * The quit has started but is not finished yet.
       */
      IN_PROGRESS
   }

   /**
    * Invoked when the about box is requested
    */
   public void displayAboutBox();

   /**
    * Requests an app quit
    * @return Reply to a quit request
    */
   public QuitReply requestQuit();

}
