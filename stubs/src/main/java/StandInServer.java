/*
 * STAND-IN, not the real application server: a plain program that plays a script to one client at
 * a time, so that the client's own code can be run. It knows nothing of applications; it prints
 * what the client sends and sends what the script says.
 *
 *   java -cp <classes> StandInServer PORT SCRIPT [TLS] [WS]
 *
 * TLS: the server speaks TLS, with the key store that javax.net.ssl.keyStore and
 * javax.net.ssl.keyStorePassword name. WS: the client connects with WebSocket (the client's WS
 * parameter); the server answers the upgrade and speaks through the project's WebSocket class.
 *
 * Script, one command a line, '#' starts a comment:
 *   send CODE FIELD...   one frame; consecutive sends go out as one batch
 *   wait CODE            block until the client sends a frame with that code
 *   sleep MS
 *   drop                 close the connection and accept the next one
 *   end                  close and exit
 * A line that ends with a backslash goes on on the next line.
 * Fields: u8:N bool:N i16:N u16:N i32:N i64:N uv:N sv:N char:C dbl:N str:"text" hex:BYTES
 *         sub{ FIELD... }
 */

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLServerSocketFactory;

import com.zendatec.common.websocket.WebSocket;
import com.zendatec.common.websocket.WebSocketClient;

import se.zenmelia.phantom.common.DefaultCrypto;
import se.zenmelia.phantom.common.Transaction;

public class StandInServer {
    private final ServerSocket server;
    private Socket socket;
    private OutputStream out;
    private DefaultCrypto crypto;
    private final boolean webSocketMode;
    private WebSocket webSocket;
    // Codes the client sent; -1 once the connection closed
    private LinkedBlockingQueue<Integer> received;

    StandInServer(int port, boolean tls, boolean webSocketMode) throws IOException {
        this.webSocketMode = webSocketMode;
        server = tls ? SSLServerSocketFactory.getDefault().createServerSocket(port, 5, InetAddress.getLoopbackAddress())
                : new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws Exception {
        List<String> options = Arrays.asList(args).subList(2, args.length);
        StandInServer s = new StandInServer(Integer.parseInt(args[0]), options.contains("TLS"), options.contains("WS"));
        System.out.println("listening on " + s.server.getLocalPort());
        s.play(Files.readAllLines(Paths.get(args[1])));
        System.exit(0);
    }

    private void accept() throws IOException {
        socket = server.accept();
        InputStream in = socket.getInputStream();
        out = socket.getOutputStream();
        if (webSocketMode) {
            upgrade(in);
        } else {
            if (in.read() != 1)
                throw new IOException("Bad handshake");
            out.write(1);
            out.flush();
        }
        crypto = new DefaultCrypto();
        received = new LinkedBlockingQueue<>();
        System.out.println("connected");
        LinkedBlockingQueue<Integer> codes = received;
        DefaultCrypto c = crypto;
        WebSocket ws = webSocket;
        HashMap<Integer, String> cache = new HashMap<>();
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    Transaction message;
                    if (ws == null) {
                        message = new Transaction(in, cache, c);
                    } else if (ws.readMessage() == 0) {
                        // The client sends base64 text, neither encrypted nor compressed
                        message = new Transaction(Base64.getDecoder().decode(ws.getTextMessage()), cache);
                    } else {
                        throw new IOException("Not a text message");
                    }
                    for (Transaction frame; (frame = message.readTransaction()) != null; ) {
                        int code = frame.readByte();
                        StringBuilder sb = new StringBuilder("< ").append(code);
                        for (byte b : frame.readBytes(frame.getRemainingReadSize()))
                            sb.append(String.format(" %02x", b & 0xFF));
                        System.out.println(sb);
                        codes.add(code);
                    }
                }
            } catch (IOException e) {
                System.out.println("closed");
                codes.add(-1);
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Answers the client's WebSocket upgrade request, offering the sub-protocol it asks for.
     */
    private void upgrade(InputStream in) throws IOException {
        String key = null, protocol = null;
        StringBuilder line = new StringBuilder();
        for (int b; (b = in.read()) >= 0; ) {
            if (b != '\n') {
                if (b != '\r')
                    line.append((char) b);
                continue;
            }
            if (line.length() == 0)
                break;
            String header = line.toString();
            line.setLength(0);
            int colon = header.indexOf(':');
            if (colon < 0)
                continue;
            String name = header.substring(0, colon).trim();
            if (name.equalsIgnoreCase("Sec-WebSocket-Key"))
                key = header.substring(colon + 1).trim();
            else if (name.equalsIgnoreCase("Sec-WebSocket-Protocol"))
                protocol = header.substring(colon + 1).trim();
        }
        if (key == null)
            throw new IOException("Not a WebSocket upgrade");
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + WebSocketClient.acceptValue(key) + "\r\n"
                + (protocol == null ? "" : "Sec-WebSocket-Protocol: " + protocol + "\r\n") + "\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        webSocket = new WebSocket(socket, in, out, false) {
            {
                state = State.CONNECTED;
            }

            @Override
            protected boolean isServerSide() {
                return true;
            }
        };
    }

    /**
     * Raw mode writes the encrypted frames; WebSocket mode a binary message of a compression flag
     * and the encrypted, possibly compressed frames.
     */
    private void send(Transaction batch) throws IOException {
        if (webSocket == null) {
            batch.send(out, crypto);
            return;
        }
        byte[] data = batch.getData();
        byte[] compressed = DefaultCrypto.compress(data, 0, data.length);
        if (compressed != null)
            data = compressed;
        byte[] message = new byte[data.length + 1];
        message[0] = (byte) (compressed != null ? 1 : 0);
        System.arraycopy(crypto.encrypt(data, 0, data.length), 0, message, 1, data.length);
        webSocket.sendBinaryData(message);
    }

    void play(List<String> script) throws Exception {
        accept();
        Transaction batch = null;
        String line = "";
        for (String part : script) {
            line += part;
            if (line.endsWith("\\")) {
                line = line.substring(0, line.length() - 1);
                continue;
            }
            List<String> words = split(line);
            line = "";
            if (words.isEmpty())
                continue;
            String cmd = words.get(0);
            if (!cmd.equals("send") && batch != null) {
                send(batch);
                batch = null;
            }
            switch (cmd) {
            case "send":
                Transaction t = new Transaction();
                t.appendByte(Integer.parseInt(words.get(1)));
                fields(t, words, 2, words.size());
                if (batch == null)
                    batch = t;
                else
                    batch.append(t);
                break;
            case "wait":
                int code = Integer.parseInt(words.get(1));
                for (int got; (got = received.take()) != code; ) {
                    if (got < 0)
                        throw new IOException("Connection closed while waiting for " + code);
                }
                break;
            case "sleep":
                Thread.sleep(Long.parseLong(words.get(1)));
                break;
            case "drop":
                socket.close();
                System.out.println("dropped");
                accept();
                break;
            case "end":
                socket.close();
                return;
            default:
                throw new IllegalArgumentException("Unknown command: " + cmd);
            }
        }
        if (batch != null)
            send(batch);
        socket.close();
    }

    private static void fields(Transaction t, List<String> words, int from, int to) {
        for (int i = from; i < to; i++) {
            String w = words.get(i);
            if (w.equals("sub{")) {
                int depth = 1, j = i;
                while (depth > 0)
                    depth += words.get(++j).equals("sub{") ? 1 : words.get(j).equals("}") ? -1 : 0;
                Transaction sub = new Transaction();
                fields(sub, words, i + 1, j);
                t.appendSubTransaction(sub);
                i = j;
                continue;
            }
            int colon = w.indexOf(':');
            String kind = w.substring(0, colon), v = w.substring(colon + 1);
            switch (kind) {
            case "u8": t.appendByte(Integer.decode(v)); break;
            case "bool": t.appendBoolean(Integer.decode(v) != 0); break;
            case "i16": t.appendShort(Integer.decode(v)); break;
            case "u16": t.appendUShort(Integer.decode(v)); break;
            case "i32": t.appendLong(Long.decode(v).intValue()); break;
            case "i64": t.appendLong64(Long.decode(v)); break;
            case "uv": t.appendUnsigned(Integer.decode(v)); break;
            case "sv": int n = Integer.decode(v); t.appendUnsigned(n << 1 ^ n >> 31); break;
            case "char": t.appendUShort(v.charAt(0)); break;
            case "dbl": t.appendLong64(Double.doubleToLongBits(Double.parseDouble(v))); break;
            case "str": t.appendString(v.substring(1, v.length() - 1)); break;
            case "hex":
                for (int k = 0; k < v.length(); k += 2)
                    t.appendByte(Integer.parseInt(v.substring(k, k + 2), 16));
                break;
            default: throw new IllegalArgumentException("Unknown field: " + w);
            }
        }
    }

    /**
     * Splits a line into words; a quoted part, with \" and \\ inside, stays in its word.
     */
    private static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder w = null;
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (!quoted && ch == '#')
                break;
            if (!quoted && Character.isWhitespace(ch)) {
                if (w != null)
                    words.add(w.toString());
                w = null;
                continue;
            }
            if (w == null)
                w = new StringBuilder();
            if (quoted && ch == '\\')
                ch = line.charAt(++i);
            else if (ch == '"')
                quoted = !quoted;
            w.append(ch);
        }
        if (w != null)
            words.add(w.toString());
        return words;
    }
}
