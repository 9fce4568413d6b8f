/*
 * Plain TCP SocketInterface that connects to the host and port of a URI, either directly or
 * through a SOCKS proxy. Call createSocket before using the streams. The streams are fetched
 * lazily and cached. getPlainSocket and getMainSocket return the same socket.
 */
package se.zenmelia.phantom.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;

public class DefaultSocket implements SocketInterface {
    final Phantom phantom;
    final URI uri;
    final Proxy proxy;
    Socket socket;
    InputStream inputStream;
    OutputStream outputStream;

    public DefaultSocket(Phantom phantom, Proxy proxyToUse, URI uri) {
        this.phantom = phantom;
        this.uri = uri;
        // java.net.Socket accepts only DIRECT or SOCKS proxies and throws IllegalArgumentException
        // for an HTTP proxy, so null and HTTP become a direct connection.
        if (proxyToUse == null || Proxy.Type.HTTP.equals(proxyToUse.type())) {
            proxyToUse = Proxy.NO_PROXY;
        }
        proxy = proxyToUse;
        socket = new Socket(proxy);
    }

    @Override
    public void createSocket() throws UnknownHostException, IOException {
        // The loop repeats only after a SOCKS authentication failure that the user chooses to
        // retry; every other path breaks out or throws.
        for (;;) {
            try {
                socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()));
                break;
            } catch (SocketException ex) {
                if (phantom != null && proxy != null && proxy.type() == Proxy.Type.SOCKS) {
                    String msg = ex.getMessage().toLowerCase();
                    if (msg.contains("socks") && msg.contains("authentication")) {
                        String msgBox = "Proxy authentication";
                        String text = "Socks proxy authentication failed.\n\nPress \"Retry\" to retry or \"Cancel\" to exit.";
                        // A result of 6 closes the failed socket, builds a new one with the same
                        // proxy and tries again; any other result calls exitMessage and then
                        // rethrows the exception.
                        if (phantom.sessionManager.messageBox(true, 3, 7,
                                msgBox, text, false) == 6) {
                            socket.close();
                            socket = new Socket(proxy);
                            continue;
                        }
                        phantom.exitMessage(null);
                    }
                }
                throw ex;
            } catch (UnknownHostException ex) {
                throw ex;
            } catch (IOException ex) {
                throw ex;
            } catch (Throwable ex) {
                ex.printStackTrace(System.err);
                // Non-IO throwables are printed and wrapped, so callers only ever see IOException
                // types.
                throw new IOException("Connect socket failed: " + ex, ex);
            }
        }
    }

    @Override
    public Socket getPlainSocket() {
        return socket;
    }

    @Override
    public Socket getMainSocket() {
        return socket;
    }

    /**
     * Errors such as a SocketException on a closed socket are ignored and the old timeout stays.
     */
    public void setTimeout(int milliSeconds) {
        try {
            socket.setSoTimeout(milliSeconds);
        } catch (Exception ex) {
            // Ignore
        }
    }

    @Override
    public InetAddress getInetAddress() {
        return socket.getInetAddress();
    }

    @Override
    public InetAddress getLocalAddress() {
        return socket.getLocalAddress();
    }

    @Override
    public synchronized InputStream getInputStream() throws IOException {
        if (inputStream == null) {
            inputStream = socket.getInputStream();
        }
        return inputStream;
    }

    @Override
    public synchronized OutputStream getOutputStream() throws IOException {
        if (outputStream == null) {
            outputStream = socket.getOutputStream();
        }
        return outputStream;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
