package se.zenmelia.phantom.client;

import java.awt.EventQueue;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import se.zenmelia.phantom.common.Transaction;

/**
 * Utility class for displaying a Bitmap.
 */

class PJBarBitmap extends BarControl implements Runnable {

	/**
	 * The width.
	 */

	private int width = -1;

	/**
	 * The height.
	 */

	private int height;

	/**
	 * Name of the bitmap waiting to be loaded.
	 */

	private String pendingName;

	// --- Constructor ---

	/**
	 * Constructor taking default settings as arguments.
	 * 
	 * @param bar
	 *            the tool bar
	 * @param transaction
	 *            the data
	 */

	PJBarBitmap(PJBar bar, Transaction transaction) {

		super(bar, transaction, false);

		// Load the initial bitmap

		final String name = transaction.readString();
		final String resource = toResourceKey(name);
		final ImageIcon icon = loadIcon(resource);
		label = new PJLabel(bar.fontManager);
		label.setIcon(icon);
	}

	// --- Runnable Methods ---

	/**
	 * Loads icon in separate thread.
	 */

	@Override
	public void run() {

		// The pending name is taken and cleared, so a second run with no new request does nothing.
		String name = pendingName;
		pendingName = null;

		if (name == null) {
			return;
		}

		final String resource = toResourceKey(name);
		final ImageIcon icon = loadIcon(resource);

		if (icon != null) {

			// The label and cached size are changed under the lock that updateEnabled also uses.
			synchronized (this) {

				width = -1;
				label.setIcon(icon);
				updateEnabled();
			}
		}

	}

	// --- BarControl Methods ---

	/**
	 * Reads state data from the transaction.
	 * 
	 * @param transaction
	 *            transaction object
	 */

	@Override
	void readState(Transaction transaction) {

		// The loop reads state records until the end marker 254; a pending reload starts only
		// then.
		for (boolean reload = false; true;) {

			int state = transaction.readByte();

			switch (state) {

			case 2: // Bitmap name

				final String name = transaction.readString();
				pendingName = name;

				final String resource = toResourceKey(name);
				final ImageIcon icon = loadImage(resource);

				if (icon != null) {

					synchronized (this) {

						// The name is cleared because the image was found directly and no
						// background load is needed.
						pendingName = null;
						width = -1;
						label.setIcon(icon);
						updateEnabled();
					}

				} else {

					final boolean isEventThread = EventQueue
							.isDispatchThread();

					// On the event thread, the slow load is deferred to a background thread so the
					// UI does not block; on other threads it runs inline.
					if (isEventThread) {
						reload = true;
						// This break only leaves the inner if; the outer break ends the case.
						break;
					}
					run();
				}
				break;

			case 3: // Command
				handleCommand(transaction.readByte());
				break;

			case 254: // End of data

				if (reload) {
					Thread thread = new Thread(this, "BarBmp");
					thread.start();
				}
				return;
			default:
				logMessage("PJBarBitmap state? " + state);
			}

		}
	}

	/**
	 * Lays out the bitmap label.
	 */

	@Override
	void layout(int x, int y, int w, int is, int minimumHeight) {

		// Read height inset

		int barHeightInset = (int) (4 * bar.imageManager.getScaleY());
		// The label is centered by half the scaled inset, so y is ignored.
		int yFactor = barHeightInset / 2;

		// Set coordinates from data

		this.label.setBounds(x, yFactor, w, minimumHeight - barHeightInset);
	}

	/**
	 * Updates the dimensions from the label and its icon, unless already known.
	 */

	private synchronized void updateEnabled() {

		// A width of -1 marks the size as stale; setting a new icon resets it so the next call
		// measures again.
		if (width != -1) {
			return;
		}

		// Get button size from label

		Insets i = label.getInsets();
		height = i.top + i.bottom;
		width = i.left + i.right;

		// go for the icon

		Icon icon = label.getIcon();

		if (icon != null) {
			height += icon.getIconHeight();
			width += icon.getIconWidth();
		}

	}

	/**
	 * Returns the width.
	 */

	@Override
	int getWidth() {
		updateEnabled();

		// A hint of -1 uses the measured width, -2 returns -1, and any other hint is scaled by the
		// image scale.
		if (widthHint == -1) {
			return width;
		}

		else if (widthHint == -2) {
			return -1;
		}

		else {
			return (int) (widthHint * bar.imageManager.getScaleX());
		}

	}

	/**
	 * Returns height.
	 */

	@Override
	int getHeight() {
		updateEnabled();
		return height;
	}
}
