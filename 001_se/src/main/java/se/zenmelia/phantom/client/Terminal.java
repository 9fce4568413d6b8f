package se.zenmelia.phantom.client;

import java.awt.Color;
import java.awt.Container;
import java.awt.Rectangle;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import se.zenmelia.phantom.common.HotSpot;
import se.zenmelia.phantom.common.TerminalWindow;
import se.zenmelia.phantom.common.Transaction;

public class Terminal {

	/**
	 * Default window size; the constructor adds 16 to the height for a vertical scroll bar.
	 */
	Rectangle bounds = new Rectangle(0, 0, 587, 428);
	boolean maximized;
	Color[] colors;

	final Phantom phantom;
	private final Hashtable<Integer,Object> dataByKey = new Hashtable<Integer,Object>();

	boolean terminalMode;
	private boolean beepOnHost;
	boolean echoLocal;
	boolean keyboardLocked;
	boolean wrapLines;

	private int cursorHeight = 100;
	private int cursorHeightInsert = 100;

	private String allowedCharacters = "";

	public static final Color COLOR_16 = new Color(0xffff33); // default reverse background color
	public static final Color COLOR_17 = new Color(0xaaaaaa); // default reverse foreground color

	/**
	 * Creates the CGA default terminal colors. Many of these values can be overwritten from the server.
	 * The CGA colors are:
	 * <ul><li>0:black
	 * <li>1:blue
	 * <li>2:green
	 * <li>3:cyan
	 * <li>4:red
	 * <li>5:magenta
	 * <li>6:yellow
	 * <li>7:white
	 * <li>8:gray
	 * <li>9:bright blue
	 * <li>10:bright green
	 * <li>11:bright cyan
	 * <li>12:bright red
	 * <li>13:bright magenta
	 * <li>14:bright yellow
	 * <li>15:bright white
	 * <li>16:reverse background
	 * <li>17:reverse foreground
	 * </ul>
	 *
	 * @return CGA default colors.
	 *
	 */
	public static Color[] createCGAColors() {
		Color[] result = new Color[18];
		result[0] = new Color(0x000000); // black
		result[1] = new Color(0x9191ff); // blue
		result[2] = new Color(0x6eff6e); // green
		result[3] = new Color(0x80ffff); // cyan
		result[4] = new Color(0xff4040); // red
		result[5] = new Color(0xff6eff); // magenta
		result[6] = new Color(0xffff00); // yellow
		result[7] = new Color(0xe0e0e0); // white

		result[8] = new Color(0xaaaaaa); // gray
		result[9] = new Color(0xccccff); // bright blue
		result[10] = new Color(0xccffcc); // bright green
		result[11] = new Color(0xccffff); // bright cyan
		result[12] = new Color(0xff8080); // bright red
		result[13] = new Color(0xffccff); // bright magenta
		result[14] = new Color(0xffffcc); // bright yellow
		result[15] = new Color(0xffffff); // bright white

		result[16] = COLOR_16;
		result[17] = COLOR_17;

		return result;
	}

	final ArrayList<HotSpot> hotSpots = new ArrayList<HotSpot>();
	boolean hyperlinkActive;
	boolean keyHotSpotActive;

	boolean suppressDisplay;

	/**
	 * Starts with the CGA palette and two hot spots, a Hyperlink and a KeyHotSpot; readSettings
	 * later configures each one by type.
	 */
	Terminal(Phantom phantom) {
		this.phantom = phantom;
		this.colors = createCGAColors();

		// allow space for vertical scroll bar
		bounds.height += 16;

		hotSpots.add(new Hyperlink());
		hotSpots.add(new KeyHotSpot());
	}

	/**
	 * Reads a leading byte, then x, y, width and height as shorts. A negative height sets
	 * maximized, and a negative width sets hasBarComponent (the size already holds the bars), each
	 * cleared otherwise; both are stored as their absolute values.
	 * Scroll bar space is added only when the width is not negative. Any bytes left in the
	 * transaction are skipped.
	 */
	void readGeometry(Transaction transaction) {
		transaction.readByte(); // unused

		bounds = new Rectangle(
				transaction.readShort(),
				transaction.readShort(),
				transaction.readShort(),
				transaction.readShort());
		maximized = bounds.height < 0;
		if (maximized) {
			bounds.height = -bounds.height;
		}
		hasBarComponent = bounds.width < 0;
		if (hasBarComponent) {
			bounds.width = -bounds.width;
		} else
			// allow space for vertical scroll bar
			bounds.height += 16;

		transaction.skipBytes(transaction.getRemainingReadSize());
	}

	/**
	 * Replaces the whole table. Entries are a key followed by 8 bytes, until the key 65535 ends
	 * the list. An empty list leaves the table empty, and a repeated key keeps its last entry.
	 */
	private void readDataTable(Transaction transaction) {
		dataByKey.clear();
		int key;

		while ((key = transaction.readUShort()) != 65535) {
			byte[] data = transaction.readData(8);
			dataByKey.put(key, data);
		}
	}

	/**
	 * Each 8-byte entry is indexed by bit 0 for foreground, bit 1 for bold and bit 2 for blinking.
	 * For example, a bold foreground reads data[3]. A byte of 0xff, or a missing key, yields -1.
	 * Missing keys 0x1011 and 0x100a fall back to keys 17 and 10.
	 */
	int lookupColorIndex(int typeIndex, boolean isForeground, boolean isBold, boolean isBlinking) {
		byte[] data = (byte[])dataByKey.get(typeIndex);
		if (data == null)
			if (typeIndex == 0x1011)
				return lookupColorIndex(17, isForeground, isBold, isBlinking);
			else if (typeIndex == 0x100a)
				return lookupColorIndex(10, isForeground, isBold, isBlinking);
			else
				return -1;

		int index = 0;
		if (isForeground) index |= 1;
		if (isBold) index |= 2;
		if (isBlinking) index |= 4;

		int result = data[index] & 0xff;
		return result == 0xff ? -1 : result;
	}

	/**
	 * Fields are read in a fixed order that must match the sender exactly. This includes one
	 * skipped short after the two cursor heights.
	 */
	void readSettings(Transaction transaction) {
		terminalMode = transaction.readBoolean();
		beepOnHost = transaction.readBoolean();
		echoLocal = transaction.readBoolean();
		keyboardLocked = transaction.readBoolean();
		wrapLines = transaction.readBoolean();

		hyperlinkActive = transaction.readBoolean();
		String hyperlinkKeywords = transaction.readString();

		keyHotSpotActive = transaction.readBoolean();
		String keyHotSpotKeywords = transaction.readString();
		for (HotSpot hotSpot : hotSpots)
			if (hotSpot instanceof Hyperlink)
				hotSpot.initialize(hyperlinkKeywords, hyperlinkActive);
			else if (hotSpot instanceof KeyHotSpot)
				hotSpot.initialize(keyHotSpotKeywords, keyHotSpotActive);

		cursorHeight        = transaction.readShort();
		cursorHeightInsert  = transaction.readShort();
		/* offset0 */ transaction.readShort();

		windowSetUp.cursorHeight = cursorHeight;
		windowSetUp.cursorHeightInsert = cursorHeightInsert;
		windowSetUp.isCursorNonBlinking = transaction.readBoolean();
		windowSetUp.dontOutlinePresentationSpace = transaction.readBoolean();
		windowSetUp.doRuleCursor = transaction.readBoolean();
		windowSetUp.ruleCursorOrientation = transaction.readShort();
		windowSetUp.ruleCursorLineStyle = transaction.readShort();
		windowSetUp.useBoldFonts = transaction.readBoolean();

		// Bit 0 of the option byte turns on anti-aliasing, and bit 1 keeps the aspect ratio.
		int option = transaction.readByte();
		windowSetUp.doAntiAlias = (option & 1) != 0;
		windowSetUp.doKeepAspect = (option & 2) != 0;

		windowSetUp.size = transaction.readShort();
		windowSetUp.fontName = transaction.readString();

		// New settings reach the open window right away. A window opened later gets windowSetUp.
		if (windowInstance != null)
			windowInstance.setup(windowSetUp);
	}

	int lastSessionIndex = -1;
	Rectangle savedBounds;
	TerminalWindowInstance windowInstance;
	private boolean hasBarComponent;
	TerminalWindow.SetUp windowSetUp = new TerminalWindow.SetUp();

	void openWindow(PPanel panel, Transaction data, String name, boolean isActiveASCII) {
		// The hasBarComponent flag is passed through as it is now, and afterwards it is always set
		// to true, as the window has added its bars to bounds.
		windowInstance = new TerminalWindowInstance(this, panel, data, name, isActiveASCII, hasBarComponent);
		hasBarComponent = true;
	}

	void attachWindow(PPanel panel, Transaction data, String name) {
		panel.terminalWindow = (panel.terminalInstance = new TerminalWindowInstance(this, panel, data, name)).terminalWindow;
	}

	void writeText(String text) {
		if (windowInstance != null) windowInstance.setTitle(text);
	}

	/**
	 * Prefers the window this terminal opened. With multiple terminals, it otherwise searches the
	 * current session's panels from last to first and takes the first embedded terminal it finds.
	 */
	TerminalWindowInstance findWindowInstance() {
		TerminalWindowInstance result = windowInstance;
		if (phantom.multipleTerminals) {
			SessionManager.Session session = phantom.sessionManager.getCurrentSession();
			if (session != null)
				for (int i = session.getPanelCount()-1; i >= 0 && result == null; i--) {
					PPanel panel = session.getPanel(i);

					if (panel != null) result = panel.terminalInstance;
				}
		}

		return result;
	}

	/**
	 * Returns the terminal window for the current session.
	 * When using plugin support, this also returns windows embedded in the current panel.
	 *
	 * @return the terminal window for the current session, or null when there is none
	 *
	 * @see {@link #phantom}
	 *
	 */
	public TerminalWindow getTerminalWindow() {
		TerminalWindowInstance instance = findWindowInstance();
		return instance != null ? instance.terminalWindow : null;
	}

	void processTransaction(Transaction transactionData) {
		TerminalWindowInstance terminalWindowInstance = findWindowInstance();

		int commandType = transactionData.readByte();
		switch (commandType) {
		case 6: // saveProperties
			// An empty errorText tells the server the save succeeded. The reply is sent even when
			// saving is disabled, and in that case the incoming key/value pairs are not read.
			String errorText = "";

			if (!Phantom.settingsSaveDisabled) {
				Properties properties = new Properties();

				while (true) {
					String key = transactionData.readString();
					// An empty key ends the list of pairs.
					if (key.length() == 0) break;

					String value = transactionData.readString();
					properties.put(key, value);
				}

				BufferedOutputStream output = null;
				try {
					File propertiesFile = new File(Phantom.userPropertiesPath);
					File phantomDirectory = new File(propertiesFile.getParent());
					if (!phantomDirectory.exists()) phantomDirectory.mkdir();

					output = new BufferedOutputStream(
							new FileOutputStream(propertiesFile));
					properties.save(output, "");
					output.close();
				} catch (Throwable e) {
					// The stream is closed again here in case writing failed before the close
					// inside the try.
					if (output != null) try { output.close(); } catch (Exception ex) { }

					errorText = e.toString();
					String dialogTitle = LocalizedText.getText(30);
					String message = LocalizedText.getText(31)
					+ ": " + errorText + ".";
					phantom.getSessionManager().messageBox(false,
							4, 1,
							dialogTitle, message, false);
				}
			}

			Transaction transaction = new Transaction();
			transaction.appendByte(3);
			Transaction subTransaction = new Transaction();
			subTransaction.appendByte(6);
			subTransaction.appendString(errorText);
			transaction.appendSubTransaction(subTransaction);
			phantom.sendTransaction(transaction);
			break;

		case 7: // getAvailableFontNames
			transaction = new Transaction();
			transaction.appendByte(3);
			subTransaction = new Transaction();
			subTransaction.appendByte(7);
			String[] monospacedFontNames = Plaf.getAvailableMonospacedFonts();
			for (int i = 0; i< monospacedFontNames.length; i++)
				subTransaction.appendString(monospacedFontNames[i]);
			// The empty string marks the end of the list for the receiver.
			subTransaction.appendString(""); // no more names
			transaction.appendSubTransaction(subTransaction);
			phantom.sendTransaction(transaction);
			break;

		case 8: // readSettings
			readSettings(transactionData);
			break;

		case 9: // printScreen
			if (terminalWindowInstance != null) terminalWindowInstance.printScreen();
			break;

		case 10: // readDataTable
			readDataTable(transactionData);
			break;

		case 12: // finishInput
			if (terminalWindowInstance != null) terminalWindowInstance.finishInput(transactionData);

			// skip the rest of the transaction
			transactionData.skipBytes(transactionData.getRemainingReadSize());

			break;

		case 14: // setAllowedCharacters
			allowedCharacters = transactionData.readString();
			break;

		// Other commands go to the window. With no window, the rest of the transaction is skipped
		// so the stream stays in step.
		default:
			if (terminalWindowInstance != null)
				terminalWindowInstance.processCommand(commandType, transactionData);
			else {
				System.out.println("Skipping terminal trans " + commandType);
				transactionData.skipBytes(transactionData.getRemainingReadSize());
			}
		}
	}

	void refreshWindow() {
		TerminalWindowInstance windowInstance = findWindowInstance();
		if (windowInstance != null) windowInstance.stopInput();
	}

	void closeWindow() {
		if (windowInstance != null) {
			windowInstance.close();
			windowInstance = null;
		}
	}

	/**
	 * A count of 0 leaves the palette unchanged. Otherwise 16 colors follow, each a ushort for the
	 * low 16 bits and a byte for the top 8 bits. For example, 0x3366 followed by 0x11 gives
	 * 0x113366. Colors 16 and 17 are read only if data remains; if not, they are reset to their
	 * defaults.
	 */
	void readColorPalette(Transaction transaction) {
		int count = transaction.readByte();
		if (count == 0)
			return;

		for (int i = 0; i < 16; i++) {
			int foreground = transaction.readUShort();
			int newForeground = foreground | (transaction.readByte() << 16);
			colors[i] = new Color(newForeground);
		}

		if (transaction.getRemainingReadSize() == 0) {
			colors[16] = COLOR_16;
			colors[17] = COLOR_17;
		}
		else
			for (int i = 16; i < 18; i++) {
				int foreground = transaction.readUShort();
				int newForeground = foreground | (transaction.readByte() << 16);
				colors[i] = new Color(newForeground);
			}

		if (windowInstance != null)
			windowInstance.terminalWindow.repaint();
	}

	/**
	 * An empty set of allowed characters allows every character.
	 */
	boolean isAllowedChar(char ch) {
		if (allowedCharacters.length() == 0)
			return true;

		return allowedCharacters.indexOf(ch) >= 0;
	}

	void beep() {
		playBeep(false);
	}

	/**
	 * A host beep sounds only when beepOnHost is set; a terminal beep always sounds.
	 */
	void playBeep(boolean isHostReceived) {
		if (isHostReceived) {
			if (beepOnHost)
				Beep.HOST.play();
		} else
			Beep.TERMINAL.play();
	}

	/**
	 * Returns the current terminal frame. When using plugin support, this returns
	 * an embedded container.
	 *
	 * @return the current terminal frame, or null when there is none
	 *
	 * @see {@link #phantom}
	 *
	 */
	public Container getFrame() {
		TerminalWindowInstance instance = findWindowInstance();
		return instance != null ? instance.getFrame() : null;
	}

	/**
	 * Returns the current {@link PPanel}.
	 *
	 * @return the current {@link PPanel}, or null when none exists
	 *
	 * @see {@link #phantom}
	 *
	 */
	public PPanel getPanel() {
		TerminalWindowInstance instance = findWindowInstance();
		return instance != null ? instance.panel : null;
	}
}
