package se.zenmelia.phantom.common;

import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Stream cipher whose key and previous-byte state carry across calls. Each instance must see one
 * direction's bytes in order, and the peer must decrypt them in that same order. Chunk boundaries
 * do not matter.
 */
public class DefaultCrypto
{
	/**
	 * 9 is the highest Deflater level.
	 */
	private static int COMPRESSION_LEVEL = 9;

	private int encryptPrev;
	private int decryptPrev;
	private int encryptKey = 369997;
	private int decryptKey = 369997;

	public DefaultCrypto()
	{
	}

	public byte[] encrypt(byte[] text)
	{
		return encrypt(text, 0, text.length);
	}

	/**
	 * Works in place on text[offset, end); end is an exclusive index, not a length.
	 */
	public byte[] encrypt(byte[] text, int offset, int end)
	{
		int prev = encryptPrev;

		for (int ctr = offset; ctr < end; ctr++)
		{
			int r = text[ctr] & 0xFF;
			// Mask off the 8 bits of encryption key
			text[ctr] = (byte) (r ^ prev ^ encryptKey);
			// Chaining on the plaintext byte lets decrypt recover it from its own running
			// plaintext.
			prev = r;
			encryptKey = ((encryptKey >> 1) | (encryptKey << 18)) & 0xFFFFF;
		}

		encryptPrev = prev;
		return text;
	}

	public byte[] decrypt(byte[] text)
	{
		int prev = decryptPrev;
		for (int ctr = 0, n = text.length; ctr < n; ctr++)
		{
			// After both XORs prev holds the plaintext byte, matching what encrypt chained on.
			prev ^= text[ctr] & 0xFF;
			prev ^= decryptKey;
			text[ctr] = (byte) prev;
			decryptKey = ((decryptKey >> 1) | (decryptKey << 18)) & 0xFFFFF;
		}
		decryptPrev = prev;

		return text;
	}

	public static byte[] compress(byte[] source)
	{
		return compress(source, 0, source.length);
	}

	public static byte[] compress(byte[] source, int offset, int length)
	{
		// A null return means the caller must send the data uncompressed.
		if (length < 100)
			return null;

		Deflater compresser = new Deflater(COMPRESSION_LEVEL);
		compresser.setInput(source, offset, length);
		compresser.finish();

		byte[] buf = new byte[length];
		int used = compresser.deflate(buf);

		// Also null unless at least 5% is saved; e.g. 1000 bytes must deflate to 949 or fewer.
		// Output larger than the length-sized buffer fills it and is rejected here. Long math
		// avoids overflow.
		if (used == 0 || used * 100L >= length * 95L)
			return null;

		// Layout: 4-byte big-endian original length, then the deflate data.
		byte[] out = new byte[used + 4];
		System.arraycopy(buf, 0, out, 4, used);
		out[0] = (byte) (length >> 24);
		out[1] = (byte) (length >> 16);
		out[2] = (byte) (length >> 8);
		out[3] = (byte) length;

		return out;
	}

	public static byte[] decompress(byte[] compressed) throws IOException
	{
		if (compressed.length < 4)
			throw new IOException("Invalid size=" + compressed.length);

		int length = ((compressed[0] & 0xFF) << 24) |
				((compressed[1] & 0xFF) << 16) |
				((compressed[2] & 0xFF) << 8) |
				(compressed[3] & 0xFF);

		// Deflate cannot expand data by more than 1032:1
		if (length < 0 || length > (compressed.length - 4) * 1032L)
			throw new IOException("Invalid size=" + length);

		byte[] out = new byte[length];
		Inflater decompresser = new Inflater();
		decompresser.setInput(compressed, 4, compressed.length - 4);

		try
		{
			// A single inflate call must yield exactly the announced length.
			int read = decompresser.inflate(out);
			decompresser.end();

			if (read != length)
			{
				Exception e = new IOException("Decompressed " + read
						+ ", should be " + length);
				e.printStackTrace(System.err);
				throw (IOException) e;
			}

			return out;
		}
		catch (DataFormatException e)
		{
			throw (IOException) new IOException(e.toString(), e);
		}
	}
}
