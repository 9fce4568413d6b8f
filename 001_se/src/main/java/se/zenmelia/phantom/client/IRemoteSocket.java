package se.zenmelia.phantom.client;

import java.io.IOException;

/**
 * Communication interface for dealing with a socket
 */
public interface IRemoteSocket
{

   /**
    * onData gets fired when the communications code has received data from the socket.
    * @param data - the received data
    * @param off - the offset in the data buffer to start decoding
    * @param len - the number of bytes to parse from the data
    */
   public void onData(byte[] data, int off, int len);

   /**
    * Callback for when errors occur on the underlying socket.
    * @param ioError - The IOException e.g. unexpected scenario.
    */
   public void onException(IOException ioError);
}
