/*
 * Client end of a channel carried over the session connection. The constructor sends an open
 * request (type 83, sub-code 1) with the channel id, host and port. Success arrives through
 * markOpened and failure through handleException; both wake completeOpen, which waits on this
 * object's monitor until opened or closed is set. Incoming payloads go to a registered listener,
 * or, if there is none, are copied into a FIFO that getInputData drains. write and close send
 * sub-codes 2 and 4 for the same channel.
 */
package se.zenmelia.phantom.client;

import java.io.IOException;
import java.util.ArrayList;

import se.zenmelia.phantom.common.Transaction;

public class RemoteSocket {
	private final SessionManager		sessionManager;
	private final int					channelId;
	private IRemoteSocket				listener;
	public final String					host;
	public final int					port;
	private ArrayList <byte[]>			inputQueue;
	private IOException					openError;
	private IOException					lastError;
	private boolean						closed;
	private boolean						opened;

	RemoteSocket(SessionManager sessionManager, int channelId, String host, int port) {
		this.sessionManager = sessionManager;
		this.channelId = channelId;
		this.host = host;
		this.port = port;
		Transaction t = new Transaction();
		t.appendByte(83);
		t.appendByte(1);
		t.appendUnsigned(channelId);
		t.appendString(host);
		t.appendUnsigned(port);
		sessionManager.getPhantomApplet().sendRequest(t, true);
	}

	public synchronized boolean isOpened() {
		return opened;
	}

	public synchronized IOException completeOpen() {
		for (;;) {
			if (opened || closed)
				break;
			try {
				wait();
			} catch (Exception e) {
			}
		}
		// Returns null after a clean open; a close with no open error is reported as a
		// closed-socket exception.
		if (openError == null && closed)
			return new IOException("Socket is closed");
		return openError;
	}

	synchronized void markOpened() {
		opened = true;
		notifyAll();
	}

	public void registerInputNotification(IRemoteSocket listener) {
		this.listener = listener;
	}

	void handleData(Transaction t) {
		int count = t.readUnsigned();
		byte[] data = t.getData0();
		// offset is read before skipBytes moves past the count payload bytes.
		int offset = t.getSize();
		t.skipBytes(count);
		IRemoteSocket listener0 = listener;
		if (listener0 != null) {
			listener0.onData(data, offset, count);
		} else {
			synchronized (this) {
				// Copied out so each queued entry holds exactly the count payload bytes.
				byte[] data0 = new byte[count];
				System.arraycopy(data, offset, data0, 0, count);
				if (inputQueue == null)
					inputQueue = new ArrayList <> ();
				inputQueue.add(data0);
			}
		}
	}

	public synchronized boolean hasInputData() {
		return inputQueue != null && !inputQueue.isEmpty();
	}

	public synchronized byte[] getInputData() {
		return inputQueue != null && !inputQueue.isEmpty() ? inputQueue.remove(0) : null;
	}

	public synchronized IOException getException() {
		return lastError;
	}

	void handleException(int phase, String className, String errorMsg) {
		try {
			// The reported class is created through its String constructor. An unknown class, a
			// non-IOException class or a missing constructor is logged as an internal error
			// instead.
			lastError = (IOException)Class.forName(className).asSubclass(IOException.class).getConstructor(String.class).newInstance(errorMsg);
			// Phase 0 is a failure during open: opened is set so completeOpen wakes and returns
			// openError.
			if (phase == 0) {
				synchronized (this) {
					opened = true;
					openError = lastError;
					notifyAll();
				}
			}
			close();
			IRemoteSocket listener0 = listener;
			if (listener0 != null)
				listener0.onException(lastError);
		} catch (Exception e) {
			sessionManager.getPhantomApplet().logInternalProgramError(e);
		}
	}

	public synchronized void write(byte[] data, int offset, int count) throws IOException {
		if (closed)
			throw new IOException("Socket is closed");
		Transaction t = new Transaction();
		t.appendByte(83);
		t.appendByte(2);
		t.appendUnsigned(channelId);
		t.appendUnsigned(count);
		t.append(data, offset, count);
		sessionManager.getPhantomApplet().sendRequest(t, true);
	}

	public synchronized void close() {
		if (!closed) {
			closed = true;
			notifyAll();
			Transaction t = new Transaction();
			t.appendByte(83);
			t.appendByte(4);
			t.appendUnsigned(channelId);
			sessionManager.getPhantomApplet().sendRequest(t, true);
		}
	}
}
