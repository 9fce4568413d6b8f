package se.zenmelia.phantom.common;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Frames payloads as HTTP/1.0 POST requests and replies, and reads bodies back by Content-Length.
 */
public class HttpTunnel
{
	private static final byte[] PLAIN_POST_HEADER =
			Utilities.getBytes("POST /NPTUNNEL HTTP/1.0\r\n" +
					"Connection: Keep-Alive\r\n" +
					"Expires: Thu, 01 Jan 1970 00:00:00 GMT\r\n" +
					"Cache-Control: private, no-store, no-transform\r\n" +
					"Pragma: no-cache\r\n" +
					"Content-Length:");

	private static final byte[] COMPRESSED_POST_HEADER =
			Utilities.getBytes("POST /NPTUNNEL HTTP/1.0\r\n" +
					"x-compress: 1\r\n" +
					"Connection: Keep-Alive\r\n" +
					"Expires: Thu, 01 Jan 1970 00:00:00 GMT\r\n" +
					"Cache-Control: private, no-store, no-transform\r\n" +
					"Pragma: no-cache\r\n" +
					"Content-Length:");

	private static final byte[] PLAIN_REPLY_HEADER =
			Utilities.getBytes("HTTP/1.0 200 OK\r\n" +
					"Expires: Thu, 01 Jan 1970 00:00:00 GMT\r\n" +
					"Cache-Control: private, no-store, no-transform\r\n" +
					"Pragma: no-cache\r\n" +
					"Content-Length:");

	private static final byte[] COMPRESSED_REPLY_HEADER =
			Utilities.getBytes("HTTP/1.0 200 OK\r\n" +
					"x-compress: 1\r\n" +
					"Expires: Thu, 01 Jan 1970 00:00:00 GMT\r\n" +
					"Cache-Control: private, no-store, no-transform\r\n" +
					"Pragma: no-cache\r\n" +
					"Content-Length:");

	private static final byte[] HEADER_END = Utilities.getBytes("\r\n\r\n");
	private static final int HEADER_END_LENGTH = HEADER_END.length;

	public static byte[] convertToHttpProxyConnect(String destination,
			int port, String proxyauthorization)
	{
		// Wrap IPv6 addresses in brackets
		if (destination.indexOf(':') >= 0)
			destination = '[' + destination + ']';
		// The request ends with an empty line, as CONNECT requires.
		String request = "CONNECT " + destination + ":" + port + " HTTP/1.0\r\n";
		if (proxyauthorization != null)
			request = request + "Proxy-Authorization: "
					+ proxyauthorization + "\r\n";
		return Utilities.getBytes(request + "\r\n");
	}

	public static byte[] convertToHttpRequest(byte[] payload)
	{
		return convertToHttpRequest(payload, false);
	}

	public static byte[] convertToHttpRequest(byte[] payload,
			boolean compressed)
	{
		return convertToHttpRequest(payload, null, -1, compressed);
	}

	public static byte[] convertToHttpRequest(byte[] payload, String name,
			int port, boolean compressed)
	{
		byte[] template = compressed ? COMPRESSED_POST_HEADER
				: PLAIN_POST_HEADER;

		if (name != null)
		{
			// Wrap IPv6 addresses in brackets
			if (name.indexOf(':') >= 0)
				name = '[' + name + ']';
			// Absolute-URI form is for a request sent through an HTTP proxy; the path stays
			// /NPTUNNEL.
			template = Utilities.getBytes("POST http://" + name + ":" + port +
					"/NPTUNNEL HTTP/1.0\r\n" +
					(compressed ? "x-compress: 1\r\n" : "") +
					"Connection: Keep-Alive\r\n" +
					"Expires: Thu, 01 Jan 1970 00:00:00 GMT\r\n" +
					"Cache-Control: private, no-store, no-transform\r\n" +
					"Pragma: no-cache\r\n" +
					"Content-Length:");
		}

		return frame(payload, template);
	}

	/**
	 * Layout: template, decimal length, blank line, payload. E.g. a 5-byte payload gets
	 * "Content-Length:5\r\n\r\n" followed by the 5 bytes. There is no space after the colon.
	 */
	private static byte[] frame(byte[] payload, byte[] template)
	{
		byte[] contentLength = Utilities.getBytes(Integer.toString(payload.length));

		byte[] httpRequest = new byte[template.length + contentLength.length +
										HEADER_END_LENGTH +
										payload.length];

		int i;
		System.arraycopy(template, 0, httpRequest, 0, i = template.length);
		System.arraycopy(contentLength, 0, httpRequest, i, contentLength.length);
		System.arraycopy(HEADER_END, 0, httpRequest, i += contentLength.length,
				HEADER_END_LENGTH);
		System.arraycopy(payload, 0, httpRequest, i += HEADER_END_LENGTH,
				payload.length);

		return httpRequest;
	}

	public static byte[] convertToHttpReply(byte[] payload)
	{
		return convertToHttpReply(payload, false);
	}

	/**
	 * Same layout as frame, under a reply status line.
	 */
	public static byte[] convertToHttpReply(byte[] payload, boolean compressed)
	{
		byte[] contentLength = Utilities.getBytes(Integer.toString(payload.length));
		byte[] template = compressed ? COMPRESSED_REPLY_HEADER
				: PLAIN_REPLY_HEADER;

		byte[] httpReply = new byte[template.length + contentLength.length +
									HEADER_END_LENGTH +
				payload.length];

		int i;
		System.arraycopy(template, 0, httpReply, 0, i = template.length);
		System.arraycopy(contentLength, 0, httpReply, i, contentLength.length);
		System.arraycopy(HEADER_END, 0, httpReply, i += contentLength.length,
				HEADER_END_LENGTH);
		System.arraycopy(payload, 0, httpReply, i += HEADER_END_LENGTH,
				payload.length);

		return httpReply;
	}

	/**
	 * Returns null when the status code after the first space is 200. Otherwise it returns the
	 * header lines up to the empty line. After a 200 status, later lines are read but dropped.
	 */
	public static ArrayList<String> getProxyReply(DataInputStream input)
			throws IOException
	{
		ArrayList<String> lines = new ArrayList<String>();
		String line = readLine(input);
		boolean ok = false;
		while (line != null && line.length() > 0)
		{
			// With no space, indexOf gives -1, so the check starts at offset 0.
			if (line.startsWith("200 ", line.indexOf(' ') + 1))
				ok = true;
			if (!ok)
				lines.add(line);
			line = readLine(input);
		}

		return ok ? null : lines;
	}

	public static byte[] convertFromHttp(DataInputStream input)
			throws IOException
	{
		// Any non-null entry marks a compressed body.
		Object[] compressed = new Object[1];
		byte[] data = convertFromHttp(input, compressed);
		if (compressed[0] != null)
			throw new IOException("Cannot handle compressed data");
		return data;
	}

	public static byte[] convertFromHttp(DataInputStream input,
			Object[] compressed) throws IOException
	{
		int length = -1;

		String line = readLine(input);
		while (line != null && line.length() > 0)
		{
			// Header lines are matched case-insensitively after trimming.
			line = line.trim().toLowerCase();
			if (line.equals("x-compress: 1"))
			{
				compressed[0] = compressed;
			}
			else if (line.startsWith("content-length"))
			{
				try
				{
					int p = line.indexOf(':');
					// Takes the value after the first colon; a missing colon or a non-number
					// raises IOException.
					length = Integer.parseInt(line.substring(p + 1).trim());
				}
				catch (Exception e)
				{
					throw new IOException("Invalid size=" + line);
				}
			}
			line = readLine(input);
		}

		// A missing Content-Length leaves -1 and is rejected; the upper bound caps allocation.
		if (length < 0 || length > 16000000)
			throw new IOException("Invalid size=" + length);

		try
		{
			byte[] data = new byte[length];
			input.readFully(data);
			return data;
		}
		catch (OutOfMemoryError e)
		{
			// Keeps an unallocatable size an IOException like other bad sizes.
			throw new IOException("Invalid size=" + length);
		}
	}

	/**
	 * A line ends only at CR LF or LF LF; both bytes are consumed and left out. A lone LF followed
	 * by another byte stays in the line. End of stream throws EOFException, so this never returns
	 * null.
	 */
	private static String readLine(DataInputStream input) throws IOException
	{
		StringBuilder line = new StringBuilder();
		byte c = input.readByte();
		byte c2 = input.readByte();
		for (; c != '\r' && c != '\n' || c2 != '\n'; c = c2, c2 = input.readByte())
			line.append((char) c);
		return line.toString();
	}
}
