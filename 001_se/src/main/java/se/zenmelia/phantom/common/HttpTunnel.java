/*
 * Builds the HTTP CONNECT request that opens a tunnel through a proxy and reads the proxy's reply
 * headers. The request is converted to bytes by Utilities.getBytes. The reply is read one line at
 * a time from a DataInputStream until the blank line that ends the headers.
 */
package se.zenmelia.phantom.common;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class HttpTunnel
{
  
  public static byte[] convertToHttpProxyConnect( String host, int port, String authValue )
  {

    // A colon in the host marks an IPv6 literal, which must be bracketed before the port is added.
    if( host.indexOf( ':' ) >= 0 ) // IPv6?
    {
    
      host = '[' + host + ']';
    
    }
    
    String headerString = "CONNECT " + host + ":" + port + " HTTP/1.0\r\n";
  
    if( authValue != null )
    {
    
      headerString += "Proxy-Authorization: " + authValue + "\r\n";
      
    }
    
    // The empty line ends the request headers.
    headerString += "\r\n";
    
    return Utilities.getBytes( headerString );
    
  }
  

  public static ArrayList<String> getProxyReply( DataInputStream dis ) throws IOException
  {

    ArrayList<String> headerList = new ArrayList<String>();
    
    boolean badReply = false;
    
    String header = readHeaderLine( dis );
    
    // Reading stops at the first empty line. If any line starts with "200 ", null is returned;
    // otherwise every line read is returned in order.
    while( header != null && !header.isEmpty() )
    {
    
      if( header.startsWith( "200 " ) )
      {
      
        badReply = true;
      
      }
    
      if( !badReply )
      {
      
        headerList.add( header );
      
      }
      
      header = readHeaderLine( dis );
    
    }
      
    if( badReply )
    {
    
      return null;
    
    }
    else
    {
    
      return headerList;
      
    }

  }
  

  private static String readHeaderLine( DataInputStream dis ) throws IOException
  {
    
    StringBuilder sb = new StringBuilder();
    
    // A two-byte window slides over the input, and the line ends when it holds CR LF or LF LF;
    // neither terminator is included. For "OK\r\n", the window appends 'O', then 'K', and stops at
    // CR LF, returning "OK". End of stream throws from readByte.
    int c0 = dis.readByte();
    int c1 = dis.readByte();
    
    while( ( c0 != 13 && c0 != 10 ) || c1 != 10 )
    {
      
      sb.append( (char)c0 );
      
      c0 = c1;
      c1 = dis.readByte();
    
    }
    
    return sb.toString();
    
  }
  
}
