package com.zendatec.common.websocket;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

class WebSocketFrame {
	final boolean fin;
	final int opCode;
	final int rsv;
	final boolean legacy;

	WebSocketFrame(BufferedInputStream istr, ByteArrayOutputStream msgBuffer) throws IOException {
		if (WebSocket.isVerbose) {
			System.out.println("WS: Read WebSocketFrame - start");
		}
		int b = istr.read();
		if (b < 0) {
			throw new EOFException("Reading WS Frame byte 1");
		}
		if (b == 0x00) {
			// old, unframed message
			opCode = 0x4; // fake message
			legacy = true;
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
			fin = false;
			rsv = 0;
			if (WebSocket.isVerbose) {
				int payloadLength = msgBuffer.size();
				System.out.println("WS: Read WebSocketFrame - end: payload length = " + payloadLength);
			}
			return;
		}
		// check close frame for old sockets
		if (b == 0xff) {
			opCode = 0x1; // fake close request
			legacy = true;
			b = istr.read();
			if (b < 0) {
				throw new EOFException("Reading UTF-8 message");
			}
			// that's it, this is the old style close signal
			if (b != 0x00) {
				throw new IOException("Expected old 0xFF 0x00 closing frame");
			}
			fin = false;
			rsv = 0;
			if (WebSocket.isVerbose) {
				System.out.println("WS: Read WebSocketFrame - close requested");
			}
			return;
		}
		// byte 1: bit 0 = fin flag, bits 1-3 = RSV1-3, bits 4-7 = opCode
		// byte 2: bit 0 = RSV4, bits 1-7 = payload length
		legacy = false;
		int b2 = istr.read();
		if (b2 < 0) {
			throw new EOFException("Reading WS Frame byte 1-2");
		}
		fin = (b & 0x01) != 0;
		opCode = (b >>> 4) & 0xf;
		rsv = (b >>> 1 & 0x7) | ((b2 & 0x1) << 3);
		if (rsv != 0) {
			throw new IOException("WS Frame has RSV 1-4 bits != 0");
		}
		if (opCode >= 6) {
			throw new IOException("WS Frame invalid opCode = " + opCode);
		}
		if (fin && opCode != 0) {
			throw new IOException("WS Frame opCode should be Zero for Fragmented frame");
		}
		int payloadLength = (b2 >>> 1) & 0x7f;
		if (payloadLength == 126) {
			b = istr.read();
			b2 = istr.read();
			if (b2 < 0) {
				throw new EOFException("Reading WS Frame byte 3-4");
			}
			payloadLength = (b << 8) | b2;
		} else if (payloadLength == 127) {
			b = istr.read();
			b2 = istr.read();
			final int b3 = istr.read();
			final int b4 = istr.read();
			if (b4 < 0) {
				throw new EOFException("Reading WS Frame extended payload");
			}
			payloadLength = (b << 24) | (b2 << 16) | (b3 << 8) | b4;
		}
		if (payloadLength < 0) {
			throw new IOException("WS Frame invalid payload length = " + payloadLength);
		}
		if (WebSocket.isVerbose) {
			System.out.println("WS: Read WebSocketFrame - end: payload length = " + payloadLength);
		}
		byte[] buf = new byte[Math.min(4096, payloadLength)];
		int readSize;
		for (int readTotal = 0; readTotal < payloadLength;) {
			readSize = istr.read(buf, 0, Math.min(buf.length, payloadLength - readTotal));
			if (readSize < 0) {
				throw new EOFException("Reading WS Data after Frame");
			}
			msgBuffer.write(buf, 0, readSize);
			readTotal += readSize;
		}
	}
}
