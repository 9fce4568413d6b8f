/*
 * Opens and runs one client connection to the Phantom server. The constructor tries each proxy the
 * default ProxySelector offers for the host and port. It can add an X layer, then shakes hands
 * either over a WebSocket or with a one-byte exchange, which may be HTTP-tunnelled. A daemon
 * reader thread decodes each inbound Transaction and passes it to the session manager. Outbound
 * transactions are merged into one pending Transaction and flushed on the AWT event thread, or
 * written at once by sendNow in one of several encodings. The closed, failed, pending and
 * suspended state is guarded by this object's monitor.
 */
package se.zenmelia.phantom.client;

import com.zendatec.common.websocket.WebSocket;
import com.zendatec.common.websocket.WebSocketClient;

import java.awt.EventQueue;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import se.zenmelia.phantom.auth.Auth;
import se.zenmelia.phantom.common.DefaultCrypto;
import se.zenmelia.phantom.common.HttpTunnel;
import se.zenmelia.phantom.common.Transaction;

/**
 * This class handles a client socket connection to the Phantom server.
 */
public class PSocket {
	/**
	 * When true, queueing, inbound processing and reader exit are traced to stderr with a
	 * timestamp.
	 */
	static boolean debug = false;
	/**
	 * Indexed by Calendar.MONTH, which counts from 0, so index 0 gives "jan".
	 */
	private static final String[] MONTHS = new String[] {
			"jan",
			"feb",
			"mar",
			"apr",
			"may",
			"jun",
			"jul",
			"aug",
			"sep",
			"oct",
			"nov",
			"dec"
	};

	private final Phantom phantom;
	private final String host;
	private final int port;
	final String hostPort;
	private final boolean secure;
	/**
	 * Map passed to every Transaction built from inbound data; a PSocket made from a parent shares
	 * the same map instance.
	 */
	private final Map<Integer, String> stringTable;
	private final URI uri;
	/**
	 * The proxy that succeeded, kept so the resume constructor connects the same way without
	 * searching again.
	 */
	private final Proxy proxy;
	private final SocketInterface socketInterface;
	private final DefaultCrypto crypto = new DefaultCrypto();
	private OutputStream out;
	private InputStream in;
	private WebSocketClient webSocketClient;
	private Thread readerThread;
	/**
	 * Volatile so isClosed can read it without taking the monitor.
	 */
	private volatile boolean closed;
	/**
	 * Set on the first I/O failure in the reader or in sendNow; a second failure is then not
	 * reported again.
	 */
	private boolean failed;
	/**
	 * All outbound data not yet written, merged by append in send order; null when nothing is
	 * waiting.
	 */
	private Transaction pending;
	/**
	 * These two flags keep at most one task of each invokeLater hop outstanding.
	 */
	private boolean sendScheduled;
	private boolean flushScheduled;
	/**
	 * While true, queue and sendNow only add to pending and nothing is written.
	 */
	private boolean suspended;
	/**
	 * Set only by the resume constructor and cleared by resume, so the parent's pending data is
	 * taken over once.
	 */
	private PSocket parent;

	static void log(String s) {
		System.err.println(formatDate(new Date()) + "  " + s);
	}

	private static String formatDate(Date d) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		// Gives a two-digit day, a month abbreviation, a four-digit year and 24-hour time with
		// milliseconds.
		return String.format("%02d %s %04d  %02d:%02d:%02d.%03d",
				Integer.valueOf(cal.get(Calendar.DAY_OF_MONTH)),
				MONTHS[cal.get(Calendar.MONTH)],
				Integer.valueOf(cal.get(Calendar.YEAR)),
				Integer.valueOf(cal.get(Calendar.HOUR_OF_DAY)),
				Integer.valueOf(cal.get(Calendar.MINUTE)),
				Integer.valueOf(cal.get(Calendar.SECOND)),
				Integer.valueOf(cal.get(Calendar.MILLISECOND) % 1000));
	}

	/**
	 * Constructor
	 *
	 * @param phantom Phantom client instance.
	 * @param host Phantom server host on which to create the socket.
	 * @param port Port on which the socket should be created at the host.
	 * @param secure Use a secure connection to the host.
	 * @throws IOException if an error occurs with the socket
	 */
	PSocket(Phantom phantom, String host, int port, boolean secure) throws IOException {
		this.phantom = phantom;
		this.host = host;
		this.port = port;
		hostPort = host + ':' + port;
		this.secure = secure;
		stringTable = new HashMap<Integer, String>(1000);

		// Base error text; the exception message is appended for each failed attempt.
		String errorMessage = LocalizedTextStrings.get(6) + ' ' + hostPort;
		IOException firstException = null;
		SocketInterface si = null;

		try {
			// The URI is used only for proxy selection and socket creation, and a syntax error is
			// rethrown as IOException so callers handle a single type.
			uri = new URI("socket", null, host, port, "/", null, null);
		}
		catch (URISyntaxException ex) {
			throw new IOException(ex.getLocalizedMessage(), ex);
		}

		Proxy px = null;
		ProxySelector ps = ProxySelector.getDefault();

		// Proxies are tried in the order the selector returns them; the first one whose socket is
		// created wins.
		for (Proxy x: ps.select(uri)) {
			try {
				si = null;

				// DIRECT and SOCKS entries use DefaultSocket, and only HTTP proxies get the secure
				// flag through HttpProxySocket.
				if (!x.type().equals(Proxy.Type.HTTP))
					si = new DefaultSocket(phantom, x, uri);
				else
					si = new HttpProxySocket(phantom, x, uri, secure);

				si.createSocket();
				px = x;
				break;
			}
			catch (IOException ex) {
				phantom.logConsole(errorMessage + ": " + ex.getLocalizedMessage());

				if (si != null) {
					try {
						si.close();
					}
					catch (Exception e) {}
				}

				IOException wrapped = new IOException(errorMessage, ex);
				SocketAddress sa = x.address();

				// Only routing errors through a proxy with an address move on to the next proxy,
				// after reporting it with connectFailed; a DIRECT entry has no address, so any of
				// its errors aborts at once.
				if (sa != null && (ex instanceof NoRouteToHostException
						|| ex instanceof PortUnreachableException
						|| ex instanceof UnknownHostException)) {
					if (firstException == null)
						firstException = wrapped;

					si = null;
					ps.connectFailed(uri, sa, ex);

					continue;
				}

				throw wrapped;
			}
			catch (Throwable ex) {
				errorMessage = errorMessage + ": " + ex;
				phantom.logConsole(errorMessage);

				if (si != null) {
					try {
						si.close();
					}
					catch (Exception e) {}
				}

				throw new IOException(errorMessage, ex);
			}
		}

		// si is null here when the list was empty or every attempt ended in continue; the first
		// recorded failure is thrown, else a generic one.
		if (si == null)
			throw firstException != null? firstException: new IOException(errorMessage);

		proxy = px;

		// With secure set, the connected socket is handed to X, whose createSocket result becomes
		// the socket interface.
		if (secure) {
			si = new X(phantom, uri, si);
			si.createSocket();
		}

		socketInterface = si;
		connect();
	}

	/**
	 * Constructor - constructs a suspended PSocket that takes over the pending
	 * transactions of a given PSocket when it is resumed.
	 */
	PSocket(PSocket parent) throws IOException {
		// Starts suspended, so data queued before resume only collects in pending.
		suspended = true;
		this.parent = parent;
		phantom = parent.phantom;
		host = parent.host;
		port = parent.port;
		hostPort = parent.hostPort;
		secure = parent.secure;
		stringTable = parent.stringTable;
		uri = parent.uri;
		proxy = parent.proxy;

		String errorMessage = LocalizedTextStrings.get(31).replace("{}", hostPort);
		SocketInterface si = null;

		// Uses only the parent's proxy, so there is no fallback loop and every failure is thrown.
		try {
			if (!proxy.type().equals(Proxy.Type.HTTP))
				si = new DefaultSocket(phantom, proxy, uri);
			else
				si = new HttpProxySocket(phantom, proxy, uri, secure);

			si.createSocket();
		}
		catch (IOException ex) {
			phantom.logConsole(errorMessage + ": " + ex.getLocalizedMessage());

			if (si != null) {
				try {
					si.close();
				}
				catch (Exception e) {}
			}

			throw ex;
		}
		catch (Throwable ex) {
			errorMessage = errorMessage + ": " + ex;
			phantom.logConsole(errorMessage);

			if (si != null) {
				try {
					si.close();
				}
				catch (Exception e) {}
			}

			throw new IOException(errorMessage, ex);
		}

		if (secure) {
			si = new X(phantom, uri, si);
			si.createSocket();
		}

		socketInterface = si;
		connect();

		// The parent's reader is interrupted only after this socket has connected and started its
		// own reader.
		Thread t = parent.readerThread;

		if (t != null)
			t.interrupt();
	}

	private void connect() throws IOException {
		// A positive b_5 selects the WebSocket path with the "ZendaTec" subprotocol, and b_5 equal
		// to 3 enables the old text protocol.
		if (phantom.b_5 > 0) {
			WebSocket.setVerbose(Phantom.c);
			String origin = phantom.c_4;
			ArrayList<String> subprotocols = new ArrayList<String>(1);
			subprotocols.add("ZendaTec");

			webSocketClient = new WebSocketClient(socketInterface.getMainSocket(), socketInterface.getInputStream(),
					socketInterface.getOutputStream(), secure, host, port, origin, subprotocols);

			webSocketClient.performHandshake(true);
			webSocketClient.setOldTextProtocol(phantom.b_5 == 3);
		}
		else {
			out = socketInterface.getOutputStream();
			in = socketInterface.getInputStream();

			try {
				// Plain handshake: send the single byte 1 and expect 1 back; with HTTP tunnelling
				// the byte goes inside an HTTP request.
				byte[] b = { 1 };
				boolean convertToFromHttp = phantom.b_2();

				if (convertToFromHttp)
					b = HttpTunnel.convertToHttpRequest(b);

				out.write(b);
				out.flush();

				if (!convertToFromHttp) {
					if (in.read() != 1)
						throw new IOException();
				}
				else {
					in = new DataInputStream(new BufferedInputStream(in));
					b = HttpTunnel.convertFromHttp((DataInputStream)in);

					if (b == null || b.length != 1 || b[0] != 1)
						throw new IOException();
				}
			}
			catch (IOException ex) {
				// The socket is closed before the handshake error is rethrown, so a failed
				// connection is not left open.
				try {
					socketInterface.close();
				}
				catch (Exception e) {}

				throw ex;
			}
		}

		readerThread = new Thread(() -> {
			TraceInterface traceInterface = phantom.getTraceInterface();
			boolean convertToFromHttp = phantom.b_2();
			boolean processOldTextProtocol = phantom.b_5 > 2;

			try {
				// Each pass stops when g_2 is set, when phantom.a_10 no longer refers to this
				// socket, or once closed or failed is set.
				while (!phantom.g_2) {
					if (phantom.a_10 != this)
						return;

					synchronized(this) {
						if (this.closed || this.failed)
							return;
					}

					Transaction t;

					// Tunnelled data is decrypted, then decompressed only when the tunnel reports
					// a tag; the plain stream path lets Transaction read and decrypt itself.
					if (convertToFromHttp) {
						Object[] tagArray = new Object[1];
						byte[] b = HttpTunnel.convertFromHttp((DataInputStream)in, tagArray);
						b = crypto.decrypt(b);

						if (tagArray[0] != null)
							b = DefaultCrypto.decompress(b);

						t = new Transaction(b, stringTable);
					}
					else if (webSocketClient == null) {
						t = new Transaction(in, stringTable, crypto);
					}
					else {
						// 0 = text message, 1 = binary message
						int ct = webSocketClient.readMessage();

						// Any code other than 0 or 1 ends the loop: as EOF when the WebSocket is
						// no longer connected, otherwise as an IOException that names the state.
						if (ct < 0 || ct > 1) {
							WebSocket.State state = webSocketClient.getState();

							if (state != WebSocket.State.CONNECTED)
								throw new EOFException();

							throw new IOException("Unknown WebSocket return code/state, current state = " + state);
						}

						byte[] b;

						// The old protocol carries Base64 text; otherwise an 11-byte message is
						// read as flag byte 0 plus 10 encrypted bytes, which are decrypted and
						// decompressed when bit 0 of the flag is set.
						if (processOldTextProtocol) {
							if (ct != 0)
								throw new IOException("Expected WebSocket UTF-8 text message");

							String str = webSocketClient.getTextMessage();
							b = Auth.decodeBase64(str);
						}
						else {
							if (ct != 1)
								throw new IOException("Expected WebSocket binary text message");

							// The first byte is a flag byte, bit 0 set means compressed
							b = webSocketClient.getBinaryMessage();
							boolean compressed = (b[0] & 1) != 0;
							byte[] b1 = new byte[b.length - 1];
							System.arraycopy(b, 1, b1, 0, b.length - 1);
							b = crypto.decrypt(b1);

							if (compressed)
								b = DefaultCrypto.decompress(b);
						}

						t = new Transaction(b, stringTable);
					}

					if (traceInterface != null)
						traceInterface.onReceiveTransaction(t.getData0());

					if (debug) {
						log("> PSocket.processInboundTransaction: ID = " +
								Thread.currentThread() + " - locked = " + phantom.getSessionManager().isSessionLocked());
					}

					// Runs on this thread, so the next message is not read until the session
					// manager returns.
					phantom.getSessionManager().a(t);

					if (debug) {
						log("< PSocket.processInboundTransaction: ID = " +
								Thread.currentThread() + " - locked = " + phantom.getSessionManager().isSessionLocked());
					}
				}
			}
			catch (IOException ex) {
				// Errors from a replaced, closed or already failed socket are dropped; otherwise
				// failed is set and the socket is closed hard under the lock, so only one failure
				// is reported.
				if (phantom.a_10 != this)
					return;

				synchronized(this) {
					if (this.closed || this.failed)
						return;

					this.failed = true;
					close(false);

					if (phantom.g_2)
						return;
				}

				String errorDescription = LocalizedTextStrings.get(5);

				// A plain EOF shows only the base text, while other errors add their own message.
				if (!(ex instanceof EOFException))
					errorDescription += "\n\n" + ex.getLocalizedMessage();

				if (debug) {
					log("PSocket._gotException = " + failed +
							" - " + Thread.currentThread() + " - locked = " + phantom.getSessionManager().isSessionLocked());
					ex.printStackTrace(System.err);
				}

				// If a_5() is true the error is only logged to the console; otherwise exitMessage
				// is called.
				if (phantom.a_5())
					phantom.logConsole(errorDescription);
				else
					phantom.exitMessage(errorDescription);
			}
			catch (Throwable ex) {
				close(false);
				phantom.logInternalProgramError(ex);
				phantom.exitMessage(null);
			}

			if (debug) {
				log("------------ PSocket.readerThread: EXITING !!! " +
						Thread.currentThread() + " - locked = " + phantom.getSessionManager().isSessionLocked());
			}
		}, "Client");

		// As a daemon, the reader does not keep the JVM running.
		readerThread.setDaemon(true);
		readerThread.start();
	}

	/**
	 * Returns false only when closed and not suspended, so a suspended socket keeps buffering even
	 * after close; a flush is scheduled only when not suspended.
	 */
	synchronized boolean queue(Transaction transaction) {
		if (closed && !suspended)
			return false;

		if (pending == null) {
			if (debug)
				log("send: Queuing send trans: size = " + transaction.getSize() + " - locked = " + phantom.getSessionManager().isSessionLocked());
			pending = transaction;
		}
		else {
			if (debug)
				log("send: Queuing send trans: size = " + transaction.getSize() + " - locked = " + phantom.getSessionManager().isSessionLocked());

			pending.append(transaction);

			if (debug)
				log("send: Total send trans: size = " + pending.getSize());
		}

		if (!suspended)
			scheduleFlush();

		return true;
	}

	private void scheduleFlush() {
		// The flush is posted twice through invokeLater() so that actions
		// already queued on the event thread get appended before sending

		if (!sendScheduled) {
			sendScheduled = true;

			EventQueue.invokeLater(() -> {
				synchronized(PSocket.this) {
					sendScheduled = false;

					if (closed || suspended)
						return;

					if (!flushScheduled) {
						flushScheduled = true;
						EventQueue.invokeLater(() -> flushPending());
					}
				}
			});
		}
	}

	/**
	 * Takes pending under the lock but writes outside it, so other threads are not blocked during
	 * I/O. If the send fails while a_5() is true, the batch is marked unsent and put ahead of
	 * anything queued meanwhile: failed t and later p become t.append(p).
	 */
	private void flushPending() {
		Transaction t;

		synchronized(this) {
			flushScheduled = false;

			if (closed || suspended)
				return;

			if ((t = pending) == null)
				return;

			pending = null;
		}

		try {
			if (!sendNow(t, true, false) && phantom.a_5()) {
				suspended = true;

				synchronized(this) {
					t.makeUnsent();

					if (pending == null)
						pending = t;
					else {
						t.append(pending);
						pending = t;
					}
				}
			}
		}
		catch (Throwable ex) {
			// Unexpected errors close the socket and end the client.
			close(false);
			phantom.logInternalProgramError("sendLater", ex);
			phantom.exitMessage(null);
		}
	}

	/**
	 * The parent's queued data goes first and this socket's own data is appended, which keeps send
	 * order across the switch.
	 */
	synchronized void resume() {
		suspended = false;

		if (parent != null) {
			Transaction t = parent.pending;

			if (t != null) {
				if (pending != null)
					t.append(pending);

				pending = t;
			}

			parent = null;
		}

		if (pending != null)
			scheduleFlush();
	}

	void suspend() {
		suspended = true;
	}

	/**
	 * Sends byte 51 and the session ID at once, bypassing suspension; a missing ID or a failed
	 * write closes the socket but keeps pending data.
	 */
	boolean sendSession(SessionManager sm) {
		String sessionID = sm.a_7;

		if (sessionID != null) {
			Transaction t = new Transaction();

			t.appendByte(51);
			t.appendString(sessionID);

			if (sendNow(t, true, true))
				return true;
		}

		close(false, true);
		return false;
	}

	/**
	 * Unlike sendSession, this buffers into pending while suspended.
	 */
	boolean send(Transaction t, boolean report) {
		return sendNow(t, report, false);
	}

	private boolean sendNow(Transaction t, boolean report, boolean immediately) {
		synchronized(this) {
			// When suspended and not forced, t joins pending; the merged Transaction is then
			// marked unsent and success is reported.
			if (suspended && !immediately) {
				if (pending == null) {
					if (debug)
						log("sendNow: Queuing send trans: size = " + t.getSize() + " - locked = " + phantom.getSessionManager().isSessionLocked());
					pending = t;
				}
				else {
					if (debug)
						log("sendNow: Queuing send trans: size = " + t.getSize() + " - locked = " + phantom.getSessionManager().isSessionLocked());

					pending.append(t);
					t = pending;

					if (debug)
						log("sendNow: Total send trans: size = " + pending.getSize());
				}

				t.makeUnsent();
				return true;
			}

			if (closed)
				return false;
		}

		if (debug)
			log("SendNow: Total queued send trans: size = " + t.getSize());

		TraceInterface traceInterface = phantom.getTraceInterface();

		try {
			// In tunnel mode, compress returns null when no compressed form is used, and the
			// compressed flag travels in the HTTP request.
			if (phantom.b_2()) {
				byte[] b = t.getData();

				if (traceInterface != null)
					traceInterface.onSendTransaction(b);

				boolean compressed = false;
				byte[] c = DefaultCrypto.compress(b);

				if (c != null) {
					b = c;
					compressed = true;
				}

				b = crypto.encrypt(b);
				b = HttpTunnel.convertToHttpRequest(b, compressed);

				// Locking on out keeps the bytes of concurrent senders from interleaving.
				synchronized(out) {
					out.write(b);
					out.flush();
				}
			}
			else {
				if (traceInterface != null)
					traceInterface.onSendTransaction(t.getData0());

				if (webSocketClient == null) {
					synchronized(out) {
						t.send(out, crypto);
					}
				}
				else {
					byte[] b = t.getData();
					int l = b.length;
					byte[] b2;

					// When b_5 is above 1, the data is sent as Base64 text with no compression or
					// encryption. Otherwise a leading flag byte is added, matching the reader: 200
					// bytes compressed to 80 give an 81-byte frame whose first byte is 1.
					if (phantom.b_5 > 1) {
						String s = Auth.encodeBase64(b);

						webSocketClient.sendText(s);
					}
					else {
						boolean compressed = false;
						byte[] b3 = DefaultCrypto.compress(b, 0, l);

						if (b3 != null) {
							b = b3;
							l = b.length;
							compressed = true;
						}

						b2 = crypto.encrypt(b, 0, l);
						byte[] b4 = new byte[l + 1];
						System.arraycopy(b2, 0, b4, 1, l);
						b4[0] = (byte)(compressed? 1: 0);

						webSocketClient.sendBinaryData(b4);
					}
				}
			}
		}
		catch (IOException ex) {
			// Only the first reported failure may call exitMessage; returning false lets
			// flushPending put the batch back in the queue.
			if (report) {
				synchronized(this) {
					if (failed)
						report = false;

					failed = true;
				}
			}

			if (!phantom.a_5() && report)
				phantom.exitMessage(LocalizedTextStrings.get(5));

			return false;
		}

		return true;
	}

	void closeGracefully() {
		close(true, false);
	}

	void close(boolean graceful) {
		close(graceful, false);
	}

	/**
	 * Runs only once because of the closed flag. Unless suspend is set, pending is dropped and
	 * phantom.j is cleared.
	 */
	private void close(boolean graceful, boolean suspend) {
		synchronized(this) {
			if (closed)
				return;

			closed = true;

			if (!suspend) {
				phantom.j = false;
				pending = null;
			}
		}

		// A graceful WebSocket close returns at once; a failed or non-graceful one falls through
		// to closeSocketHard.
		if (webSocketClient != null) {
			try {
				if (graceful) {
					webSocketClient.close();
					return;
				}
			}
			catch (IOException ex) {}

			webSocketClient.closeSocketHard();
		}
		else {
			// The out stream exists only when there is no WebSocket, which is why flushing is
			// limited to this branch.
			if (graceful) {
				try {
					out.flush();
				}
				catch (IOException ex) {}
			}

			try {
				socketInterface.close();
			}
			catch (IOException ex) {}
		}
	}

	boolean isClosed() {
		return closed;
	}

	/**
	 * True after a close or after the first I/O failure, even if close has not yet run.
	 */
	boolean isDone() {
		return closed || failed;
	}
}
