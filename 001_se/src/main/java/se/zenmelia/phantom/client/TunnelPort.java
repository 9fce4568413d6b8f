/*
 * Forwards connections from a port on the local machine to a destination through the session
 * manager. The constructor binds the server socket and starts a listener thread; each accepted
 * client gets a TunnelConnection. That connection opens a remote socket for the same destination
 * and port, then runs its own thread to copy client bytes to the remote side. Bytes from the
 * remote side come back through onData and are written to the client. close() ends the tunnel and
 * closes the server socket, which ends the listener loop.
 */
package se.zenmelia.phantom.client;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class TunnelPort implements Runnable {

	public final int port;
	public final String destination;

	private final SessionManager sessionManager;
	private final ServerSocket serverSocket;
	private int connectionCount;

	private class TunnelConnection implements Runnable, IRemoteSocket {

		private RemoteSocket remoteSocket;
		private Socket clientSocket;
		private BufferedInputStream clientInput;
		private OutputStream clientOutput;

	    private TunnelConnection(Socket socket, BufferedInputStream input, OutputStream output) {
	    	clientSocket = socket;
	    	clientInput = input;
	    	clientOutput = output;
	    	remoteSocket = sessionManager.newRemoteSocket(destination, port);
			remoteSocket.registerInputNotification(this);

			// The counter is only bumped on the listener thread, so the third connection to
			// destination "db" on port 5000 gets the thread name "TunneledSocket-db-5000-3".
			new Thread(this, "TunneledSocket-" + destination + '-' + port + '-' + ++connectionCount).start();
		}

		@Override
		public void onData(byte[] buffer, int offset, int length) {
			try {
				clientOutput.write(buffer, offset, length);
			} catch (IOException e) {
				// stop pumping from server
				closeConnection();
			}
		}

		@Override
		public void onException(IOException exception) {
			closeConnection();
		}

		@Override
	    public void run() {
	    	// Only a null result from completeOpen starts the pump; any other result goes straight
	    	// to closing.
	    	if (remoteSocket.completeOpen() == null) {
				byte[] buffer = new byte[4096];
		        try {
		            int size;

		            // read returns -1 at end of stream, which ends the loop, and zero-length reads
		            // send nothing.
		            while ((size = clientInput.read(buffer)) >= 0)
		                if (size > 0)
		                	remoteSocket.write(buffer, 0, size);
		        }
		        catch (IOException ex)
		        {
		        }
	    	}
	    	closeConnection();
	    }

	    /**
	     * Can be reached from the pump thread and from the remote callbacks; each close swallows
	     * its IOException so the remote socket is still closed.
	     */
	    private void closeConnection() {
			try { clientInput.close(); } catch (IOException e) { }
			try { clientSocket.close(); } catch (IOException e) { }

			remoteSocket.close();
	    }
	}

	TunnelPort(SessionManager sessionManager, int port, String destination) throws IOException {
		this.sessionManager = sessionManager;
		this.port = port;
		this.destination = destination;

		// A backlog of 0 makes ServerSocket use its default, and binding to localhost accepts
		// clients from this machine only.
		this.serverSocket = new ServerSocket(port, 0, InetAddress.getByName("localhost"));
		new Thread(this, "TunnelPort-" + port).start();
	}

	void close() {
		try { sessionManager.closeTunnel(port); }
		catch (IOException e) { }

		try { serverSocket.close(); }
		catch (IOException e) {
			sessionManager.getPhantomApplet().logEvent("Error closing tunnel: " + e);
		}
	}

	@Override
    public void run() {
    	// Closing serverSocket makes accept throw, after which isClosed ends this loop.
    	while (!serverSocket.isClosed())
    		try {
    			Socket socket = serverSocket.accept();
    	        try {
					// If the socket's streams cannot be obtained, only that socket is closed and
					// listening goes on.
					new TunnelConnection(socket,
							new BufferedInputStream(socket.getInputStream()),
							socket.getOutputStream());
				} catch (IOException e) {
		       		try {
						socket.close();
					} catch (IOException e1) {
					}
				}
			} catch (IOException e) {
				// serverSocket has been closed, no problem
			}
    }
}
