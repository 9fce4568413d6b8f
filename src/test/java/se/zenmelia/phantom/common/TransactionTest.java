package se.zenmelia.phantom.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

import org.junit.Test;

public class TransactionTest {
    private static Transaction received(Transaction t) {
        return new Transaction(t.getData(), new HashMap<>()).readTransaction();
    }

    @Test
    public void everyFieldKindReadsBackAsWritten() {
        Transaction t = new Transaction();
        assertEquals(4, t.getSize());
        assertFalse(t.hasAppendedData());
        t.appendByte(0x1FE);
        t.appendShort(-1);
        assertEquals(7, t.getSize());
        t.appendBoolean(true);
        t.appendUShort(0xFFFF);
        t.appendLong(-123456789);
        t.appendLong64(-5L << 40);
        t.appendUnsigned(300);
        t.appendUnsigned(-1);
        t.appendString("Grüße, \u20ac");
        t.appendString("");
        t.append(new byte[] {7, 8, 9}, 1, 2);
        t.append(new byte[] {5, 6}, 1);
        // Fields the client only reads: char, double, signed varint
        t.appendUShort('\u00e5');
        t.appendLong64(Double.doubleToLongBits(-2.5));
        t.appendUnsigned(5);
        assertTrue(t.hasAppendedData());

        Transaction r = received(t);
        assertEquals(4, r.getSize());
        assertEquals(0xFE, r.readByte());
        assertEquals(-1, r.readShort());
        assertTrue(r.readBoolean());
        assertEquals(0xFFFF, r.readUShort());
        assertEquals(-123456789, r.readLong());
        assertEquals(-5L << 40, r.readLong64());
        assertEquals(300, r.readUnsigned());
        assertEquals(-1, r.readUnsigned());
        assertEquals("Grüße, \u20ac", r.readString());
        assertEquals("", r.readString());
        assertArrayEquals(new byte[] {8, 9}, r.readBytes(2));
        assertEquals(5, r.getData0()[r.getSize()]);
        r.skipBytes(1);
        assertEquals('\u00e5', r.readChar());
        assertEquals(-2.5, r.readDouble(), 0);
        assertEquals(1, r.getRemainingReadSize());
        assertEquals(-3, r.readSigned());
        assertEquals(0, r.getRemainingReadSize());
        try {
            r.readByte();
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void batchesAndSubTransactionsKeepTheirFrames() {
        Transaction first = new Transaction();
        first.appendByte(10);
        Transaction sub = new Transaction();
        sub.appendByte(0);
        sub.appendByte(2);
        first.appendSubTransaction(sub);
        first.appendByte(99);
        Transaction second = new Transaction();
        second.appendByte(11);
        Transaction inline = new Transaction();
        inline.appendShort(-1);
        second.appendDataFromTransaction(inline);
        first.append(second);
        Transaction third = new Transaction();
        third.appendByte(12);
        first.append(third);
        // The last frame appended to can still grow
        first.appendByte(13);
        byte[] data = first.getData();
        assertEquals(data.length, first.getSize());
        assertTrue(data != first.getData0());

        Transaction message = new Transaction(data, new HashMap<>());
        Transaction f = message.readTransaction();
        assertEquals(10, f.readByte());
        Transaction s = f.readSubTransaction();
        assertEquals(2, s.getRemainingReadSize());
        assertEquals(0, s.readByte());
        assertEquals(99, f.readByte());
        assertEquals(0, f.getRemainingReadSize());
        f = message.readTransaction();
        assertEquals(11, f.readByte());
        assertEquals(-1, f.readShort());
        assertEquals(0, f.getRemainingReadSize());
        f = message.readTransaction();
        assertEquals(12, f.readByte());
        assertEquals(13, f.readByte());
        assertNull(message.readTransaction());

        // Direct mode reads a transaction still being built
        Transaction direct = new Transaction();
        direct.appendByte(4);
        assertEquals(4, direct.readTransaction().readByte());
        assertNull(direct.readTransaction());
    }

    @Test
    public void cachedStringsAreDefinedThenReferred() {
        Transaction t = new Transaction();
        t.appendUnsigned(3); // -2: define key 7
        t.appendUnsigned(7);
        t.appendString("Customer");
        t.appendUnsigned(1); // -1: refer to key 7
        t.appendUnsigned(7);
        HashMap<Integer, String> cache = new HashMap<>();
        Transaction r = new Transaction(t.getData(), cache).readTransaction();
        assertEquals("Customer", r.readString());
        assertEquals("Customer", r.readString());
        assertEquals("Customer", cache.get(7));
        // A later message of the same connection still finds it
        Transaction later = new Transaction();
        later.appendUnsigned(1);
        later.appendUnsigned(7);
        assertEquals("Customer", new Transaction(later.getData(), cache).readTransaction().readString());
    }

    @Test
    public void rawModeSendsEncryptedFramesOverSocket() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
             Socket peer = server.accept()) {
            DefaultCrypto clientCrypto = new DefaultCrypto();
            Transaction batch = new Transaction();
            batch.appendByte(1);
            batch.appendString("Hello Phantom");
            Transaction second = new Transaction();
            second.appendByte(8);
            batch.append(second);
            batch.send(client.getOutputStream(), clientCrypto);
            // A sent transaction is appended to again only after makeUnsent
            try {
                batch.appendByte(0);
                fail();
            } catch (IllegalStateException expected) {
            }
            batch.makeUnsent();
            Transaction third = new Transaction();
            third.appendByte(6);
            batch.append(third);
            batch.send(client.getOutputStream(), clientCrypto);
            client.shutdownOutput();

            InputStream in = peer.getInputStream();
            DefaultCrypto peerCrypto = new DefaultCrypto();
            HashMap<Integer, String> cache = new HashMap<>();
            int[] codes = {1, 8, 1, 8, 6};
            for (int code : codes) {
                Transaction f = new Transaction(in, cache, peerCrypto).readTransaction();
                assertEquals(code, f.readByte());
                if (code == 1)
                    assertEquals("Hello Phantom", f.readString());
                assertEquals(0, f.getRemainingReadSize());
            }
            try {
                new Transaction(in, cache, peerCrypto);
                fail();
            } catch (EOFException expected) {
            }
        }
        // The stream is encrypted: the same bytes as DefaultCrypto gives
        Transaction t = new Transaction();
        t.appendByte(1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        t.send(out, new DefaultCrypto());
        assertArrayEquals(new DefaultCrypto().encrypt(new byte[] {0, 0, 0, 1, 1}), out.toByteArray());
    }
}
