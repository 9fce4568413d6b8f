/*
 * Opens a server connection, either directly or through the proxies offered by the default
 * ProxySelector, optionally wraps it in TLS and performs a handshake. It then runs a daemon reader
 * thread that decodes each inbound Transaction and hands it to the session manager. Outbound data
 * goes through sendNow, which writes on the caller's thread, or only appends to the queued batch
 * while the socket is suspended. The flags closed, failed, suspended and the scheduling flags,
 * together with queued, are changed under this object's monitor by the reader thread, event-queue
 * tasks and senders. On a read or write failure the socket is marked failed, and
 * Phantom.startReconnect decides between reconnecting and exiting.
 */
package se.zenmelia.phantom.client;

import com.zendatec.common.websocket.WebSocket;
import com.zendatec.common.websocket.WebSocketClient;

import java.awt.EventQueue;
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
import se.zenmelia.phantom.common.Transaction;

/**
 * One connection to the server, speaking either a raw stream or WebSocket frames. Outbound
 * transactions are batched in queued and flushed from the event queue. A PSocket built from an
 * origin starts suspended and takes over the origin's unsent batch on markConnected.
 */
public class PSocket {
        /**
         * When true, log() traces queueing, sending and reader-loop activity to standard error.
         */
        static boolean                          debugLog        = false;
        /**
         * Indexed by Calendar.MONTH, which runs from 0 to 11.
         */
        private static final String[]           monthNames      = {"jan","feb","mar","apr","may","jun","jul","aug","sep","oct","nov","dec"};
        private final Phantom                   phantom;
        final String                            host;
        private final int                       port;
        final String                            hostPort;
        private final boolean                   secure;
        /**
         * Passed to each inbound Transaction, and shared by any PSocket built from this one.
         */
        private final Map <Integer,String>      stringCache;
        private final URI                       uri;
        private final Proxy                     proxy;
        private final SocketInterface           socket;
        /**
         * Used for both encrypting and decrypting; each PSocket, including a reconnect one, gets
         * its own instance.
         */
        private final DefaultCrypto             crypto          = new DefaultCrypto();
        private OutputStream                    output;
        private InputStream                     input;
        private WebSocketClient                 webSocket;
        private Thread                          readerThread;
        /**
         * Volatile so isClosed can read it without the monitor; it is set only in closeInternal.
         */
        private volatile boolean                closed;
        /**
         * Set by the first read or write failure, after which the reader loop stops.
         */
        private boolean                         failed;
        /**
         * Unwritten batch: grown by enqueue and by sendNow while suspended, taken by flushQueued,
         * and adopted by a successor in markConnected.
         */
        private Transaction                     queued;
        /**
         * flushScheduled and sendScheduled each allow at most one pending event-queue task for
         * their stage.
         */
        private boolean                         flushScheduled;
        private boolean                         sendScheduled;
        /**
         * While true, sends are queued instead of written and scheduled flushes do nothing.
         */
        private boolean                         suspended;
        /**
         * The origin socket whose unsent batch markConnected takes over; cleared once adopted.
         */
        private PSocket                         previous;

        static void log(String message) {
            Date time = new Date();
            System.err.println(formatTimestamp(time) + "  " + message);
        }

        private static String formatTimestamp(Date date) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            // Gives the day, a month abbreviation and a four-digit year, then the time down to
            // milliseconds in three digits.
            return String.format("%02d %s %04d  %02d:%02d:%02d.%03d", cal.get(Calendar.DATE), monthNames[cal.get(Calendar.MONTH)], cal.get(Calendar.YEAR), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), cal.get(Calendar.MILLISECOND) % 1000);
        }

        PSocket(Phantom phantom, String host, int port, boolean secure) throws IOException {
            this.phantom = phantom;
            this.host = host;
            this.port = port;
            hostPort = host + ':' + port;
            this.secure = secure;
            stringCache = new HashMap <> (1000);
            String msg = LocalizedTextStrings.get(6) + ' ' + hostPort;
            IOException ioe = null;
            SocketInterface socket0 = null;
            try {
                // The socket-scheme URI is what the ProxySelector is asked about and what each
                // transport is given.
                uri = new URI("socket", null, host, port, "/", null, null);
            } catch (URISyntaxException e) {
                throw new IOException(e.getLocalizedMessage(), e);
            }
            Proxy theProxy = null;
            ProxySelector proxySelector = ProxySelector.getDefault();
            // A copy: connectFailed reorders the selector's cached list.
            for (Proxy proxy0 : new ArrayList<>(proxySelector.select(uri))) {
                try {
                    // An HTTP proxy gets an HttpProxySocket; every other proxy type, including
                    // DIRECT, gets a DefaultSocket.
                    socket0 = proxy0.type().equals(Proxy.Type.HTTP) ? new HttpProxySocket(this.phantom, proxy0, uri, secure) : new DefaultSocket(this.phantom, proxy0, uri);
                    socket0.createSocket();
                    // The first proxy that connects is kept, so the reconnect constructor can
                    // reuse it without selecting again.
                    theProxy = proxy0;
                    break;
                } catch (IOException e) {
                    this.phantom.logConsole(msg + ": " + e.getLocalizedMessage());
                    if (socket0 != null) {
                        try {
                            socket0.close();
                        } catch (Exception e2) {
                        }
                    }
                    IOException tmp = new IOException(msg, e);
                    SocketAddress sa = proxy0.address();
                    // Only unreachable-host failures through a proxy try the next proxy
                    if (sa == null || !(e instanceof NoRouteToHostException || e instanceof PortUnreachableException || e instanceof UnknownHostException))
                        throw tmp;
                    // The first unreachable-host failure is the one reported if no proxy succeeds.
                    if (ioe == null)
                        ioe = tmp;
                    socket0 = null;
                    // Reports the failed proxy to the selector; the loop then tries the next
                    // proxy.
                    proxySelector.connectFailed(uri, sa, e);
                } catch (Throwable e) {
                    String msg2 = msg + ": " + e;
                    this.phantom.logConsole(msg2);
                    if (socket0 != null) {
                        try {
                            socket0.close();
                        } catch (Exception e2) {
                        }
                    }
                    throw new IOException(msg2, e);
                }
            }
            // No socket here means every proxy failed with an unreachable-host error, or the
            // selector offered none.
            if (socket0 == null)
                throw ioe != null ? ioe : new IOException(msg);
            proxy = theProxy;
            // TLS is layered over whichever transport connected, after any proxy setup.
            if (secure) {
                socket0 = new SslSocketWrapper(this.phantom, uri, socket0);
                socket0.createSocket();
            }
            socket = socket0;
            // startReader performs the handshake, so the constructor returns only after the server
            // has answered.
            startReader();
        }

        /**
         * Reconnect constructor. It reuses the origin's chosen proxy and its string cache instead
         * of selecting again or starting with an empty cache. It starts suspended, so sends are
         * queued until markConnected.
         */
        PSocket(PSocket origin) throws IOException {
            this.suspended = true;
            this.previous = origin;
            this.phantom = previous.phantom;
            this.host = previous.host;
            this.port = previous.port;
            this.hostPort = previous.hostPort;
            this.secure = previous.secure;
            this.stringCache = previous.stringCache;
            this.uri = previous.uri;
            this.proxy = previous.proxy;
            String msg = LocalizedTextStrings.get(31).replace("{}", hostPort);
            SocketInterface socket0 = null;
            try {
                // Only the proxy that worked for the origin is tried, and an IOException is
                // rethrown unchanged.
                socket0 = proxy.type().equals(Proxy.Type.HTTP) ? new HttpProxySocket(phantom, proxy, uri, secure) : new DefaultSocket(phantom, proxy, uri);
                socket0.createSocket();
            } catch (IOException e) {
                phantom.logConsole(msg + ": " + e.getLocalizedMessage());
                if (socket0 != null) {
                    try {
                        socket0.close();
                    } catch (Exception e2) {
                    }
                }
                throw e;
            } catch (Throwable e) {
                String msg2 = msg + ": " + e;
                phantom.logConsole(msg2);
                if (socket0 != null) {
                    try {
                        socket0.close();
                    } catch (Exception e2) {
                    }
                }
                throw new IOException(msg2, e);
            }
            if (secure) {
                socket0 = new SslSocketWrapper(phantom, uri, socket0);
                socket0.createSocket();
            }
            socket = socket0;
            startReader();
            // The old reader is interrupted only after the new reader is running. Its socket has
            // been closed, which also stops it.
            Thread readerThread0 = previous.readerThread;
            if (readerThread0 != null)
                readerThread0.interrupt();
        }

        /**
         * Performs the handshake on the calling thread, then starts the daemon reader thread.
         * WebSocket mode offers the "ZendaTec" subprotocol, and raw mode uses a one-byte echo.
         */
        private void startReader() throws IOException {
            if (phantom.webSocketMode) {
                WebSocket.setVerbose(Phantom.verbose);
                String resourceName = phantom.webSocketUri;
                ArrayList <String> subProtocols = new ArrayList <> (1);
                subProtocols.add("ZendaTec");
                webSocket = new WebSocketClient(socket.getMainSocket(), socket.getInputStream(), socket.getOutputStream(), secure, host, port, resourceName, subProtocols);
                // The handshake runs on the calling thread, so a failed upgrade makes the
                // constructor throw.
                webSocket.performHandshake(true);
            } else {
                output = socket.getOutputStream();
                input = socket.getInputStream();
                try {
                    // Send a single byte and expect the server to echo it back
                    byte[] handshake = {1};
                    output.write(handshake);
                    output.flush();
                    // Any other reply, including -1 at end of stream, fails the handshake.
                    if (input.read() != 1)
                        throw new IOException();
                } catch (IOException e) {
                    // Closed here because the constructor is about to fail and no PSocket will own
                    // the transport.
                    try {
                        socket.close();
                    } catch (Exception e2) {
                    }
                    throw e;
                }
            }
            readerThread = new Thread(() -> {
                // Fetched once per reader; when present, it is shown each inbound transaction's
                // data before processing.
                TraceInterface ti = phantom.getTraceInterface();
                try {
                    // The loop also ends as soon as the application requests exit.
                    while (!phantom.exitRequested) {
                        Transaction trans;
                        // A socket replaced as phantom.socket was closed first, so it stops
                        // reading silently and never feeds transactions into the session. A new
                        // socket reads before Phantom has made it phantom.socket.
                        synchronized (PSocket.this) {
                            if (closed || failed)
                                return;
                        }
                        if (webSocket == null) {
                            // In raw mode the Transaction reads one message straight from the
                            // stream, using crypto and the string cache.
                            trans = new Transaction(input, stringCache, crypto);
                        } else {
                            int type = webSocket.readMessage();
                            // A result outside 0..1 counts as end of stream unless the WebSocket
                            // still reports CONNECTED, in which case it is an unexpected error.
                            if (type < 0 || type > 1) {
                                WebSocket.State state = webSocket.getState();
                                if (state != WebSocket.State.CONNECTED)
                                    throw new EOFException();
                                throw new IOException("Unknown WebSocket return code/state, current state = " + state);
                            }
                            // Only type 1, a binary message, carries a transaction.
                            if (type != 1)
                                throw new IOException("Expected WebSocket binary text message");
                            byte[] msg = webSocket.getBinaryMessage();
                            // First byte carries the compression flag
                            boolean isCompressed = (msg[0] & 1) != 0;
                            // Drops the flag byte, decrypts the rest, then decompresses if
                            // flagged; for example a 101-byte frame yields a 100-byte ciphertext.
                            byte[] msgBody = new byte[msg.length - 1];
                            System.arraycopy(msg, 1, msgBody, 0, msg.length - 1);
                            msg = crypto.decrypt(msgBody);
                            msgBody = null;
                            if (isCompressed)
                                msg = DefaultCrypto.decompress(msg);
                            trans = new Transaction(msg, stringCache);
                        }
                        if (ti != null)
                            ti.onReceiveTransaction(trans.getData0());
                        if (debugLog)
                            log("> PSocket.processInboundTransaction: ID = " + Thread.currentThread() + " - locked = " + phantom.getSessionManager().isSessionLocked());
                        // Processing runs on this reader thread, so the next message is not read
                        // until the session manager returns.
                        phantom.getSessionManager().processTransactions(trans);
                        if (debugLog)
                            log("< PSocket.processInboundTransaction: ID = " + Thread.currentThread() + " - locked = " + phantom.getSessionManager().isSessionLocked());
                    }
                } catch (IOException ioe) {
                    // A socket that is no longer phantom.socket fails quietly, with no reconnect
                    // and no message.
                    if (phantom.socket != this)
                        return;
                    synchronized (PSocket.this) {
                        if (closed || failed)
                            return;
                        // If a sender already recorded a failure, the reader returns silently and
                        // leaves the report to that sender.
                        failed = true;
                        // A hard close, which also drops queued and clears phantom.reconnecting
                        // before startReconnect is called.
                        closeSocket(false);
                        if (phantom.exitRequested)
                            return;
                    }
                    String message = LocalizedTextStrings.get(5);
                    // An EOF means the server ended the connection, so only other errors add their
                    // detail to the message.
                    if (!(ioe instanceof EOFException))
                        message += "\n\n" + ioe.getLocalizedMessage();
                    if (debugLog) {
                        log("PSocket._gotException = " + failed + " - " + Thread.currentThread() + " - locked = " + phantom.getSessionManager().isSessionLocked());
                        ioe.printStackTrace(System.err);
                    }
                    // If a reconnect starts, the message is only logged; otherwise it goes to
                    // exitMessage.
                    if (phantom.startReconnect())
                        phantom.logConsole(message);
                    else
                        phantom.exitMessage(message);
                } catch (Throwable t) {
                    closeSocket(false);
                    phantom.logInternalProgramError(t);
                    phantom.exitMessage(null);
                }
                if (debugLog)
                    log("------------ PSocket.readerThread: EXITING !!! " + Thread.currentThread() + " - locked = " + phantom.getSessionManager().isSessionLocked());
            }, "Client");
            // A daemon thread, so a blocked read does not keep the JVM alive.
            readerThread.setDaemon(true);
            readerThread.start();
        }

        /**
         * Returns false only for a socket that is closed and not suspended, so a closed but
         * suspended socket still collects transactions for its successor.
         */
        synchronized boolean enqueue(Transaction trans) {
            if (closed && !suspended)
                return false;
            if (queued == null) {
                if (debugLog)
                    log("send: Queuing send trans: size = " + trans.getSize() + " - locked = " + phantom.getSessionManager().isSessionLocked());
                queued = trans;
            } else {
                if (debugLog)
                    log("send: Queuing send trans: size = " + trans.getSize() + " - locked = " + phantom.getSessionManager().isSessionLocked());
                // Later transactions are appended to the first one, so the batch goes out as one
                // Transaction in call order.
                queued.append(trans);
                if (debugLog)
                    log("send: Total send trans: size = " + queued.getSize());
            }
            if (!suspended)
                scheduleFlush();
            return true;
        }

        /**
         * Uses two event-queue hops, and the caller must hold the monitor. flushQueued runs behind
         * events posted before the second hop, so transactions those events enqueue join the same
         * batch.
         */
        private void scheduleFlush() {
            if (!flushScheduled) {
                flushScheduled = true;
                EventQueue.invokeLater(() -> {
                    synchronized (PSocket.this) {
                        flushScheduled = false;
                        // A socket that was closed or suspended in the meantime keeps its batch.
                        if (closed || suspended)
                            return;
                        if (!sendScheduled) {
                            sendScheduled = true;
                            EventQueue.invokeLater(() -> flushQueued());
                        }
                    }
                });
            }
        }

        private void flushQueued() {
            Transaction trans = null;
            synchronized (this) {
                sendScheduled = false;
                if (closed || suspended)
                    return;
                trans = queued;
                if (trans == null)
                    return;
                // The batch is detached under the monitor and written outside it, so enqueues made
                // during the write start a new batch.
                queued = null;
            }
            try {
                // When the write fails and a reconnect starts, the batch is marked unsent and put
                // ahead of anything queued since, keeping the order for the successor. When no
                // reconnect starts, the batch is dropped.
                if (!send(trans, true) && phantom.startReconnect()) {
                    suspended = true;
                    synchronized (this) {
                        trans.makeUnsent();
                        if (queued == null)
                            queued = trans;
                        else {
                            trans.append(queued);
                            queued = trans;
                        }
                    }
                }
            } catch (Throwable t) {
                closeSocket(false);
                phantom.logInternalProgramError("sendLater", t);
                phantom.exitMessage(null);
            }
        }

        /**
         * Ends suspension, puts the origin's unsent batch ahead of this socket's own, then
         * schedules a flush. Example: the origin held A and this socket B, so B is appended to A
         * and A+B is sent.
         */
        synchronized void markConnected() {
            suspended = false;
            if (previous != null) {
                Transaction prevQueued = previous.queued;
                if (prevQueued != null) {
                    if (queued != null)
                        prevQueued.append(queued);
                    queued = prevQueued;
                }
                previous = null;
            }
            if (queued != null)
                scheduleFlush();
        }

        /**
         * Later sends are queued, and a close() from now on keeps queued and the reconnect state.
         */
        void markReconnecting() {
            suspended = true;
        }

        /**
         * Sends request 51 with the session's reconnect token, using forceSend so suspension does
         * not queue it. Without a token, or if the write fails, the socket is closed with queued
         * and the reconnect state kept, and false is returned.
         */
        boolean reconnect(SessionManager sessionManager) {
            String token = sessionManager.reconnectToken;
            if (token != null) {
                Transaction t = new Transaction();
                t.appendByte(51);
                t.appendString(token);
                if (sendNow(t, true, true))
                    return true;
            }
            closeInternal(false, true);
            return false;
        }

        /**
         * Writes now unless suspended; false means the socket is closed or the write failed.
         */
        boolean send(Transaction trans, boolean logErrors) {
            return sendNow(trans, logErrors, false);
        }

        private boolean sendNow(Transaction trans, boolean logErrors, boolean forceSend) {
            synchronized (this) {
                // While suspended, trans joins the batch and counts as sent; only forceSend gets
                // past this check.
                if (suspended && !forceSend) {
                    if (queued == null) {
                        if (debugLog)
                            log("sendNow: Queuing send trans: size = " + trans.getSize() + " - locked = " + phantom.getSessionManager().isSessionLocked());
                        queued = trans;
                    } else {
                        if (debugLog)
                            log("sendNow: Queuing send trans: size = " + trans.getSize() + " - locked = " + phantom.getSessionManager().isSessionLocked());
                        queued.append(trans);
                        Transaction t = queued;
                        if (debugLog)
                            log("sendNow: Total send trans: size = " + queued.getSize());
                    }
                    queued.makeUnsent();
                    return true;
                }
                if (closed)
                    return false;
            }
            if (debugLog)
                log("SendNow: Total queued send trans: size = " + trans.getSize());
            TraceInterface ti = phantom.getTraceInterface();
            try {
                if (ti != null)
                    ti.onSendTransaction(trans.getData0());
                if (webSocket == null) {
                    // Locking output keeps bytes from concurrent raw-mode senders from
                    // interleaving.
                    synchronized (output) {
                        trans.send(output, crypto);
                    }
                } else {
                    byte[] msg = trans.getData();
                    int msgLen = msg.length;
                    // In this branch the plain transaction data is sent as Base64 text, with no
                    // compression or encryption.
                    if (phantom.webSocketMode) {
                        String base64 = Auth.encodeBase64(msg);
                        msg = null;
                        webSocket.sendText(base64);
                    } else {
                        boolean isCompressed = false;
                        // A null from compress leaves the data uncompressed and the flag byte 0.
                        byte[] compressed = DefaultCrypto.compress(msg, 0, msgLen);
                        if (compressed != null) {
                            msg = compressed;
                            msgLen = msg.length;
                            isCompressed = true;
                            compressed = null;
                        }
                        byte[] encrypted = crypto.encrypt(msg, 0, msgLen);
                        // The frame is one flag byte followed by msgLen bytes of ciphertext,
                        // matching what the reader expects; for example, 100 bytes give a 101-byte
                        // frame.
                        byte[] msgData = new byte[msgLen + 1];
                        System.arraycopy(encrypted, 0, msgData, 1, msgLen);
                        msg = null;
                        msgData[0] = (byte)(isCompressed ? 1 : 0);
                        webSocket.sendBinaryData(msgData);
                    }
                }
            } catch (IOException ioe) {
                // Only the first failure with logErrors may report; a later one finds failed
                // already set and stays quiet.
                if (logErrors) {
                    synchronized (this) {
                        if (failed)
                            logErrors = false;
                        failed = true;
                    }
                }
                // If no reconnect starts, the connection-lost text goes to exitMessage.
                if (!phantom.startReconnect() && logErrors)
                    phantom.exitMessage(LocalizedTextStrings.get(5));
                return false;
            }
            return true;
        }

        /**
         * Graceful, and it also drops queued and clears phantom.reconnecting.
         */
        void closeGracefully() {
            closeInternal(true, false);
        }

        /**
         * A socket marked as reconnecting keeps the reconnect state and its queued batch for the
         * replacement socket; any other closes gracefully.
         */
        void close() {
            closeInternal(!suspended, suspended);
        }

        /**
         * Drops the batch and clears phantom.reconnecting, unless the socket was already closed.
         */
        void closeSocket(boolean graceful) {
            closeInternal(graceful, false);
        }

        /**
         * Acts once, since later calls see closed and return. A graceful WebSocket close sends a
         * close and returns; if that throws, or the close is not graceful, the socket is closed
         * hard. In raw mode, a graceful close flushes output first; the transport is then closed
         * and errors are ignored.
         */
        private void closeInternal(boolean graceful, boolean keepReconnect) {
            synchronized (this) {
                if (closed)
                    return;
                closed = true;
                if (!keepReconnect) {
                    phantom.reconnecting = false;
                    queued = null;
                }
            }
            if (webSocket != null) {
                try {
                    if (graceful) {
                        webSocket.close();
                        return;
                    }
                } catch (IOException e) {
                }
                webSocket.closeSocketHard();
            } else {
                if (graceful) {
                    try {
                        output.flush();
                    } catch (IOException e) {
                    }
                }
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }

        boolean isClosed() {
            return closed;
        }

        /**
         * failed can be true while closed is still false, after a failed write and before anything
         * closes the socket.
         */
        boolean isFailedOrClosed() {
            return closed || failed;
        }
    }
