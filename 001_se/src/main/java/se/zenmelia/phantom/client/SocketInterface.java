/*
 * Transport that PSocket drives: createSocket connects, the main socket and streams feed the
 * handshake and traffic, and close releases the transport.
 */
package se.zenmelia.phantom.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public interface SocketInterface {

	void createSocket() throws UnknownHostException, IOException;

	Socket getPlainSocket();

	Socket getMainSocket();

	InetAddress getInetAddress();

	InetAddress getLocalAddress();

	InputStream	getInputStream() throws IOException;

	OutputStream getOutputStream() throws IOException;

	void close() throws IOException;

	void setTimeout(int timeout);

}
