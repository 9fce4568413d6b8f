/*
 * Opens a TCP connection to an HTTP proxy and sends a CONNECT request so the proxy tunnels to the
 * URI's host and port. The first CONNECT goes without credentials. If its reply lacks " 200 ", the
 * socket is dropped, Auth builds a header table from that reply, and each retry opens a new socket
 * and sends an authenticated CONNECT. A 407 reply leads to another round; any other non-200 reply,
 * or an IOException, closes the socket and fails. On success the inherited socket and outputStream
 * fields are set, and inputStream is set too when a retry ran.
 */
package se.zenmelia.phantom.client;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

import se.zenmelia.phantom.auth.Auth;
import se.zenmelia.phantom.common.HttpTunnel;

/**
 * HTTP proxy socket
 */
public class HttpProxySocket extends DefaultSocket
{
   private final boolean secure;
   // DefaultSocket keeps NO_PROXY in place of an HTTP proxy, so the proxy to tunnel through is kept here
   private final Proxy httpProxy;

   /**
    * Constructor
    */
   public HttpProxySocket(Phantom phantom, Proxy proxySettings, URI uri, boolean secure) throws IOException
   {
      super(phantom, proxySettings, uri);
      this.secure = secure;
      httpProxy = proxySettings;
   }

   @SuppressWarnings("unchecked")
   @Override
   public void createSocket() throws UnknownHostException, IOException
   {
      // NO_PROXY makes this socket connect straight to the proxy's address instead of going
      // through the proxy settings.
      socket = new Socket(Proxy.NO_PROXY);
      socket.connect(httpProxy.address());
      try
      {
         // A failure to set a buffer size is only logged, and the connection goes on.
         socket.setReceiveBufferSize(65536);
      }
      catch (SocketException se)
      {
         if (Phantom.verbose)
            System.out.println("Socket setReceiveBufferSize failed: " + se);
      }
      try
      {
         socket.setSendBufferSize(16384);
      }
      catch (SocketException se)
      {
         if (Phantom.verbose)
            System.out.println("Socket setSendBufferSize failed: " + se);
      }

      // The cast expects the proxy address to be an InetSocketAddress. The literal IP, not a host
      // name, is what gets passed to Auth and used in the target string.
      InetSocketAddress address = (InetSocketAddress) httpProxy.address();
      String proxyIp = address.getAddress().getHostAddress();
      int proxyPort = address.getPort();

      //
      // Check if authentication is required (if there is an Authorization header table)
      // If there is we must do authentication here
      // This means we handle the response from proxy below right now
      //

      outputStream = socket.getOutputStream();

      try
      {
         // A null request makes the first CONNECT carry no authorization.
         String request = null;
         byte[] requestB = HttpTunnel.convertToHttpProxyConnect(uri.getHost(), uri.getPort(), request);
         if (requestB == null)
            throw new IOException();

         outputStream.write(requestB);
         outputStream.flush();
         ArrayList<String> responseLines = HttpTunnel.getProxyReply(new DataInputStream(socket.getInputStream()));

         // A missing reply, or a status line such as "HTTP/1.1 407 Proxy Authentication Required",
         // enters the authentication path.
         if (responseLines == null || responseLines.get(0).indexOf(" 200 ") < 0)
         {
            // With a null message this only closes the socket and does not throw.
            closeAndFail(null);

            // The message passed here makes closeAndFail throw, so a null Auth ends the connect.
            Auth auth = Auth.getAuth();
            if (auth == null)
               closeAndFail("Auth null");

            // Create header table for auth
            HashMap<String,String> authHeaderTable = auth.getAuthHeaderTable(responseLines, proxyIp);

            while (true)
            {
               String hostName = proxyIp;
               // Append the port unless it is the default one for the scheme
               if ((proxyPort != 80 || secure != false) && (proxyPort != 443 || secure != true))
               {
                  // An IPv6 literal contains ':', so it is bracketed. For example, ::1 with port
                  // 8080 becomes "[::1]:8080".
                  if (hostName.indexOf(':') >= 0)
                     hostName = "[" + hostName + "]:" + proxyPort;
                  else
                     hostName += ":" + proxyPort;
               }

               if (authHeaderTable != null)
               {
                  request = auth.getAuthString("CONNECT", "http", proxyIp, proxyPort, "/", authHeaderTable, "http://" + hostName);
                  if (request == null)
                     closeAndFail("Proxy authentication failed in getAuthString");
               }

               requestB = HttpTunnel.convertToHttpProxyConnect(uri.getHost(), uri.getPort(), request);
               if (requestB == null)
                  closeAndFail("Proxy authentication failed in convertToHttpProxyConnect");

               // The earlier socket was closed, so each attempt connects again to the proxy.
               socket = new Socket(address.getAddress(), proxyPort);
               outputStream = socket.getOutputStream();
               inputStream = socket.getInputStream();

               outputStream.write(requestB);
               outputStream.flush();

               // Look for 200, end loop here
               responseLines = HttpTunnel.getProxyReply(new DataInputStream(inputStream));
               if (responseLines == null || responseLines.get(0).indexOf(" 200 ") < 0)
               {
                  // Check if 407
                  if (responseLines != null && responseLines.get(0).indexOf(" 407 ") > 0)
                     closeAndFail(null);
                  else
                     closeAndFail("Authentication failed");
                  // Continue while (true)
               }
               else
               {
                  // End while (true) with success
                  break;
               }
            }
         }
      }
      catch (IOException ioe)
      {
         // The socket is closed before the exception is rethrown, so the caller never gets a
         // half-open connection.
         closeAndFail(null);
         throw ioe;
      }
   }

   /**
    * Clears the socket and both streams, and throws only when errorIfFail is non-null.
    */
   private void closeAndFail(String errorIfFail) throws IOException
   {
      if (socket != null)
      {
         try
         {
            socket.close();
         }
         catch (Exception e)
         {
         }
         socket = null;
         outputStream = null;
         inputStream = null;
      }

      if (errorIfFail != null)
         throw new IOException(errorIfFail);
   }
}
