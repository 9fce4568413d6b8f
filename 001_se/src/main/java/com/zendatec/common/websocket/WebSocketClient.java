package com.zendatec.common.websocket;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.concurrent.ThreadLocalRandom;

/*
 * The client side of a WebSocket: the opening handshake of RFC-6455, section 4.1
 */
public class WebSocketClient extends WebSocket {

    private final String host;
    private final int port;
    private final String resourceName;
    private final ArrayList<String> subProtocols;

    public WebSocketClient(Socket socket, InputStream inputStream, OutputStream outputStream, boolean isSecure,
                           String host, int port, String resourceName, ArrayList<String> subProtocols) throws IOException {
        super(socket, inputStream, outputStream, isSecure);
        this.host = host;
        this.port = port;
        this.resourceName = resourceName;
        this.subProtocols = subProtocols;
    }

    @Override
    protected boolean isServerSide() {
        return false;
    }

    /**
     * Sends the upgrade request and reads the server's answer.
     *
     * @param requireSubProtocol The server must accept one of the offered sub-protocols
     */
    public void performHandshake(boolean requireSubProtocol) throws IOException {
        state = State.HANDSHAKING;
        byte[] nonce = new byte[16];
        ThreadLocalRandom.current().nextBytes(nonce);
        String key = Base64.getEncoder().encodeToString(nonce);
        StringBuilder request = new StringBuilder("GET ").append(resourceName).append(" HTTP/1.1").append(CRLF)
                .append("Host: ").append(host.indexOf(':') >= 0 ? "[" + host + "]" : host);
        if (port != (isSecure ? 443 : 80)) {
            request.append(':').append(port);
        }
        request.append(CRLF).append("Upgrade: websocket").append(CRLF)
                .append("Connection: Upgrade").append(CRLF)
                .append("Sec-WebSocket-Key: ").append(key).append(CRLF)
                .append("Sec-WebSocket-Version: 13").append(CRLF);
        if (subProtocols != null && !subProtocols.isEmpty()) {
            request.append("Sec-WebSocket-Protocol: ").append(String.join(", ", subProtocols)).append(CRLF);
        }
        request.append(CRLF);
        log("handshake request: " + request);
        synchronized (output) {
            output.write(request.toString().getBytes(StandardCharsets.ISO_8859_1));
            output.flush();
        }

        String status = readLine();
        String accept = null;
        for (String line = readLine(); !line.isEmpty(); line = readLine()) {
            int colon = line.indexOf(':');
            String name = colon < 0 ? line : line.substring(0, colon).trim();
            String value = colon < 0 ? "" : line.substring(colon + 1).trim();
            if (name.equalsIgnoreCase("Sec-WebSocket-Accept")) {
                accept = value;
            } else if (name.equalsIgnoreCase("Sec-WebSocket-Protocol")) {
                ssubProtocol = value;
            }
        }
        log("handshake reply: " + status + ", accept = " + accept + ", protocol = " + ssubProtocol);
        String failure = null;
        if (!status.startsWith("HTTP/1.1 101")) {
            failure = "WebSocket handshake refused: " + status;
        } else if (!acceptValue(key).equals(accept)) {
            failure = "WebSocket handshake: wrong Sec-WebSocket-Accept";
        } else if (requireSubProtocol && (ssubProtocol == null || !subProtocols.contains(ssubProtocol))) {
            failure = "WebSocket handshake: no sub-protocol accepted";
        }
        if (failure != null) {
            state = State.HANDSHAKE_FAILED;
            throw new IOException(failure);
        }
        protocolVersion = 13;
        state = State.CONNECTED;
    }

    /**
     * The Sec-WebSocket-Accept value that answers a key.
     */
    public static String acceptValue(String key) {
        try {
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest((key + ACCEPT_GUID).getBytes(StandardCharsets.ISO_8859_1));
            return Base64.getEncoder().encodeToString(sha1);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = input.read()) != '\n'; ) {
            if (b < 0) {
                throw new EOFException("WebSocket handshake: end of stream");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }
}
