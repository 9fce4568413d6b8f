package com.zendatec.common.websocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.junit.Test;

public class WebSocketTest {
    static class Side extends WebSocket {
        private final boolean server;

        Side(PipedInputStream in, PipedOutputStream out, boolean server) throws IOException {
            super(in, out, false);
            this.server = server;
            state = State.CONNECTED;
        }

        @Override
        protected boolean isServerSide() {
            return server;
        }
    }

    /** What one side writes the other reads: masked client frames, plain server frames, each length form. */
    @Test
    public void framesReadBackBothWays() throws Exception {
        PipedInputStream serverIn = new PipedInputStream(1 << 20), clientIn = new PipedInputStream(1 << 20);
        Side client = new Side(clientIn, new PipedOutputStream(serverIn), false);
        Side server = new Side(serverIn, new PipedOutputStream(clientIn), true);

        client.sendText("aGVsbG8=");
        assertEquals(0, server.readMessage());
        assertEquals("aGVsbG8=", server.getTextMessage());
        for (int length : new int[] {5, 300, 70000}) {
            byte[] data = new byte[length];
            data[length - 1] = (byte) length;
            server.sendBinaryData(data);
            assertEquals(1, client.readMessage());
            assertArrayEquals(data, client.getBinaryMessage());
        }
        // A close with status: the other side reads it, answers with the same status and closes
        client.sendCloseFrame(WebSocket.CLOSE_GOING_AWAY, "bye");
        assertEquals(-1, server.readMessage());
        assertEquals(WebSocket.State.CLOSED, server.getState());
    }
}
