/*
 * Sends and receives WebSocket frames over a pair of streams for client and server subclasses.
 * Those subclasses supply isServerSide() and must set state to CONNECTED before messages flow.
 * readMessage() reads frames through WebSocketFrame, answers PING and CLOSE on its own, and stores
 * one finished text or binary message in messageData until getTextMessage() or getBinaryMessage()
 * takes it; a second message arriving first is an IOException. Outgoing data is framed in
 * writeFrame, or in the older 0x00…0xFF text framing when oldTextProtocol is set, and every write
 * runs under a lock on the output stream. The close methods and the CLOSE handling move state
 * through CLOSING to CLOSED.
 */
package com.zendatec.common.websocket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadLocalRandom;

/*
 * For details see RFC-6455
 */
public abstract class WebSocket {

    /**
     * One switch for all instances; log() prints nothing while it is false.
     */
    static boolean verbose = false;

    protected static final String CRLF = "\r\n";
    protected static final String ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    public static final int CLOSE_NORMAL = 1000;
    public static final int CLOSE_GOING_AWAY = 1001;
    public static final int CLOSE_PROTOCOL_ERROR = 1002;

    public static enum State {
        NONE, HANDSHAKING, HANDSHAKE_FAILED, CONNECTED, CLOSING, CLOSED
    }

    public static void setVerbose(boolean verbose) {
        WebSocket.verbose = verbose;
    }

    public static boolean isVerbose() {
        return verbose;
    }

    protected static void log(String msg) {
        if (verbose) {
            System.out.println("WS: " + msg);
        }
    }

    /**
     * The stack trace goes to standard output as well, and only when verbose.
     */
    protected static void log(String msg, Throwable throwable) {
        if (verbose) {
            System.out.println("WS: " + msg + ": " + throwable);
            throwable.printStackTrace(System.out);
        }
    }

    /**
     * Null for stream-only instances; the close methods then close the streams instead.
     */
    private final Socket socket;
    protected final boolean isSecure;
    protected final BufferedInputStream input;
    protected final BufferedOutputStream output;
    protected String ssubProtocol;
    /**
     * Volatile, so a thread blocked in readMessage and a thread calling close see each other's
     * state changes.
     */
    protected volatile State state = State.NONE;
    /**
     * Holds at most one complete unread message. The getters reset it to null, and readMessage
     * refuses to overwrite it.
     */
    private byte[] messageData;
    /**
     * Type of messageData; the has and get methods check it so a text message is never handed out
     * as binary.
     */
    private boolean textMessage;
    /**
     * Only the first frame read decides oldTextProtocol, replacing any value set earlier through
     * setOldTextProtocol.
     */
    private boolean firstFrame = true;
    private boolean oldTextProtocol;
    protected int protocolVersion;

    /**
     * Servers send unmasked frames and clients send masked ones; the flag is also passed to
     * WebSocketFrame for reading.
     */
    protected abstract boolean isServerSide();

    public WebSocket(Socket wsSocket, boolean isSecure) throws IOException {
        this(wsSocket, wsSocket.getInputStream(), wsSocket.getOutputStream(), isSecure);
    }

    /**
     * The buffered output is flushed after every write, so nothing waits in the buffer between
     * messages.
     */
    public WebSocket(Socket wsSocket, InputStream inputStream, OutputStream outputStream, boolean isSecure) throws IOException {
        socket = wsSocket;
        this.isSecure = isSecure;
        this.input = new BufferedInputStream(inputStream);
        this.output = new BufferedOutputStream(outputStream);
    }

    // Without a socket, e.g. for piped streams
    public WebSocket(InputStream inputStream, OutputStream outputStream, boolean isSecure) throws IOException {
        this(null, inputStream, outputStream, isSecure);
    }

    // returns old value
    public final boolean setOldTextProtocol(boolean v) {
        final boolean oldv = oldTextProtocol;
        oldTextProtocol = v;
        return oldv;
    }

    public final boolean getOldTextProtocol() {
        return oldTextProtocol;
    }

    public final int getProtocolVersion() {
        return protocolVersion;
    }

    public final void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public final State getState() {
        return state;
    }

    public final String getServerSubProtocol() {
        return ssubProtocol;
    }

    /*
     * Returns 0 for a text message, 1 for a binary message, -1 if not connected or closed
     */
    @SuppressWarnings("ThrowableResultIgnored")
    public final int readMessage() throws IOException {

        // CLOSING is accepted so that after close() the peer's CLOSE reply can still be read to
        // finish the handshake.
        if (state != State.CONNECTED && state != State.CLOSING) {
            return -1;
        }

        // WebSocketFrame appends each payload to bos, so fragments pile up across loop passes.
        // Because bos is local, a partial message is lost when an exception leaves the method.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        boolean fragmented = false;
        // Type of the first fragment, used when the final CONTINUATION arrives.
        int opCode = -1;

        try {

            while (true) {

                log("readMessage - begin");

                final WebSocketFrame frame = new WebSocketFrame(input, bos, isServerSide());

                if (firstFrame) {
                    firstFrame = false;
                    oldTextProtocol = frame.oldTextProtocol;
                }

                switch (frame.opCode) {

                    case 0x00: // CONTINUATION FRAME
                        // Example: TEXT with fin clear, then CONTINUATION with fin clear, then
                        // CONTINUATION with fin set returns 0, with all three payloads joined in
                        // messageData.
                        if (!fragmented) { // no fragment to continue
                            throw new IOException("WSFrame: unexpected CONTINUATION frame (no preceding fragment)");
                        }
                        log("readMessage - CONTINUATION frame received, accumulated=" + bos.size());
                        if (frame.fin) {
                            // Thrown when the caller has not yet taken the previous message with a
                            // getter.
                            if (messageData != null) {
                                throw new IOException("WSFrame: message data not read before new data arrived");
                            }
                            textMessage = (opCode == 0x01); // previous opCode = first fragment type
                            messageData = bos.toByteArray();
                            bos.reset();
                            log("readMessage - fragmented message complete, type=" + (textMessage ? "text" : "binary") + ", length=" + messageData.length);
                            return textMessage ? 0x00 : 0x01;
                        }
                        break;

                    case 0x01: // TEXT
                        if (fragmented) { // can't start new message with a fragmented one
                            throw new IOException("WSFrame: TEXT OpCode during fragmented frame (expected CONTINUATION)");
                        }
                        if (frame.fin) { // not fragmented
                            if (messageData != null) {
                                throw new IOException("WSFrame: message data not read before new data arrived");
                            }
                            textMessage = true;
                            messageData = bos.toByteArray();
                            bos.reset();
                            log("readMessage - text data received, length=" + messageData.length);
                            // user must call: if hasTextMessage() { String text = getTextMessage(); }
                            return 0x00;
                        } else { // fragmented start fragment
                            // From here on only CONTINUATION frames are accepted; a TEXT, BINARY,
                            // PING, PONG or CLOSE in between raises an IOException.
                            fragmented = true;
                            opCode = 0x01;
                            log("readMessage - fragmented TEXT frame started");
                        }
                        break;

                    case 0x02: // BINARY
                        if (fragmented) { // can't start new message with a fragmented one
                            throw new IOException("WSFrame: BINARY OpCode during fragmented frame (expected CONTINUATION)");
                        }
                        if (frame.fin) { // not fragmented
                            if (messageData != null) {
                                throw new IOException("WSFrame: message data not read before new data arrived");
                            }
                            textMessage = false;
                            messageData = bos.toByteArray();
                            bos.reset();
                            log("readMessage - binary data received, length=" + messageData.length);
                            // user must call: if hasBinaryMessage() { byte [] data = getBinaryMessage(); }
                            return 0x01;
                        } else { // fragmented start fragment
                            fragmented = true;
                            opCode = 0x02;
                            log("readMessage - fragmented BINARY frame started");
                        }
                        break;

                    case 0x08: // CLOSE
                        log("readMessage - CLOSE frame received" + (frame.closeStatus != 0 ? ", status=" + frame.closeStatus : "") + (frame.closeReason != null ? ", reason=" + frame.closeReason : ""));
                        if (fragmented) { // not allowed inside a fragmented message
                            throw new IOException("WSFrame: CLOSE OpCode in fragmented frame invalid");
                        }
                        // CLOSING means close() already sent our CLOSE, so this frame is the reply
                        // and nothing more is sent.
                        if (state == State.CLOSING) { // we already sent a CLOSE frame - termination handshake is now done
                            log("readMessage - Close handshake complete, closing socket");
                            closeSocket();
                            return -1;
                        } else {
                            log("readMessage - Sending CLOSE reply");
                            // send a CLOSE frame
                            if (frame.closeStatus != 0) {
                                // The peer's status code is echoed back; its reason text is not.
                                sendCloseFrame(frame.closeStatus, null);
                            } else {
                                // A CLOSE without a status is answered with an empty CLOSE frame.
                                writeFrame(0x08, null, 0, 0);
                            }
                            // The socket is closed right after the reply, without waiting for
                            // further frames.
                            state = State.CLOSING;
                            closeSocket();
                        }
                        return -1;

                    case 0x09: { // PING
                        if (fragmented) { // not allowed here
                            throw new IOException("WSFrame: PING OpCode in fragmented frame invalid");
                        }
                        // The PING payload goes back unchanged in the PONG. While CLOSING,
                        // writeFrame refuses the PONG and this call throws.
                        final byte[] pingMessage = bos.toByteArray();
                        bos.reset();
                        log("readMessage - PING received, replying with PONG, data length=" + pingMessage.length);
                        writeFrame(0x0a, pingMessage, 0, pingMessage.length);
                        break;
                    }

                    case 0x0a: // PONG
                        // Runs before the check, so in the fragmented case the accumulated
                        // fragments are dropped too, just before the exception.
                        bos.reset(); // drop any data attached to pong message
                        if (fragmented) { // not allowed here
                            throw new IOException("WSFrame: PONG OpCode in fragmented frame invalid");
                        }
                        log("readMessage - PONG received");
                        break;

                    default: // unknown opcode
                        log("readMessage - Invalid OPCODE: 0x" + Integer.toHexString(frame.opCode));
                        throw new IOException("WSFrame: Invalid OPCODE: 0x" + Integer.toHexString(frame.opCode));
                }
            }
        } finally {
            // Logged on every exit, whether by return or by exception.
            log("readMessage - end");
        }
    }

    /**
     * Checks without consuming; the matching getter takes the message.
     */
    public final boolean hasTextMessage() {
        boolean rc = textMessage && messageData != null;
        log("hasTextMessage, rc=" + rc);
        return rc;
    }

    public final boolean hasBinaryMessage() {
        boolean rc = !textMessage && messageData != null;
        log("hasBinaryMessage, rc=" + rc);
        return rc;
    }

    public String getTextMessage() {
        if (textMessage && messageData != null) {
            // Decoded as UTF-8. Clearing messageData lets the next readMessage store a new
            // message.
            String text = new String(messageData, StandardCharsets.UTF_8);
            messageData = null;
            log("getTextMessage, length=" + text.length() + ": [" + text + ']');
            return text;
        } else {
            log("getTextMessage: NO DATA!");
            return null;
        }
    }

    public byte[] getBinaryMessage() {
        if (!textMessage && messageData != null) {
            // The stored array itself is returned, not a copy, and the field is cleared.
            byte[] rc = messageData;
            messageData = null;
            log("getBinaryMessage, length=" + rc.length);
            return rc;
        } else {
            log("getBinaryMessage: NO DATA!");
            return null;
        }
    }

    public final void sendText(String str) throws IOException {
        log("sendText, length=" + str.length() + ": [" + str + ']');
        // Only CONNECTED is allowed here; while CLOSING only a close frame may still go out.
        if (state != State.CONNECTED) {
            throw new IOException("WSFrame: Illegal state, not connected");
        }
        byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
        // The older framing wraps the UTF-8 bytes between a 0x00 byte and a 0xFF byte instead of
        // using a frame header.
        if (oldTextProtocol) {
            synchronized (output) {
                output.write((byte) 0x00);
                output.write(bytes);
                output.write((byte) 0xFF);
                output.flush();
            }
        } else {
            writeFrame(0x01, bytes, 0, bytes.length);
        }
    }

    public final void sendBinaryData(byte[] msg) throws IOException {
        // A null array is sent as an empty binary frame; with length 0, writeFrame never reads
        // data.
        sendBinaryData(msg, 0, (msg != null ? msg.length : 0));
    }

    public final void sendBinaryData(byte[] msg, int offset, int length) throws IOException {
        log("sendBinaryData, length=" + length);
        if (state != State.CONNECTED) {
            throw new IOException("WSFrame: Illegal state, not connected");
        }
        writeFrame(0x02, msg, offset, length);
    }

    private void writeFrame(int opcode, byte[] data, int offset, int length) throws IOException {

        // CLOSED blocks every write. CLOSING lets only a CLOSE frame through, so the closing
        // handshake can finish.
        if (state == State.CLOSED) {
            throw new IOException("WSFrame: connection is closed");
        } else if (state == State.CLOSING && opcode != 0x08) {
            throw new IOException("WSFrame: connection is closing, cannot send opcode 0x" + Integer.toHexString(opcode));
        }

        // In the older framing a close is just the two bytes 0xFF 0x00.
        if (oldTextProtocol && opcode == 0x08) {
            synchronized (output) {
                output.write((byte) 0xFF);
                output.write((byte) 0x00);
                output.flush();
            }
            return;
        }

        // Server must not mask data but client must
        boolean maskPayload = !isServerSide();
        // 0x80 is the mask bit in the second header byte.
        int mask = maskPayload ? 0x80 : 0x00;

        // Byte 0: FIN(0x80) + OPCODE (bit 0..3), 0x01 = text, 0x02 = binary, 0x08 = close, 0x09 = ping, 0x0A = pong
        int i = 0;
        // Frame size is 2 base bytes, plus 4 for the key when masking, plus 2 or 8 more for
        // extended lengths, plus the payload. A client sending 200 bytes needs 2 + 4 + 2 + 200 =
        // 208; a server sending 70000 bytes needs 2 + 8 + 70000 = 70010.
        int msgLen = 2 + (maskPayload ? 4 : 0) + length;

        if (length >= 126 && length <= 65535) {
            msgLen += 2;
        } else if (length > 65535) {
            msgLen += 8;
        }

        byte[] msg = new byte[msgLen];

        // FIN is always set, so each outgoing message is one unfragmented frame.
        msg[i++] = (byte) (0x80 /* FIN */ | opcode);

        // Byte 1: Mask (bit 0, mask key field MUST be present if bit set) + payload length (bit 1 .. 7)
        if (length < 126) {
            // Lengths up to 125 fit in the seven length bits; 126 and 127 are kept as markers for
            // the longer forms.
            msg[i++] = (byte) (mask | length);
        } else if (length <= 65535) {
            // 16 bit payload length
            msg[i++] = (byte) (mask | 126);
            // Big-endian: 300 becomes 0x01 0x2C after the 126 marker.
            msg[i++] = (byte) ((length >>> 8) & 0xFF);
            msg[i++] = (byte) (length & 0xFF);
        } else {
            // 64 bit payload length
            msg[i++] = (byte) (mask | (byte) 127);
            // Bit 0..31: always 0
            msg[i++] = (byte) 0x00;
            msg[i++] = (byte) 0x00;
            msg[i++] = (byte) 0x00;
            msg[i++] = (byte) 0x00;
            // Bit 32..63: Payload length
            msg[i++] = (byte) ((length >>> 24) & 0xFF);
            msg[i++] = (byte) ((length >>> 16) & 0xFF);
            msg[i++] = (byte) ((length >>> 8) & 0xFF);
            msg[i++] = (byte) (length & 0xFF);
        }

        // Masking key (4 bytes) if mask bit set
        if (maskPayload) {
            byte[] maskingKey = new byte[4];
            // A fresh random key is drawn for each frame.
            ThreadLocalRandom.current().nextBytes(maskingKey);
            msg[i++] = maskingKey[0];
            msg[i++] = maskingKey[1];
            msg[i++] = maskingKey[2];
            msg[i++] = maskingKey[3];
            for (int j = 0; j < length; j++) {
                // Payload byte j is XORed with key byte j % 4, so byte 5 uses key[1].
                msg[i++] = (byte) (data[offset + j] ^ maskingKey[j % 4]);
            }
        } else if (length > 0) {
            // Skipped for length 0, so a null data array is never touched.
            System.arraycopy(data, offset, msg, i, length);
            i += length;
        }

        // The whole frame goes out in one write and flush under the lock, so frames from
        // concurrent senders never interleave.
        synchronized (output) {
            output.write(msg, 0, i);
            output.flush();
        }
    }

    public final void sendCloseFrame(int status, String reason) throws IOException {

        // The CLOSE payload is the status as two big-endian bytes, then the UTF-8 reason; status
        // 1000 gives 0x03 0xE8.
        final byte[] reasonBytes = (reason != null ? reason.getBytes(StandardCharsets.UTF_8) : new byte[0]);
        final byte[] closeFrameData = new byte[2 + reasonBytes.length];

        closeFrameData[0] = (byte) ((status >>> 8) & 0xff);
        closeFrameData[1] = (byte) (status & 0xff);

        if (reasonBytes.length > 0) {
            System.arraycopy(reasonBytes, 0, closeFrameData, 2, reasonBytes.length);
        }
        writeFrame(0x08, closeFrameData, 0, closeFrameData.length);
    }

    public final boolean close() throws IOException {
        // The check and the switch to CLOSING happen under the lock, so only one caller sends the
        // CLOSE frame.
        synchronized (this) {
            if (state == State.CLOSED) {
                return true; // already closed
            }
            if (state != State.CONNECTED) {
                // NONE, HANDSHAKING, HANDSHAKE_FAILED and CLOSING all return false here.
                return false; // cannot close socket now
            }
            state = State.CLOSING;
        }

        // The older framing sends no close frame here and closes the socket at once. Otherwise the
        // socket stays open until readMessage receives the peer's CLOSE.
        if (oldTextProtocol) {
            closeSocket();
        } else {
            sendCloseFrame(CLOSE_NORMAL, null);
        }
        return true;
    }

    public final void closeSocket() {
        // Set first, so writers and readMessage see CLOSED even if closing fails.
        state = State.CLOSED;

        if (socket != null) {
            try {
                // Closing the socket also closes its streams, so they are not closed separately
                // here.
                socket.close();
            } catch (IOException e) {
                /* ignore */
            }
        } else {
            // Each close has its own catch, so a failure on input still lets output be closed.
            try {
                input.close();
            } catch (IOException e) {
                /* ignore */
            }
            try {
                output.close();
            } catch (IOException e) {
                /* ignore */
            }
        }
    }

    public final void closeSocketHard() {
        state = State.CLOSED;
        if (socket != null) {
            try {
                // Both directions are shut down before the buffered streams and the socket are
                // closed. Each step ignores its own failure so the rest still run.
                socket.shutdownInput();
            } catch (IOException e) {
                /* ignore */
            }
            try {
                socket.shutdownOutput();
            } catch (IOException e) {
                /* ignore */
            }
        }
        try {
            input.close();
        } catch (IOException e) {
            /* ignore */
        }
        try {
            // Closing the buffered output flushes it first; a failure there is ignored like the
            // others.
            output.close();
        } catch (IOException e) {
            /* ignore */
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                /* ignore */
            }
        }
    }
}
