package se.zenmelia.phantom.common;

import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Implements a simple XOR stream obfuscation with a rotating key, and compression
 * using the standard <code>Deflater</code> class.
 */
public class DefaultCrypto {
    private static int compressionLevel = Deflater.BEST_COMPRESSION;

    // Encryption and decryption current keys
    private int encryptState, decryptState, encryptKey = 369997, decryptKey = 369997;

    /**
     * Encrypts the full contents of the buffer.
     *
     * @param data The data to encrypt
     * @return The same buffer, encrypted in place
     */
    public byte[] encrypt(byte[] data) {
        return encrypt(data, 0, data.length);
    }

    /**
     * Encrypts the specified area of the buffer.
     *
     * @param data The data to encrypt
     * @param offset Area start
     * @param size Area end index (exclusive, must not exceed the input data contents)
     * @return The same buffer, encrypted in place
     */
    public byte[] encrypt(byte[] data, int offset, int size) {
        // Encrypt and decrypt keep separate state and keys, so one instance can serve both
        // directions. The peer must process the same bytes in the same order to stay in step.
        int state = encryptState;
        // size is the exclusive end index, not a length: offset 10 and size 20 process bytes 10 to
        // 19.
        for (int i = offset; i < size; ++i) {
            int a = data[i] & 0xFF;
            data[i] = (byte) (a ^ state ^ encryptKey);
            // Each output byte mixes in the previous plaintext byte and the low 8 bits of the key.
            // The key is kept to 20 bits and changes after every byte.
            state = a;

            // Next key
            encryptKey = (encryptKey >> 1 | encryptKey << 18) & 0xfffff;
        }

        // Return the same object that has been encrypted
        encryptState = state;
        return data;
    }

    /**
     * Decrypts the the contents of the buffer.
     *
     * @param data The data to decrypt
     * @return The same buffer, decrypted in place
     */
    public byte[] decrypt(byte[] data) {
        int state = decryptState, size = data.length;
        for (int i = 0; i < size; ++i) {
            int a = data[i] & 0xFF;
            // The recovered plaintext becomes the state, matching encrypt, which also chains on
            // plaintext.
            state = a ^ state ^ decryptKey;
            data[i] = (byte) state;

            // Next key
            decryptKey = (decryptKey >> 1 | decryptKey << 18) & 0xfffff;
        }

        // Return the same object that has been decrypted
        decryptState = state;
        return data;
    }

    /**
     * Compresses the full contents of the buffer.
     *
     * @param data The data to compress
     * @return A new compressed data buffer on success, or
     *   <code>null</code> if compression failed or for any reason is not favorable to transfer
     */
    public static byte[] compress(byte[] data) {
        return compress(data, 0, data.length);
    }

    /**
     * Compresses the specified area of the buffer.
     *
     * @param data The data to compress
     * @param offset Area offset
     * @param size Area size
     * @return A new compressed data buffer on success, or
     *   <code>null</code> if compression failed or for any reason is not favorable to transfer
     */
    public static byte[] compress(byte[] data, int offset, int size) {
        // Require at least this size
        if (size < 100) {
            // Inputs under 100 bytes are not compressed.
            return null;
        }

        Deflater cmprssr = new Deflater(compressionLevel);
        cmprssr.setInput(data, offset, size);
        cmprssr.finish();
        byte[] compressed = new byte[size];

        // Deflate into the pre-allocated buffer. If it succeeds and achieves better than
        // 5% compression then return the compressed contents.
        int len = cmprssr.deflate(compressed);
        cmprssr.end();
        // The output buffer holds only size bytes, so output that does not fit fails this test.
        // Long arithmetic avoids int overflow; size 1000 needs len under 950.
        if (len != 0 && len * 100L < size * 95L) {
            byte[] result = new byte[len + 4];
            System.arraycopy(compressed, 0, result, 4, len);
            // 4-byte big-endian header with the original size: 1000 becomes 00 00 03 E8.
            result[0] = (byte) (size >> 24);
            result[1] = (byte) (size >> 16);
            result[2] = (byte) (size >> 8);
            result[3] = (byte) (size);
            return result;
        }

        // Nothing compressed
        return null;
    }

    /**
     * Decompresses the data buffer contents.
     *
     * @param data The data to decompress, where the first 4 bytes contains original uncompressed size, MSB-first
     * @return The decompressed data; a new byte array containing the decompressed
     *   data
     * @throws java.io.IOException If failure inflating data
     */
    public static byte[] decompress(byte[] data) throws IOException {
        if (data.length < 4) {
            throw new IOException("Compressed data too short: " + data.length);
        }
        // A set top bit makes the size negative, which is rejected below. 10 compressed bytes
        // allow at most 10320.
        int uncomprSz = ((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16) | ((data[2] & 0xff) << 8) | (data[3] & 0xff);

        // Deflate output cannot expand to more than 1032 times the compressed size
        if (uncomprSz < 0 || uncomprSz > (data.length - 4) * 1032L) {
            throw new IOException("Invalid decompressed size " + uncomprSz + " for " + (data.length - 4) +
                    " compressed bytes");
        }
        byte[] uncomprData = new byte[uncomprSz];

        Inflater inflater = new Inflater();
        inflater.setInput(data, 4, data.length - 4);
        try {
            int inflated = inflater.inflate(uncomprData);
            inflater.end();
            if (inflated != uncomprSz) {
                IOException ioe = new IOException("Decompressed " + inflated + ", should be " + uncomprSz);
                ioe.printStackTrace(System.err);
                throw ioe;
            }
        } catch (DataFormatException e) {
            throw new IOException(e.toString(), e);
        }
        return uncomprData;
    }
}
