package se.zenmelia.phantom.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class StreamCollector implements Runnable {

	private final InputStream stream;
	private final StringBuilder buffer = new StringBuilder();
	private final Phantom phantom;
	private boolean finished;

	/**
	 * The reader thread starts in the constructor, so the stream is drained in the background
	 * right away.
	 */
	StreamCollector(Phantom applet, InputStream stream) {
		this.phantom = applet;
		this.stream = stream;
		new Thread(this, "StreamReader").start();
	}

	/**
	 * Waits until the whole stream has been read.
	 * 
	 * @return the content of the stream
	 */
	synchronized String awaitOutput() {
		// Interrupts are ignored. This returns only after run has set finished, which also happens
		// after a read error.
		while (!finished) {
			try {
				wait();
			} catch (Exception x) {
			}
		}
		return buffer.toString();
	}

	@Override
	public void run() {
		int b;
		InputStreamReader reader = new InputStreamReader(stream);
		try {
			while ((b = reader.read()) >= 0) {
				// The stream is decoded as characters with the platform default charset.
				buffer.append((char) b);
			}
		} catch (IOException x) {
		} catch (Throwable t) {
			phantom.logInternalProgramError("StreamReader", t);
		}
		try {
			stream.close();
		} catch (Exception x) {
		}
		// finished is set under the monitor after closing the stream, so awaitOutput wakes up.
		synchronized (this) {
			finished = true;
			notifyAll();
		}
	}
}
