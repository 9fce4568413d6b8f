/*
 * Reads one WebSocket frame from the stream in the constructor, appending its payload to the
 * caller's buffer and keeping the fin flag, opcode and, for close frames, the status and reason.
 * Besides the standard binary header, it accepts the old framing: text between 0x00 and 0xFF, and
 * a 0xFF 0x00 close signal. End of stream at any point raises EOFException, and malformed headers
 * raise IOException.
 */
package com.zendatec.common.websocket;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

class WebSocketFrame {
	final boolean fin;
	final int opCode;
	final int rsv;
	final boolean oldTextProtocol;
	// Status and reason of a close frame; 0 and null when it carries none
	int closeStatus;
	String closeReason;

	WebSocketFrame(BufferedInputStream istr, ByteArrayOutputStream msgBuffer, boolean isServerSide) throws IOException {
		if (WebSocket.isVerbose()) {
			System.out.println("WS: Read WebSocketFrame - start");
		}
		int b = istr.read();
		if (b < 0) {
			throw new EOFException("Reading WS Frame byte 1");
		}
		// A leading 0x00 marks the old framing: every byte up to the 0xFF terminator is one whole
		// text message, and the terminator itself is not stored.
		if (b == 0x00) {
			// old, unframed text message
			opCode = 0x1;
			oldTextProtocol = true;
			// fill all data up to FF
			for (;;) {
				b = istr.read();
				if (b < 0) {
					throw new EOFException("Reading UTF-8 message");
				}
				if (b == 0xff) {
					break;
				}
				msgBuffer.write(b);
			}
			fin = true;
			rsv = 0;
			if (WebSocket.isVerbose()) {
				int payloadLength = msgBuffer.size();
				System.out.println("WS: Read WebSocketFrame - end: payload length = " + payloadLength);
			}
			return;
		}
		// check close frame for old sockets
		if (b == 0xff) {
			// The old close signal is exactly 0xFF followed by 0x00; it sets no status or reason.
			opCode = 0x8; // close request
			oldTextProtocol = true;
			b = istr.read();
			if (b < 0) {
				throw new EOFException("Reading UTF-8 message");
			}
			// that's it, this is the old style close signal
			if (b != 0x00) {
				throw new IOException("Expected old 0xFF 0x00 closing frame");
			}
			fin = true;
			rsv = 0;
			if (WebSocket.isVerbose()) {
				System.out.println("WS: Read WebSocketFrame - close requested");
			}
			return;
		}
		// byte 1: bit 7 = fin flag, bits 4-6 = RSV1-3, bits 0-3 = opCode
		// byte 2: bit 7 = mask flag, bits 0-6 = payload length
		oldTextProtocol = false;
		int b2 = istr.read();
		if (b2 < 0) {
			throw new EOFException("Reading WS Frame byte 1-2");
		}
		// For example, a first byte of 0x81 gives fin true and opCode 0x1 (text), and 0x88 gives a
		// final close frame.
		fin = (b & 0x80) != 0;
		opCode = b & 0xf;
		rsv = (b >>> 4) & 0x7;
		// A frame with any extension bit set is rejected.
		if (rsv != 0) {
			throw new IOException("WS Frame has RSV 1-3 bits != 0");
		}
		boolean masked = (b2 & 0x80) != 0;
		int payloadLength = b2 & 0x7f;
		if (payloadLength == 126) {
			b = istr.read();
			b2 = istr.read();
			if (b2 < 0) {
				throw new EOFException("Reading WS Frame byte 3-4");
			}
			// A length of 126 means the real length follows as a 16-bit big-endian value; for
			// example, bytes 0x01 0x00 give 256.
			payloadLength = (b << 8) | b2;
		} else if (payloadLength == 127) {
			// The upper 4 bytes of the 64-bit length are skipped
			istr.skipNBytes(4);
			b = istr.read();
			b2 = istr.read();
			final int b3 = istr.read();
			final int b4 = istr.read();
			if (b4 < 0) {
				throw new EOFException("Reading WS Frame extended payload");
			}
			// Only the low 32 bits are assembled, big-endian; if their top bit is set the int
			// turns negative, and the check below rejects it.
			payloadLength = (b << 24) | (b2 << 16) | (b3 << 8) | b4;
		}
		if (payloadLength < 0) {
			throw new IOException("WS Frame invalid payload length = " + payloadLength);
		}
		if (WebSocket.isVerbose()) {
			System.out.println("WS: Read WebSocketFrame - end: payload length = " + payloadLength);
		}
		byte[] maskingKey = new byte[4];
		if (masked && istr.readNBytes(maskingKey, 0, 4) < 4) {
			throw new EOFException("Reading WS Frame masking key");
		}
		byte[] payload = istr.readNBytes(payloadLength);
		if (payload.length < payloadLength) {
			throw new EOFException("Reading WS Data after Frame");
		}
		for (int i = 0; i < payloadLength; i++) {
			// Each payload byte is XORed with the key byte at index i mod 4, so byte 5 uses key
			// byte 1.
			payload[i] ^= maskingKey[i % 4];
		}
		if (opCode == 0x8 && payloadLength >= 2) {
			// A close payload starts with a 2-byte big-endian status, so 0x03 0xE8 gives 1000,
			// followed by an optional UTF-8 reason.
			closeStatus = (payload[0] & 0xff) << 8 | (payload[1] & 0xff);
			if (payloadLength > 2) {
				closeReason = new String(payload, 2, payloadLength - 2, StandardCharsets.UTF_8);
			}
		}
		// The payload is written after whatever the buffer already holds, and a close frame's
		// payload is stored as well.
		msgBuffer.write(payload, 0, payloadLength);
	}
}
