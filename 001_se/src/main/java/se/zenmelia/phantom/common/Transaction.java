package se.zenmelia.phantom.common;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

/**
 * A message between client and server: frames back to back, each a 4-byte big-endian length and
 * that many bytes, the first of which is the transaction code. A new transaction is built by the
 * append methods and sent whole; a received one is read frame by frame through readTransaction.
 * Numbers are big-endian; readUnsigned is a LEB128 varint and readSigned a zigzag one. A string is
 * a signed varint n and n bytes of UTF-8; n = -1 refers to cached string (unsigned key), n = -2
 * caches the string that follows under an unsigned key.
 */
public class Transaction {
    private static final int MAXFRAME = 64 * 1024 * 1024;

    private byte[] data;
    // Write end while building, next unread byte while reading
    private int size;
    // End of the readable bytes; -1 while building
    private int limit = -1;
    // Start of the last frame being built
    private int frameStart;
    private Map<Integer, String> cache;
    private boolean sent;

    /**
     * Creates a transaction to build, with room for the frame header.
     */
    public Transaction() {
        data = new byte[64];
        size = 4;
    }

    /**
     * Wraps received frames that were already decrypted and decompressed.
     */
    public Transaction(byte[] payload, Map<Integer, String> cache) {
        this(payload, 0, payload.length, cache);
    }

    /**
     * Reads and decrypts one frame from a raw-mode stream.
     *
     * @throws EOFException at the end of the stream
     */
    public Transaction(InputStream in, Map<Integer, String> cache, DefaultCrypto crypto) throws IOException {
        byte[] header = crypto.decrypt(readFully(in, 4));
        int length = getInt(header, 0);
        if (length < 0 || length > MAXFRAME)
            throw new IOException("Invalid frame length " + length);
        data = Arrays.copyOf(header, 4 + length);
        System.arraycopy(crypto.decrypt(readFully(in, length)), 0, data, 4, length);
        limit = data.length;
        this.cache = cache;
    }

    private Transaction(byte[] data, int from, int to, Map<Integer, String> cache) {
        this.data = data;
        size = from;
        limit = to;
        this.cache = cache;
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        for (int got = 0, r; got < n; got += r) {
            if ((r = in.read(b, got, n - got)) < 0)
                throw new EOFException();
        }
        return b;
    }

    private static int getInt(byte[] b, int at) {
        return (b[at] & 0xFF) << 24 | (b[at + 1] & 0xFF) << 16 | (b[at + 2] & 0xFF) << 8 | b[at + 3] & 0xFF;
    }

    private void finish() {
        if (limit < 0) {
            int n = size - frameStart - 4;
            data[frameStart] = (byte) (n >> 24);
            data[frameStart + 1] = (byte) (n >> 16);
            data[frameStart + 2] = (byte) (n >> 8);
            data[frameStart + 3] = (byte) n;
        }
    }

    private void ensure(int n) {
        if (sent)
            throw new IllegalStateException("Transaction already sent");
        if (size + n > data.length)
            data = Arrays.copyOf(data, Math.max(data.length * 2, size + n));
    }

    private void need(int n) {
        if (n < 0 || size + n > limit)
            throw new IndexOutOfBoundsException("Read past the end of the transaction");
    }

    public void appendByte(int v) {
        ensure(1);
        data[size++] = (byte) v;
    }

    public void appendBoolean(boolean v) {
        appendByte(v ? 1 : 0);
    }

    public void appendShort(int v) {
        ensure(2);
        data[size++] = (byte) (v >> 8);
        data[size++] = (byte) v;
    }

    public void appendUShort(int v) {
        appendShort(v);
    }

    public void appendLong(int v) {
        appendShort(v >> 16);
        appendShort(v);
    }

    public void appendLong64(long v) {
        appendLong((int) (v >> 32));
        appendLong((int) v);
    }

    public void appendUnsigned(int v) {
        while ((v & ~0x7F) != 0) {
            appendByte(v & 0x7F | 0x80);
            v >>>= 7;
        }
        appendByte(v);
    }

    public void appendString(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        appendUnsigned(b.length << 1);
        append(b, b.length);
    }

    public void append(byte[] b, int len) {
        append(b, 0, len);
    }

    public void append(byte[] b, int off, int len) {
        ensure(len);
        System.arraycopy(b, off, data, size, len);
        size += len;
    }

    /**
     * Batches: the frames of other follow as frames of their own.
     */
    public void append(Transaction other) {
        finish();
        other.finish();
        int at = size;
        append(other.data, other.size);
        frameStart = at + other.frameStart;
    }

    /**
     * Appends sub as a nested frame, which readSubTransaction reads back.
     */
    public void appendSubTransaction(Transaction sub) {
        sub.finish();
        append(sub.data, sub.size);
    }

    /**
     * Appends the fields of t, without its frame header.
     */
    public void appendDataFromTransaction(Transaction t) {
        append(t.data, 4, t.size - 4);
    }

    public int readByte() {
        need(1);
        return data[size++] & 0xFF;
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    public int readShort() {
        return (short) readUShort();
    }

    public int readUShort() {
        need(2);
        size += 2;
        return (data[size - 2] & 0xFF) << 8 | data[size - 1] & 0xFF;
    }

    public int readLong() {
        need(4);
        size += 4;
        return getInt(data, size - 4);
    }

    public long readLong64() {
        return (long) readLong() << 32 | readLong() & 0xFFFFFFFFL;
    }

    public char readChar() {
        return (char) readUShort();
    }

    public double readDouble() {
        return Double.longBitsToDouble(readLong64());
    }

    public int readUnsigned() {
        int v = 0;
        for (int shift = 0; ; shift += 7) {
            int b = readByte();
            v |= (b & 0x7F) << shift;
            if (b < 0x80)
                return v;
        }
    }

    public int readSigned() {
        int v = readUnsigned();
        return v >>> 1 ^ -(v & 1);
    }

    public String readString() {
        int n = readSigned();
        if (n == -1) {
            String s = cache.get(readUnsigned());
            if (s == null)
                throw new IllegalStateException("Unknown cached string");
            return s;
        }
        if (n == -2) {
            int key = readUnsigned();
            String s = readString();
            cache.put(key, s);
            return s;
        }
        need(n);
        size += n;
        return new String(data, size - n, n, StandardCharsets.UTF_8);
    }

    public byte[] readBytes(int n) {
        need(n);
        size += n;
        return Arrays.copyOfRange(data, size - n, size);
    }

    public byte[] readData(int n) {
        return readBytes(n);
    }

    public void skipBytes(int n) {
        need(n);
        size += n;
    }

    /**
     * Returns the next frame, or null when none is left. A transaction still being built is
     * turned into one to read from its start.
     */
    public Transaction readTransaction() {
        if (limit < 0) {
            finish();
            limit = size;
            size = 0;
        }
        if (size >= limit)
            return null;
        return readSubTransaction();
    }

    public Transaction readSubTransaction() {
        need(4);
        int end = size + 4 + getInt(data, size);
        if (end < size + 4 || end > limit)
            throw new IndexOutOfBoundsException("Frame past the end of the transaction");
        Transaction t = new Transaction(data, size + 4, end, cache);
        size = end;
        return t;
    }

    /**
     * The bytes left to read in this frame.
     */
    public int getRemainingReadSize() {
        return limit < 0 ? 0 : limit - size;
    }

    /**
     * While building, the bytes written including the frame header; while reading, the index in
     * getData0 of the next unread byte.
     */
    public int getSize() {
        return size;
    }

    /**
     * A copy of the frames built.
     */
    public byte[] getData() {
        finish();
        return Arrays.copyOf(data, size);
    }

    /**
     * The buffer itself, which may be longer than the data.
     */
    public byte[] getData0() {
        return data;
    }

    public boolean hasAppendedData() {
        return size > 4;
    }

    public void makeUnsent() {
        sent = false;
    }

    /**
     * Writes the frames encrypted; the transaction itself stays as it was.
     */
    public void send(OutputStream out, DefaultCrypto crypto) throws IOException {
        byte[] b = getData();
        out.write(crypto.encrypt(b, 0, b.length));
        out.flush();
        sent = true;
    }
}
