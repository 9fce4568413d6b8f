package se.zenmelia.phantom.client;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLayeredPane;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.Timer;
import javax.swing.ToolTipManager;

import se.zenmelia.phantom.common.ClientSessionManagerInterface;
import se.zenmelia.phantom.common.LocaleInfo;
import se.zenmelia.phantom.common.ZendaTecConstants;
import se.zenmelia.phantom.common.TerminalWindow;
import se.zenmelia.phantom.common.Transaction;
import se.zenmelia.phantom.common.Utilities;

public class SessionManager implements Runnable, ClientSessionManagerInterface, ZendaTecConstants {

	// List options
	private int listHeaderBackground;
	private int listBodyBackground;

	// Combo options
	private static int comboAutoComplete;

	boolean editorFlag;

	// Font ratios in percent
	int fontRatioWidth = 100;
	int baseWidth = 100;
	int baseHeight = 100;
	int fontRatioHeight = 100;
	boolean fontRatioFixed;

	private final Phantom phantom;
	public Terminal terminal;
	private final ClientSettings[] runtimes = new ClientSettings[53];
	private final Session[] sessions = new Session[10];
	private boolean inTerminalMode;
	private final Session[] savedSessions = new Session[10];
	boolean applicationVisible = true;

	// Reconnection settings sent by the server, null if reconnection is not supported
	String reconnectToken;
	private String savedReconnectToken; // reconnectToken stored while the session is inactive
	private Timer inactivityTimer;

	// Title for terminal
	private String terminalTitle;
	private PHelpPanel notifier;
	public Container rootFrame;
	Container applicationContainer;

	private boolean locked;
	private boolean suspendLock;

	private ClientSettings currentRuntime;
	private ClientSettings pendingRuntime;
	private Session currentSession;
	private Session pendingSession;
	private PPanel applicationPanel;
	PPanel pendingApplicationPanel;
	private JInternalFrame selectedFrame;
	private JDesktopPane desktopPane;
	private PrintSurface fontSelector;
	private HostPrinter printer;
	// A menu of a panel is open
	private boolean menuActive;
	// Keeps button images where the label places them
	boolean iconLayoutDisabled;

	// DDE Server, null until created
	private DdeInterface ddeServer;

	// Key to use for window printing, 0 if not set
	private int printKeyCode;
	private int printModifiers;

	// Key to use for user exit printing, 0 if not set
	private int userExitPrintKeyCode;
	private int userExitPrintModifiers;

	// The User Exit class name, null if none is defined.
	private String printClassName;

	// Method to use to call the User Exit Print Interface, null if not used.
	private Method printMethod;

	private String userExitPrintFont;
	private String userExitPrintListFont;

	// Timing (for testing)
	private long timingStart;

	// Properties, keys are stored in upper case
	private final Hashtable<String, String> properties = new Hashtable<>();

	// Saved delays for tooltips while overridden
	private int savedDismissDelay;
	private int savedInitialDelay;
	private int savedReshowDelay;
	private boolean tooltipDelaysOverridden;

	/** Internal focus manager */
	PFocusManager focusManager;

	/** Owner set by setNextDialogOwner() */
	private Container nextDialogOwner;
	/** Owner set by setNextDialogOwner() */
	private Container nextMessageBoxOwner;

	private ClientJarLoader pendingTransfer;

	// Whether tooltips are displayed
	private boolean tooltipsEnabled = true;

	// Thread that last processed inbound transactions
	private Thread socketReaderThread;

	// For management of modal callobject calls to server
	private Hashtable<Integer, String[]> modalCallbacks;

	// Used when forwarding transactions to AWT-thread
	private Transaction awtTransaction;
	private int awtCommand;
	private final Object awtLock = new Object();

	// All cached lists for user instance
	private final HashMap<Integer, String[]> cachedLists = new HashMap<>();

	// Remote sockets by serial
	private int socketSerial;
	private HashMap<Integer, RemoteSocket> remoteSockets;

	// Tunnel ports by port number
	private HashMap<Integer, TunnelPort> tunnelPorts;

	protected SessionManager(final Phantom phantom, final Container applicationContainer) {
		this.phantom = phantom;
		this.applicationContainer = applicationContainer;
		terminal = new Terminal(this.phantom);

		setProperty("desktop.image", phantom.getStringParameter("desktop.image"));
		setProperty("desktop.color", phantom.getStringParameter("desktop.color"));

		if (Plaf.isMac) {
			fontRatioHeight = 123;
			baseHeight = 123;
		}
	}

	public Container getRootFrame() {
		return rootFrame;
	}

	/** Get correct parent (Frame) for a modal dialog */
	public Container getMessageBoxParent() {
		if (!applicationVisible) {
			final Session csession = currentSession;
			if (phantom.isEditor() && csession != null) {
				for (int i = csession.panelCount - 1; i > 0; --i) {
					final PPanel p = csession.getPanel(i);
					if (p != null) {
						final Container c = p.getFrame();
						if (c.isVisible()) {
							return c; // Modal panel
						}
					}
				}
			}
			if (nextMessageBoxOwner != null) {
				return nextMessageBoxOwner;
			}
			return terminal.getFrame();
		}
		if (applicationPanel == null) {
			// Session may have several open panels
			final Session csession = currentSession;
			if (csession != null) {
				for (int i = csession.panelCount - 1; i >= 0; --i) {
					final PPanel p = csession.panels[i];
					if (p != null) {
						final Container c = p.getFrame();
						if (c.isVisible()) {
							return c;
						}
					}
				}
			}
		}
		return rootFrame;
	}

	public boolean isSessionLocked() {
		return locked || suspendLock || phantom.isClientSessionLocked(null);
	}

	public Container getApplicationContainer() {
		return applicationContainer;
	}

	public Phantom getPhantomApplet() {
		return phantom;
	}

	/** Read properties, keys are always handled in upper case */
	public String getProperty(final String key) {
		return properties.get(key.toUpperCase());
	}

	/**
	 * Returns the value of the named property as an int, or defaultValue if not found or not a valid
	 * int
	 */
	public int getProperty(final String key, final int defaultValue) {
		final String s = properties.get(key.toUpperCase());
		try {
			return Integer.parseInt(s);
		} catch (final Exception e) {
			return defaultValue;
		}
	}

	/** Store (or remove) property, either DESKTOP.xxx or another one */
	public void setProperty(final String key0, final String value) {
		try {
			System.setProperty(key0, value);
		} catch (final Throwable t) {
			// Can be SecurityException
		}
		final String key = key0.toUpperCase();
		if (value == null) {
			properties.remove(key);
		} else {
			properties.put(key, value);
		}
		if (key.startsWith("DESKTOP.")) {
			if (desktopPane != null) {
				((DesktopPane) desktopPane).applyProperty(key, value);
			}
			if (applicationPanel != null) {
				((DesktopPane) applicationPanel.getContainer()).applyProperty(key, value);
			}
		}
	}

	/** Set (override) or restore tooltip delays */
	void applyTooltipDelays(final boolean override) {
		if (override) {
			if (!tooltipDelaysOverridden) {
				final int dismiss = getProperty("tooltip.dismissDelay", -1);
				if (dismiss > 0) {
					final ToolTipManager instance = ToolTipManager.sharedInstance();
					savedDismissDelay = instance.getDismissDelay();
					savedInitialDelay = instance.getInitialDelay();
					savedReshowDelay = instance.getReshowDelay();
					tooltipDelaysOverridden = true;
					instance.setDismissDelay(dismiss);
					final int initialDelay = getProperty("tooltip.initialDelay", -1);
					if (initialDelay >= 0) {
						instance.setInitialDelay(initialDelay);
					}
					final int reshowDelay = getProperty("tooltip.reshowDelay", -1);
					if (reshowDelay >= 0) {
						instance.setReshowDelay(reshowDelay);
					}
				}
			}
		} else if (tooltipDelaysOverridden) {
			final ToolTipManager instance = ToolTipManager.sharedInstance();
			instance.setDismissDelay(savedDismissDelay);
			instance.setInitialDelay(savedInitialDelay);
			instance.setReshowDelay(savedReshowDelay);
			tooltipDelaysOverridden = false;
		}
	}

	public ClientSettings getCurrentRuntime() {
		return currentRuntime;
	}

	public Session getCurrentSession() {
		if (applicationPanel == null) {
			return null;
		}
		return currentSession;
	}

	public Session getSession(final int index) {
		try {
			return sessions[index];
		} catch (final Exception e) {
			return null;
		}
	}

	public PPanel getApplicationPanel() {
		return applicationPanel;
	}

	public JDesktopPane getDesktopPane() {
		return desktopPane;
	}

	public void setDesktopPane(final JDesktopPane pane) {
		desktopPane = pane;
	}

	public int getListHeaderBackground() {
		return listHeaderBackground;
	}

	public int getListBodyBackground() {
		return listBodyBackground;
	}

	public static int getComboAutoComplete() {
		return comboAutoComplete;
	}

	/** Locks or unlocks the panels; unlocking only happens if allowed by the client */
	public void setLockState(final boolean lock0) {
		boolean lock;
		if (lock0) {
			PFocusManager.clearSelectedMenuPath();
			lock = true;
		} else {
			lock = phantom.isClientSessionLocked(null);
		}

		final boolean oldLock = locked;
		locked = lock;

		// Call setPanelLock for the application panel (if any)
		// or for all "session" panels (if any)
		boolean found = false;

		if (!applicationVisible) {
			if (inTerminalMode && currentSession != null) {
				if (!lock) {
					GlassPane.setWaitCursor(phantom, false);
				}
				locked = false;
				final Session csession = currentSession;
				final int end = csession.getPanelCount() - 1;
				for (int i = end; i > 0; --i) {
					final PPanel panel = currentSession.getPanel(i);
					if (panel != null && panel.getRuntime().hasExtendedProtocol()) {
						panel.setPanelLock(i != end || lock);
					}
				}
				return;
			}
		} else {
			final PPanel panel = applicationPanel;
			if (panel != null) {
				panel.setPanelLock(locked);
				found = true;
			}
			final Session csession = currentSession;
			if (csession != null) {
				final int end = csession.getPanelCount() - 1;
				for (int i = 0; i <= end; i++) {
					final PPanel p = csession.getPanel(i);
					if (p != null) {
						p.setPanelLock(locked || i != end);
						found = true;
					}
				}
			}
		}

		if (!found || !locked) {
			GlassPane.setWaitCursor(getMessageBoxParent(), locked);
		}
		if (oldLock != locked) {
			final TraceInterface trc = phantom.getTraceInterface();
			if (trc != null) {
				trc.onSessionLocked(lock);
			}
		}

		if (focusManager != null) {
			focusManager.startPlayback(locked || suspendLock);
		}
	}

	/**
	 * Reads the print setup transaction from host.
	 */
	private void loadPrintSetup(final Transaction trans) {
		userExitPrintKeyCode = trans.readUShort();
		userExitPrintModifiers = trans.readByte();
		printClassName = trans.readString();
		final int len = trans.readShort();
		final Hashtable<String, String> userExitParams = new Hashtable<>(len);
		for (int i = 0; i < len; ++i) {
			userExitParams.put(trans.readString(), trans.readString());
		}
		// If we want a user exit, try to get the Class-object for it.
		// Don't trust an invalid class-name, this shouldn't crash phantom!
		if (printClassName == null || printClassName.length() == 0) {
			return;
		}

		final ClassLoader ldr = phantom.getImageManager().getClassLoader();
		Class<?> printClazz;
		try {
			printClazz = ldr != null ? ldr.loadClass(printClassName) : Class.forName(printClassName);
		} catch (final ClassNotFoundException e) {
			return; // Class not found - do not do anything
		}
		try {
			// If the UserExit-class has a performPrint method, save
			// it and call later
			final Method m = printClazz.getMethod("performPrint", new Class[] { PPanel.class });
			if (m != null) {
				printMethod = m;
				// Pass the userExitParams-Hashtable to the static setup method
				final Object params[] = new Object[1];
				params[0] = userExitParams;
				final Method m2 = printClazz.getMethod("setup", new Class[] { userExitParams.getClass() });
				if (m2 != null) {
					m2.invoke(null, params);
				}
			}
		} catch (final Throwable e) {
			// Silently ignore all errors - an invalid class or method should
			// never cause any trouble for session manager
		}
		refreshSelection();
	}

	/**
	 * Activates the user print interface for the panel.
	 */
	void printPanel(final PPanel panel) {
		if (printMethod == null) {
			return;
		}

		try {
			final Object[] params = new Object[1];
			params[0] = panel;
			printMethod.invoke(null, params);
		} catch (final Throwable e) {
			// Silently ignore all errors: an invalid class, method or values
			// should never cause any trouble to session manager
		}
		refreshSelection();
	}

	public String getUserExitPrintFont() {
		return userExitPrintFont;
	}

	public String getUserExitPrintListFont() {
		return userExitPrintListFont;
	}

	public boolean isPrintWindow(final KeyEvent ev) {
		// printKeyCode == 0 when not set by host
		return printKeyCode != 0 && ev.getID() == KeyEvent.KEY_PRESSED && ev.getKeyCode() == printKeyCode
				&& ev.isShiftDown() == ((printModifiers & 1) != 0)
				&& ev.isControlDown() == ((printModifiers & 2) != 0)
				&& ev.isAltDown() == ((printModifiers & 4) != 0);
	}

	public boolean isUserExitPrint(final KeyEvent ev) {
		return userExitPrintKeyCode != 0 && ev.getID() == KeyEvent.KEY_PRESSED
				&& ev.getKeyCode() == userExitPrintKeyCode
				&& ev.isShiftDown() == ((userExitPrintModifiers & 1) != 0)
				&& ev.isControlDown() == ((userExitPrintModifiers & 2) != 0)
				&& ev.isAltDown() == ((userExitPrintModifiers & 4) != 0);
	}

	@Override
	public void sendDirectTransaction(final Transaction trans) {
		processTransactions(trans);
	}

	/**
	 * Processes each sub-transaction of the given transaction
	 */
	void processTransactions(Transaction trans) {
		Transaction subtrans;
		int size;

		while ((subtrans = trans.readTransaction()) != null) {
			socketReaderThread = Thread.currentThread();
			final int code2 = subtrans.readByte();
			processInboundTransaction(code2, subtrans);
			if ((size = subtrans.getRemainingReadSize()) != 0) {
				phantom.logEvent(
						"Read Subtransaction [code=" + code2 + "]: data size remaining = " + size);
			}
		}
	}

	/**
	 * Process an inbound transaction, dispatches to processInboundTransactionWithDragLock
	 */
	protected boolean processInboundTransaction(final int code, final Transaction trans) {
		return processInboundTransactionWithDragLock(code, trans);
	}

	protected boolean processInboundTransactionWithDragLock(final int code, final Transaction trans) {
		switch (code) {
			case 1:
				phantom.getImageManager().setTemporaryResourceURL(null);
				createRuntime(trans);
				break;

			case 2:
				handleServerClose(trans);
				break;

			case 3: {
				final String host = trans.getRemainingReadSize() > 0 ? trans.readString() : "n/a";
				phantom.createSocket(host);
				break;
			}

			case 4: {
				// Response to check if application is alive
				final Transaction ping = new Transaction();
				ping.appendByte(8);
				phantom.sendTransaction(ping);
				break;
			}

			case 5:
				forwardToRuntime(trans);
				break;

			case 6:
				listHeaderBackground = trans.readLong();
				listBodyBackground = trans.readLong();
				comboAutoComplete = trans.readByte();
				editorFlag = trans.readBoolean();
				if (phantom.isEditor()) {
					comboAutoComplete = 2;
					editorFlag = true;
				}
				phantom.setLAF(trans.readString());
				trans.readString(); // Ignored
				LocalizedText.loadForPhantom(phantom, trans);
				phantom.setMessageAtExit(LocalizedTextStrings.get(5));
				break;

			case 7:
				phantom.getImageManager().setTemporaryResourceURL(null);
				switchRuntime(trans);
				break;

			case 8:
				LocaleInfo.initiate(trans);
				break;

			case 9:
				FontManager.getInstance().substituteFonts(phantom, trans);
				break;

			case 10:
			case 11:
			case 15:
			case 17:
			case 20:
			case 21:
			case 22:
			case 31:
			case 32:
			case 33:
			case 34:
				runOnAwtThread(code, trans);
				break;

			case 12:
				showMessageBoxFromTransaction(trans, false);
				break;

			case 13:
				showMessageBoxFromTransaction(trans, true);
				break;

			case 14: {
				if (notifier == null) {
					notifier = new PHelpPanel(phantom);
				}
				JFrame frame = null;
				PPanel activePanel = applicationPanel;
				if (activePanel == null && currentSession != null) {
					activePanel = currentSession.getPanel(0);
				}
				if (activePanel != null) {
					final Container container = activePanel.getFrame();
					if (container instanceof JFrame) {
						frame = (JFrame) container;
					}
				}
				notifier.showHelp(frame, trans.readString());
				break;
			}

			case 16:
				forwardToTerminal(trans);
				break;

			case 18: {
				Beep beep = Beep.SERVER;
				if (trans.getRemainingReadSize() > 0) {
					switch (trans.readByte()) {
						case 1:
							beep = Beep.HOST;
							break;
						case 2:
							beep = Beep.HOST_ERR;
							break;
					}
				}
				beep.play();
				break;
			}

			case 19:
				terminal.readColorPalette(trans);
				break;

			case 23: {
				phantom.logEvent("Server sent inactivity warning at " + new Date());
				savedReconnectToken = reconnectToken;
				if (reconnectToken != null) {
					reconnectToken = null;
					phantom.logEvent("Reconnection support inhibited for inactive session");
				}
				final int minutes = trans.readShort();
				messageBox(true, 3, 1, LocalizedText.getText(26) + " "
						+ LocaleInfo.getTime(), LocalizedText.getText(27) + " "
						+ minutes + " "
						+ LocalizedText.getText(28), false);

				final PSocket socket = phantom.socket;
				if (socket == null || phantom.exitRequested || socket.isClosed()) {
					handleServerClose(null);
				} else {
					// Reply that we're still active
					final Transaction reply = new Transaction();
					reply.appendByte(23);
					phantom.sendTransaction(reply);
					// Restore the reconnection token after 2 seconds if still connected
					if (savedReconnectToken != null) {
						final Timer oldTimer = inactivityTimer;
						if (oldTimer != null) {
							inactivityTimer = null;
							oldTimer.stop();
						}
						inactivityTimer = new Timer(2000, ev -> {
							final Timer timer = inactivityTimer;
							if (timer != null) {
								inactivityTimer = null;
								timer.stop();
							}
							final PSocket psocket = phantom.socket;
							if (psocket != null && !phantom.exitRequested
									&& !psocket.isClosed() && (reconnectToken = savedReconnectToken) != null) {
								phantom.logEvent("Reconnection support restored for reactivated session");
								savedReconnectToken = null;
							}
						});
						inactivityTimer.start();
					}
				}
				break;
			}

			case 24:
				ColorMapper.loadColors(trans);
				break;

			case 25: {
				final Transaction reply = new Transaction();
				reply.appendByte(25);
				phantom.sendTransaction(reply);
				break;
			}

			case 26:
				phantom.redirectSocket(trans.readString());
				break;

			case 27:
				terminalTitle = trans.readString();
				if (terminalTitle.isEmpty()) {
					terminalTitle = null;
				}
				break;

			case 28:
				handleExecute(trans);
				break;

			case 29:
				trans.readUShort();
				phantom.getImageManager().setTemporaryResourceURL(trans.readString());
				break;

			case 30:
				createApplicationPanel(trans);
				if (!phantom.inactiveFlag) {
					phantom.inactiveFlag = true;
					if (Phantom.isParallelRun) {
						// Send the window handle of the topmost panel to the server
						EventQueue.invokeLater(() -> {
							final long hwnd = Plaf.getHWND(getTopMostPanel());
							if (hwnd != 0) {
								final Transaction client = new Transaction();
								client.appendByte(53);
								client.appendString(Long.toString(hwnd));
								phantom.sendTransaction(client);
							} else if (Plaf.javaVer < 16) {
								phantom.logEvent("Failed getting the topmost window handle for "
										+ "Parallel Run Client, it may be located behind other windows");
							}
						});
					}
				}
				break;

			case 35:
				handlePanelUpdate(trans);
				refreshSelection();
				break;

			case 36:
				handlePanelChange(trans);
				refreshSelection();
				break;

			case 37:
				handleFontDialog(trans);
				break;

			case 38:
				handleClipboard(trans);
				break;

			case 39:
				handleDde(trans);
				break;

			case 40:
				handleDdeReply(trans);
				break;

			case 41:
				if (printer == null) {
					printer = new HostPrinter(phantom);
				}
				printer.handlePrintCommand(trans);
				break;

			case 42:
				handlePanelData(trans);
				break;

			case 43:
				terminal.readGeometry(trans);
				break;

			case 44:
				showDocument(trans);
				break;

			case 45:
				printKeyCode = trans.readUShort();
				printModifiers = trans.readByte();
				break;

			case 46:
				loadPrintSetup(trans);
				break;

			case 47:
				handleSetupParams(trans);
				phantom.setProgress(Math.min(100, phantom.getProgress() + 10));
				break;

			case 48:
				tooltipsEnabled = trans.readBoolean();
				break;

			case 49:
				LocalizedTextStrings.setup(trans.readString(), phantom);
				LocalizedText.load(trans);
				break;

			case 50:
				if (phantom.systemIntegration != null) {
					phantom.systemIntegration.cancelQuit();
				}
				break;

			case 51:
				handleReconnectMessage(trans);
				break;

			case 52:
				phantom.multipleTerminals = trans.readBoolean();
				break;

			case 80: {
				// Timing test
				final Transaction tt = new Transaction();
				tt.appendByte(80);
				final long now = System.currentTimeMillis();
				switch (trans.readByte()) {
					case 0:
						timingStart = now;
						tt.appendByte(0);
						break;

					case 1:
						final long elapsed = now - timingStart;
						tt.appendByte(1);
						tt.appendLong((int) elapsed);
						break;
				}
				phantom.sendTransaction(tt);
				break;
			}

			case 81:
				handleCallObjectReply(trans);
				break;

			case 82:
				if (pendingTransfer == null) {
					pendingTransfer = new ClientJarLoader(phantom, trans);
					if (!pendingTransfer.hasPendingEntries()) {
						pendingTransfer.loadNativeLibraries();
						pendingTransfer = null;
					}
				} else {
					if (pendingTransfer.onNewData(trans)) {
						pendingTransfer.loadNativeLibraries();
						pendingTransfer = null;
					}
				}
				break;

			case 83:
				handleSocketTransaction(trans);
				break;

			default:
				phantom.logEvent("Invalid transaction (" + code + ") received!");
				return false;
		}
		return true;
	}

	/**
	 * Calls an object on the server. If modal, waits for the reply; this MUST NOT be called from the
	 * socket reader thread.
	 */
	public String callObject(final String userConstant, final String objectInUse, final int mode,
			final String data, final boolean modal) throws InterruptedException {
		final Transaction trans = new Transaction();
		trans.appendByte(81);
		trans.appendBoolean(modal);

		String resultEntry[] = null;
		if (modal) {
			synchronized (this) {
				if (modalCallbacks == null) {
					modalCallbacks = new Hashtable<>();
				}
			}
			resultEntry = new String[1];
			final Integer key = resultEntry.hashCode();
			modalCallbacks.put(key, resultEntry);
			trans.appendLong(key);
		}
		trans.appendString(userConstant);
		trans.appendString(objectInUse);
		trans.appendByte(mode);
		trans.appendString(data);

		String obj = null;
		if (modal) {
			if (socketReaderThread == Thread.currentThread()) {
				throw new InternalError("callObject(modal) runs in Socket reader thread");
			}

			// Synchronize the entry object
			synchronized (resultEntry) {
				phantom.sendTransaction(trans);
				// Wait for modal reply
				resultEntry.wait();
				obj = resultEntry[0];
			}
		} else {
			phantom.sendTransaction(trans);
		}
		return obj;
	}

	private void handleCallObjectReply(final Transaction in) {
		final Integer key = in.readLong();
		String result = null;
		final boolean success = in.readBoolean();
		if (success) {
			result = in.readString();
		}

		// Handle reply on modal calls, removing modal entry from hashtable
		final String obj[] = modalCallbacks.remove(key);
		if (obj != null) {
			synchronized (obj) {
				obj[0] = result;
				obj.notify(); // Notify waiting thread
			}
		} else {
			phantom.logEvent("callObject modal failure!");
		}
	}

	private void handleReconnectMessage(final Transaction trans) {
		switch (trans.readByte()) {
			case 0:
				reconnectToken = null;
				break;
			case 1:
				reconnectToken = trans.readString();
				phantom.logEvent("Server supports reconnection: timeout " + reconnectToken.substring(
						0, reconnectToken.indexOf(',')) + " seconds");
				break;
			case 2:
				phantom.sessionReconnected();
				break;
			case 3:
				phantom.exitMessage(LocalizedTextStrings.get(29)
						.replace("{}", phantom.getCurrentHost() + ':' + phantom.getCurrentPort()));
				break;
			case 4:
				phantom.exitMessage(LocalizedTextStrings.get(30));
				break;
			case 5:
				phantom.exitMessage(LocalizedTextStrings.get(31)
						.replace("{}", phantom.getCurrentHost() + ':' + phantom.getCurrentPort())
						+ " (already reconnected)");
				break;
			case 6:
				phantom.exitMessage(LocalizedTextStrings.get(31)
						.replace("{}", phantom.getCurrentHost() + ':' + phantom.getCurrentPort())
						+ " (session disposed of)");
				break;

		}
	}

	/** Read and handle setup params, terminated by -1 */
	private void handleSetupParams(final Transaction trans) {
		int param;

		while ((param = trans.readShort()) != -1) {
			switch (param) {
				case 0:
					TerminalWindow.useBoldFonts = true;
					TerminalWindow.initializeFonts();
					break;
				case 1:
					TabbedNotebookControl.tabColoringEnabled = false;
					break;
				case 2:
					if (phantom.isEditor()) {
						// Font ratio is not used in the editor
						trans.skipBytes(5);
					} else {
						fontRatioWidth = baseWidth = Math.max(50, trans.readShort());
						fontRatioHeight = baseHeight = Math.max(50, trans.readShort());
						fontRatioFixed = trans.readBoolean();
						FontManager.getInstance().setFontRatio(fontRatioWidth, baseHeight, fontRatioFixed);

						if (Plaf.isMac && baseWidth == 100 && fontRatioHeight == 100) {
							fontRatioHeight = 123;
							baseHeight = 123;
						}
					}
					break;
				case 3:
					terminal.readSettings(trans);
					break;
				default:
					phantom.logEvent("Unknown setupParam(" + param + ")");
			}
		}
	}

	/**
	 * Reads session and panel index and returns the panel, or null if not found.
	 */
	private PPanel getTargetPanel(final Transaction trans) {
		final int sessionIndex = trans.readByte();
		if (sessionIndex == 0) {
			// Application panel
			return applicationPanel;
		}
		final Session session = getSession(sessionIndex - 1);
		if (session == null) {
			return null;
		}
		final int panelIndex = trans.readByte();
		return session.getPanel(panelIndex);
	}

	/**
	 * Find the session and forward data to it.
	 */
	private void forwardToSession(final Transaction trans) {
		final int sindex = trans.readByte();
		sessions[sindex].forwardToPanel(trans);
	}

	private void displayTerminal(final Transaction trans) {
		if (currentSession == null) {
			throw new InternalError("displayTerminal: currentSession = null");
		}
		final int len = currentSession.panelCount;
		int terminalFound = 0;
		PPanel panel = null;

		for (int i = len - 1; i >= 0; i--) {
			panel = currentSession.panels[i];
			if (panel != null && panel.getRuntime().hasExtendedProtocol()) {
				terminalFound = 1;
				break;
			}
		}

		if (terminalFound == 0) {
			messageBox(true, 3, 1, "No Terminal Found",
					"Cannot display terminal. Current session has no terminal application defined.");
			phantom.logEvent("Launch of terminal failed. No terminal application found.");
		} else {
			if (terminalTitle == null) {
				terminalTitle = LocalizedText.getText(24);
			}
			if (phantom.multipleTerminals) {
				terminal.attachWindow(panel, trans, terminalTitle);
			} else {
				terminal.openWindow(panel, trans, terminalTitle, true);
			}
			phantom.onTerminalWindowDisplayed(currentSession.getPanel(0), terminal);
		}
	}

	/**
	 * Makes all windows for current session visible (true) or invisible (false)
	 */
	void setApplicationVisible(final boolean visible) {
		if (phantom.multipleTerminals) {
			return;
		}
		applicationVisible = visible;
		PPanel visiblePanel = applicationPanel;
		if (visiblePanel == null) {
			visiblePanel = pendingApplicationPanel;
		}
		Session csession = pendingSession;
		if (csession == null) {
			csession = currentSession;
		}
		if (!phantom.isEditor()) {
			if (visiblePanel != null) {
				visiblePanel.getFrame().setVisible(visible);
			} else if (csession != null) {
				// Session has several open panels
				final int pcount = csession.getPanelCount();
				for (int i = 0; i < pcount; i++) {
					final PPanel panel = csession.getPanel(i);
					if (panel != null) {
						panel.getFrame().setVisible(visible);
					}
				}
			}
		}
		if (visible && !locked) {
			setLockState(false);
		}
	}

	/** The host print job ended: the session keeps its printer, which opens a new job for the next print */
	void printJobEnded() {
	}

	void setMenuActive(final boolean active) {
		menuActive = active;
	}

	/** Close all windows */
	void closeAllWindows() {
		if (printer != null) {
			printer.stopPrinting();
		}
		if (applicationPanel != null) {
			applicationPanel.closePanelFrame();
		} else if (currentSession != null) {
			// Closing a session with several open panels
			final int end = currentSession.getPanelCount() - 1;
			for (int i = end; i >= 0; --i) {
				final PPanel p = currentSession.getPanel(i);
				if (p != null) {
					p.closePanelFrame();
				}
			}
		}
		terminal.closeWindow();
		if (pendingTransfer != null) {
			pendingTransfer.closeCurrent();
		}
	}

	private void forwardToTerminal(final Transaction trans) {
		terminal.processTransaction(trans);
	}

	private void hideTerminal(boolean closeApplication) {
		if (phantom.isEditor() || phantom.multipleTerminals) {
			return;
		}
		if (inTerminalMode) {
			inTerminalMode = false;
			if (currentSession != null) {
				for (int i = currentSession.getPanelCount() - 1; i >= 0; i--) {
					final PPanel panel = currentSession.getPanel(i);
					if (panel != null) {
						panel.closePanelFrame();
					}
				}
			}
			// Restore application objects
			currentRuntime = pendingRuntime;
			pendingRuntime = null;
			currentSession = pendingSession;
			pendingSession = null;
			applicationPanel = pendingApplicationPanel;
			pendingApplicationPanel = null;
			for (int i = 9; i >= 0; i--) {
				sessions[i] = savedSessions[i];
				savedSessions[i] = null;
			}
		}
		if (closeApplication && currentSession != null) {
			final PPanel panel = currentSession.getPanel(0);
			if (panel != null) {
				final JMenuBar menu = panel.getMenu().getMenuBar(false);
				if (menu != null) {
					menu.removeAll();
				}
				panel.getBarContainer().removeAll();
			}
		}

		terminal.closeWindow();
		selectTopmostPanel();
		final TraceInterface trc = phantom.getTraceInterface();
		if (trc != null) {
			trc.onTerminalHidden();
		}
	}

	private void showDocument(final Transaction trans) {
		final String url = trans.readString();
		trans.readString(); // Target ignored
		final URL newPage = getDocumentURL(url);
		if (newPage == null) {
			return;
		}
		if (!Plaf.showDocument(newPage)) {
			phantom.logEvent("showDocument failed for url " + newPage);
		}
	}

	/** Resolves the document URL against the resource URL or code base */
	public URL getDocumentURL(String url) {
		URL newPage = null;
		try {
			URL codeBase = phantom.getImageManager().getResourceURL();
			if (codeBase == null) {
				codeBase = phantom.getPhantomCodeBase();
			}

			// Construct the URL from the current codeBase and the resource name
			if (codeBase != null) {
				newPage = new URL(codeBase, url);
			} else {
				// If no codeBase - try class resource first
				if (url.startsWith("/")) {
					url = url.substring(1);
				}
				newPage = ClassLoader.getSystemResource(url);
				if (newPage == null) {
					newPage = new URL(url);
				}
			}
		} catch (final MalformedURLException e) {
			phantom.logEvent("getDocumentURL: Attempted to open " + url + ": " + e);
			return null;
		}
		return newPage;
	}

	public PFocusManager getFocusManager() {
		return focusManager;
	}

	private void createRuntime(final Transaction trans) {
		final int index = trans.readByte();
		final ClientSettings rt = runtimes[index] = new ClientSettings(this, index, trans);
		if (rt.hasExtendedProtocol()) {
			enterTerminalMode();
			currentRuntime = rt;
		} else {
			currentRuntime = rt;
			if (!rt.hasApplicationPanel() && currentSession == null) {
				currentSession = sessions[0] = new Session(this, 0, 0);
			}
			if (rt.resetsFontRatio()) {
				// Reset font size to 100% (default)
				fontRatioWidth = 100;
				baseHeight = 100;
				FontManager.getInstance().resetFonts();

				if (Plaf.isMac) {
					fontRatioHeight = 123;
					baseHeight = 123;
				}
			}
			setLockState(true);

			// Ensure DDE Server is created if applicable
			if (phantom.getDdeName() != null) {
				ensureDdeServer();
			}
		}
	}

	private void forwardToRuntime(final Transaction trans) {
		final int index = trans.readByte();
		runtimes[index].updateConfig(trans);
	}

	private void switchRuntime(final Transaction trans) {
		final int index = trans.readByte();
		final ClientSettings rt = runtimes[index];
		if (rt.hasExtendedProtocol()) {
			enterTerminalMode();
		} else if (inTerminalMode) {
			pendingRuntime = rt;
		}
		currentRuntime = rt;
	}

	private void enterTerminalMode() {
		if (phantom.multipleTerminals) {
			return;
		}
		if (inTerminalMode) {
			return;
		}

		inTerminalMode = true;

		pendingSession = currentSession;
		pendingApplicationPanel = applicationPanel;
		applicationPanel = null;

		for (int i = 9; i >= 0; i--) {
			savedSessions[i] = sessions[i];
			sessions[i] = null;
		}
		// Terminal gets its own session
		currentSession = sessions[0] = new Session(this, 0, 0);

		pendingRuntime = currentRuntime;
	}

	private void handleServerClose(final Transaction trans) {
		if (reconnectToken != null || savedReconnectToken != null) {
			if (reconnectToken != null) {
				phantom.logConsole("Server sent close client connection, removing reconnection support");
			}
			reconnectToken = null;
			savedReconnectToken = null;
		}

		if (currentSession != null) {
			final int panelCnt = currentSession.getPanelCount();
			if (panelCnt > 0) {
				final PPanel app = currentSession.getPanel(panelCnt - 1);
				if (app != null) {
					app.markDisposeInProgress();
				}
			}
		}

		// Show the message if there is no transaction or the server asks for it
		if (trans == null || trans.readByte() > 0) {
			if (!phantom.isEditor()) {
				phantom.logConsole("Server has closed session");
				phantom.showMessageDialog(getMessageBoxParent(), LocalizedText.getText(16),
						LocalizedText.getText(15), JOptionPane.WARNING_MESSAGE);
			}
		}

		phantom.exitMessage(null);
	}

	public void setLock() {
		setLockState(true);
	}

	public void clearLock() {
		setLockState(false);
		selectTopmostPanel();
	}

	private void showMessageBoxFromTransaction(final Transaction trans, final boolean blocking) {
		final int msgIcon = trans.readByte();
		final int btnGroup = trans.readByte();
		String title = trans.readString(); // title
		if (title.isEmpty()) {
			title = currentRuntime != null
					? currentRuntime.getConfigData()
					: LocalizedText.getText(14);
		}
		messageBox(blocking, msgIcon, btnGroup, title, trans.readString(), true);
	}

	public void messageBox(final boolean blockAll, final int iconType, final int buttonCode,
			final String title, final String text) {
		messageBox(blockAll, iconType, buttonCode, title, text, true);
	}

	private static final String getButtonLabel(final int code) {
		return "      " + LocalizedTextStrings.get(code) + "      ";
	}

	/**
	 * Shows a message box. If blocking, shows the buttons of the button code, returns the selected
	 * button and optionally sends it to the server.
	 */
	public int messageBox(final boolean block, final int iconType, final int buttonCode,
			final String title, final String text, final boolean sendReply) {

		int type = -1;
		switch (iconType) {
			case 1:
				type = JOptionPane.INFORMATION_MESSAGE;
				break;
			case 2:
				type = JOptionPane.QUESTION_MESSAGE;
				break;
			case 3:
				type = JOptionPane.WARNING_MESSAGE;
				break;
			case 4:
				type = JOptionPane.ERROR_MESSAGE;
				break;
		}

		int selResult = 0;
		if (!block) {
			phantom.showMessageDialog(getMessageBoxParent(), text, title, type);
		} else {
			final String[] buttons = { getButtonLabel(12), getButtonLabel(13),
					getButtonLabel(14), getButtonLabel(15),
					getButtonLabel(16), getButtonLabel(17),
					getButtonLabel(18) };

			// Buttons to show in given order
			String[] options;
			switch (buttonCode) {
				case 0:
					options = new String[] { buttons[0] };
					break;
				case 1:
					options = new String[] { buttons[1] };
					break;
				case 2:
					options = new String[] { buttons[1], buttons[0] };
					break;
				case 3:
					options = new String[] { buttons[2] };
					break;
				case 4:
					options = new String[] { buttons[2], buttons[0] };
					break;
				case 5:
					options = new String[] { buttons[3], buttons[4] };
					break;
				case 6:
					options = new String[] { buttons[3], buttons[4], buttons[0] };
					break;
				case 7:
					options = new String[] { buttons[5], buttons[0] };
					break;
				case 8:
					options = new String[] { buttons[5], buttons[6], buttons[0] };
					break;
				default:
					options = new String[] { buttons[1] };
					break;
			}
			selResult = phantom.showOptionDialog(getMessageBoxParent(), text, title,
					JOptionPane.DEFAULT_OPTION, type, null, options, options[0]);
			if (selResult >= 0) {
				// Convert selected option to its button number (starting with 1)
				for (int i = 0; i <= 6; i++) {
					if (options[selResult] == buttons[i]) {
						selResult = i + 1;
						break;
					}
				}
			} else {
				selResult = 1; // Dialog closed
			}

			if (!phantom.isEditor()) {
				selectTopmostPanel();
			}

			if (sendReply) {
				final Transaction reply = new Transaction();
				reply.appendByte(3);
				final Transaction subreply = new Transaction();
				subreply.appendByte(0);
				subreply.appendByte(selResult);
				reply.appendSubTransaction(subreply);
				phantom.sendTransaction(reply);
			}
		}

		// Bring owner to front
		if (!phantom.isEditor()) {
			Window owner = null;
			if (!applicationVisible) {
				owner = (Window) terminal.getFrame();
			} else if (applicationPanel == null && currentSession != null) {
				final int last = currentSession.getPanelCount() - 1;
				if (last >= 0) {
					final PPanel p = currentSession.getPanel(last);
					if (p != null) {
						final Container frame = p.getFrame();
						if (frame instanceof Window) {
							owner = (Window) frame;
						}
					}
				}
			}
			if (owner != null) {
				owner.toFront();
			}
		}
		return selResult;
	}

	/** Handle Clipboard-access */
	private void handleClipboard(final Transaction trans) {
		switch (trans.readByte()) {
			case 0:
				String str = Plaf.getClipboardString();
				if (str == null) {
					str = "";
				}
				final Transaction reply = new Transaction();
				reply.appendByte(3);
				final Transaction subreply = new Transaction();
				subreply.appendByte(1);
				subreply.appendString(str);
				reply.appendSubTransaction(subreply);
				phantom.sendTransaction(reply);
				break;
			case 1:
				Plaf.setClipboard(trans.readString());
				break;
		}
	}

	private void focusMenuBar() {
		if (applicationPanel == null) {
			return;
		}
		final JMenuBar menu = applicationPanel.getMenu().getMenuBar(false);
		if (menu != null) {
			menu.grabFocus();
		}
	}

	/** Returns the first layer of the group of ten layers containing the given layer */
	private static final int layerBase(final int selLayer) {
		return (selLayer - 1) / 10 * 10 + 1;
	}

	/** Select specified session */
	private void selectSession(final int index) {
		PPanel activePanel = applicationPanel;
		if (activePanel == null) {
			activePanel = pendingApplicationPanel;
		}
		final JDesktopPane deskTop = (JDesktopPane) activePanel.getContainer();
		final Session s = sessions[index];
		// Find the first panel frame of the session
		PanelFrame selFrame = null;

		final int pCount = s.getPanelCount();
		for (int i = 0; i < pCount; i++) {
			final PPanel panel = s.getPanel(i);
			if (panel == null) {
				continue;
			}
			final Container c = panel.getFrame();
			if (c instanceof PanelFrame) {
				selFrame = (PanelFrame) c;
			}
			break;
		}
		resetLayers();
		if (selFrame == null) {
			// Do nothing if the session has no frame
			return;
		}

		// Move the layers of the session to the top layers
		final int origLayer = layerBase(JLayeredPane.getLayer(selFrame));
		moveLayerComponents(deskTop, origLayer, 121);
		final TraceInterface trc = phantom.getTraceInterface();
		if (trc != null) {
			trc.onSessionSelected(index);
		}
	}

	/** Restore session/panel selection layers */
	private void resetLayers() {
		if (applicationPanel == null) {
			return;
		}
		focusMenuBar();
		final JDesktopPane deskTop = (JDesktopPane) applicationPanel.getContainer();

		// Compact the session layers starting at layer 1
		final int origLayer = deskTop.lowestLayer();
		if (deskTop.getComponentCount() > 0) {
			moveLayers(deskTop, origLayer, 1);
			deskTop.revalidate();
		}
	}

	/**
	 * Moves each used group of ten layers up to 121 to consecutive groups starting at newLayer.
	 */
	private void moveLayers(final JDesktopPane deskTop, final int origLayer, int newLayer) {
		final int startLayer = layerBase(origLayer);
		for (int i = startLayer; i <= 121; i += 10) {
			// Move all components in this group, if any was moved use the next group
			if (moveLayerComponents(deskTop, i, newLayer)) {
				newLayer += 10;
			}
		}
	}

	/** Moves the components of ten layers to the ten layers at newlayer; true if any was moved */
	private boolean moveLayerComponents(final JDesktopPane deskTop, final int layer,
			final int newlayer) {

		int curLayer;
		Component[] comp;
		boolean found = false;

		for (int i = 0; i < 10; i++) {
			curLayer = layer + i;
			comp = deskTop.getComponentsInLayer(curLayer);
			if (comp == null || comp.length <= 0) {
				continue;
			}
			for (int j = 0; j < comp.length; j++) {
				if (comp[j] == null) {
					continue;
				}
				found = true;
				deskTop.setLayer(comp[j], newlayer + i);
			}
		}
		return found;
	}

	private void createSession(final Transaction trans) {
		final int sessionIndex = trans.readByte();
		resetLayers();
		if (sessions[sessionIndex] != null) {
			phantom.logEvent("Create session " + sessionIndex + " was already busy!");
		}
		final int id = trans.readLong();
		currentSession = new Session(this, sessionIndex, id);
		sessions[sessionIndex] = currentSession;
	}

	private void destroySession(final Transaction trans) {
		final int sessionIndex = trans.readByte();
		if (currentSession == sessions[sessionIndex]) {
			currentSession = null;
		}
		sessions[sessionIndex].closeAllPanels();
		sessions[sessionIndex] = null;
		selectTopmostPanel();
	}

	private void activateSession(final Transaction trans) {
		final int sessionIndex = trans.readByte();

		final boolean oldLockState = locked;
		suspendLock = locked;
		setLock();
		selectSession(sessionIndex);
		currentSession = sessions[sessionIndex];
		setLockState(oldLockState); // Old locking
		suspendLock = false;
		selectTopmostPanel();
	}

	/** Find the panel frame at the topmost position. */
	public Component getTopMostPanel() {
		final Session session = currentSession;
		if (session != null) {
			final int len = session.getPanelCount();
			if (len > 0) {
				final PPanel topMostPanel = session.getPanel(len - 1);
				if (topMostPanel != null) {
					return topMostPanel.getFrame();
				}
			}
		}
		if (applicationPanel != null) {
			return applicationPanel.getFrame();
		}
		return null;
	}

	/** Selects the topmost panel on the dispatch thread */
	void refreshSelection() {
		if (EventQueue.isDispatchThread()) {
			selectTopmostPanel();
		} else {
			EventQueue.invokeLater(() -> selectTopmostPanel());
		}
	}

	/** Selects the topmost panel and returns its frame or container. */
	public Container selectTopmostPanel() {
		Container topMostPanel = null;

		if (!applicationVisible && !inTerminalMode) {
			return topMostPanel;
		}
		JInternalFrame selFrame = null;
		if (applicationPanel == null) {
			if (currentSession != null) {
				final int len = currentSession.getPanelCount();
				if (len > 0) {
					final PPanel topMostPanel2 = currentSession.getPanel(len - 1);
					if (topMostPanel2 != null) {
						final Container frame = topMostPanel2.getFrame();
						if (frame instanceof JInternalFrame) {
							selFrame = (JInternalFrame) frame;
							// With only one panel in terminal mode, select the terminal frame
							if (inTerminalMode && len == 1) {
								if (terminal != null) {
									final Container t = terminal.getFrame();
									if (t instanceof JInternalFrame) {
										selFrame = (JInternalFrame) t;
										topMostPanel = selFrame;
									}
								}
							}
						} else {
							if (len == 1 && phantom.isEditor()) {
								return null;
							}
							topMostPanel = topMostPanel2.getFrame();
							topMostPanel2.resetDefaultFocus();
						}
					}
				}
			}
		} else {
			final JDesktopPane desktop = (JDesktopPane) applicationPanel.getContainer();
			if (desktop != null) {
				final int selLayer = desktop.highestLayer();
				if (selLayer > 0) {
					final Component comp[] = desktop.getComponentsInLayer(selLayer);
					if (comp != null && comp.length != 0) {
						if (comp[0] != null && comp[0] instanceof JInternalFrame) {
							selFrame = (JInternalFrame) comp[0];
							topMostPanel = selFrame;
						}
					}
				}
			}
		}
		if (selFrame == null) {
			if (applicationPanel != null) {
				topMostPanel = applicationPanel.getContainer();
				if (topMostPanel != null) {
					((JComponent) topMostPanel).grabFocus();
				}
			}
			return topMostPanel;
		}
		activateFrame(selFrame);
		if (selFrame instanceof PanelFrame) {
			final PPanel panel = ((PanelFrame) selFrame).getPanel();
			if (panel != null) {
				topMostPanel = panel.getFrame();
				panel.resetDefaultFocus();
			}
		} else if (applicationPanel == null && currentSession != null) {
			final int len = currentSession.getPanelCount();
			if (len > 0) {
				final PPanel topMostPanel2 = currentSession.getPanel(len - 1);
				if (topMostPanel2 != null) {
					if (len > 1 || !inTerminalMode) {
						topMostPanel = topMostPanel2.getFrame();
						topMostPanel2.resetDefaultFocus();
					}
				}
			}
		}
		return topMostPanel;
	}

	/** Selects the internal frame and activates it in its desktop manager */
	void activateFrame(final JInternalFrame selFrame) {
		try {
			selFrame.setSelected(true);
			selFrame.getDesktopPane().getDesktopManager().activateFrame(selFrame);
		} catch (final PropertyVetoException e) {
		}
	}

	/**
	 * Creates the application panel, or a panel of the current session.
	 */
	private void createApplicationPanel(final Transaction trans) {
		PFocusManager.clearSelectedMenuPath();
		final int flags = trans.readByte();
		if ((flags & 3) == 2) {
			final boolean oldLock = locked;
			this.suspendLock = locked;
			setLockState(false);
			applicationPanel = createPanel((Session) null, 0);
			applicationPanel.createPanel(null, trans, flags);
			applicationPanel.setPanelLock(true);

			applicationPanel.displayPanel();
			if (!oldLock) {
				applicationPanel.setPanelLock(false);
			} else {
				setLock();
			}
			suspendLock = false;
			rootFrame = applicationPanel.getFrame();
			JOptionPane.setRootFrame((Frame) rootFrame);
		} else {
			forwardToCurrentSession(trans, flags);
		}

		try {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
		} catch (final SecurityException e) {
		}
	}

	private void forwardToCurrentSession(final Transaction trans, final int flags) {
		currentSession.openPanel(trans, flags);
	}

	private PPanel createPanel(final Session csession, final int index) {
		return new PPanel(this, csession, index);
	}

	/**
	 * Runs the transaction/code on the AWT thread (Event Dispatcher), blocking.
	 */
	private void runOnAwtThread(final int code, final Transaction trans) {
		Throwable ex = null;
		awtCommand = code;
		awtTransaction = trans;

		final boolean invokeImmediately = EventQueue.isDispatchThread();
		try {
			if (invokeImmediately) {
				run();
			} else {
				EventQueue.invokeAndWait(this);
			}
		} catch (final InterruptedException e) {
			ex = e;
		} catch (final InvocationTargetException ite) {
			ex = ite.getTargetException();
		}
		if (ex != null) {
			phantom.logInternalProgramError(ex);
		}
		// Free mem
		awtTransaction = null;
		// Wait until pending events are dispatched (non-dispatcher threads only)
		if (!invokeImmediately) {
			synchronized (awtLock) {
				awtCommand = -1;
				EventQueue.invokeLater(this);
				try {
					awtLock.wait();
				} catch (final Exception e) {
				}
			}
		}
	}

	/** Handles the forwarded transaction on the AWT thread */
	@Override
	public void run() {
		try {
			final Transaction atrans = awtTransaction;
			awtTransaction = null;
			socketReaderThread = Thread.currentThread();
			processInboundTransactionAWT(awtCommand, atrans);
		} catch (final Throwable th) {
			phantom.logInternalProgramError(th);
		}
	}

	/** Process all codes forwarded to the AWT thread */
	protected boolean processInboundTransactionAWT(final int code, final Transaction trans) {
		switch (code) {
			case -1:
				// Wakes the waiting thread
				synchronized (awtLock) {
					awtLock.notifyAll();
				}
				break;

			case 10:
				setLock();
				break;

			case 11:
				clearLock();
				break;

			case 15:
				displayTerminal(trans);
				break;

			case 17:
				hideTerminal(trans.getRemainingReadSize() > 0 ? trans.readBoolean() : false);
				break;

			case 20:
				createSession(trans);
				break;

			case 21:
				destroySession(trans);
				break;

			case 22:
				activateSession(trans);
				break;

			case 31:
				PPanel panel = getPanelForTransaction(trans);
				if (panel != null) {
					panel.readStateUpdate(trans);
				}
				break;

			case 32:
				// Close all panels after index
				final int index = trans.readByte();
				currentSession.trimPanels(index);
				break;

			case 33:
				final int pindex = trans.readByte();
				currentSession.removePanel(pindex);
				break;

			case 34:
				forwardToSession(trans);
				break;

			default:
				phantom.logEvent("Invalid AWT-transaction (" + code + ") received!");
				return false;
		}
		return true;
	}

	/** Find target panel of a state update */
	private PPanel getPanelForTransaction(final Transaction trans) {
		PPanel panel = null;
		final int sessionIndex = trans.readByte() - 1;
		if (sessionIndex == -1) {
			// Application panel, may be null
			panel = applicationPanel;
		} else {
			final Session session = sessions[sessionIndex];
			final int pindex = trans.readByte();
			if (session != null) {
				panel = session.getPanel(pindex);
			}
		}
		return panel;
	}

	private void handlePanelUpdate(final Transaction trans) {
		final PPanel panel = getTargetPanel(trans);
		if (panel != null) {
			panel.printPanel();
		}
	}

	private void handlePanelChange(final Transaction trans) {
		final PPanel panel = getTargetPanel(trans);
		if (panel != null) {
			panel.onControlCommand(trans);
			refreshSelection();
		}
	}

	private void handlePanelData(final Transaction trans) {
		final PPanel panel = getTargetPanel(trans);
		if (panel != null) {
			panel.onControlValue(trans);
		}
	}

	/** Handles font dialog */
	private void handleFontDialog(final Transaction trans) {
		Transaction reply;
		Transaction subreply;

		switch (trans.readByte()) {
			case 1:
				final int focus = trans.readByte() - 1;
				fontSelector = new PrintSurface(this, false, focus);
				reply = new Transaction();
				reply.appendByte(3);
				subreply = new Transaction();
				subreply.appendByte(2);
				if (fontSelector.isOpen()) {
					subreply.appendByte(2);
					subreply.appendLong(fontSelector.getFontStyle());
					subreply.appendLong(fontSelector.getFontSize());
					subreply.appendLong(fontSelector.getFontColor());
					final String[] fonts = Plaf.getAvailableFonts();
					final int len = fonts.length;
					subreply.appendShort(len);
					for (int i = 0; i < len; ++i) {
						subreply.appendString(fonts[i]);
					}
				} else {
					subreply.appendByte(0);
				}
				reply.appendSubTransaction(subreply);
				phantom.sendTransaction(reply);
				break;

			case 3:
				reply = new Transaction();
				reply.appendByte(3);
				subreply = new Transaction();
				subreply.appendByte(2);
				if (fontSelector != null) {
					if (fontSelector.isOpen()) {
						fontSelector.processCommands(trans, 254);
						fontSelector = null;
						subreply.appendByte(5);
					} else {
						subreply.appendByte(0);
					}
				} else {
					subreply.appendByte(0);
				}
				reply.appendSubTransaction(subreply);
				phantom.sendTransaction(reply);
				refreshSelection();
				break;

			case 4:
				reply = new Transaction();
				reply.appendByte(3);
				subreply = new Transaction();
				subreply.appendByte(2);
				if (fontSelector != null) {
					if (fontSelector.isOpen()) {
						fontSelector.close();
						fontSelector = null;
						subreply.appendByte(6);
					} else {
						subreply.appendByte(0);
					}
				} else {
					subreply.appendByte(0);
				}
				reply.appendSubTransaction(subreply);
				phantom.sendTransaction(reply);
				refreshSelection();
				break;

			case 7:
				reply = new Transaction();
				reply.appendByte(3);
				subreply = new Transaction();
				subreply.appendByte(2);
				if (fontSelector != null) {
					if (fontSelector.isOpen()) {
						fontSelector.processCommands(trans, 252);
						subreply.appendByte(9);
					} else {
						subreply.appendByte(0);
					}
				} else {
					subreply.appendByte(0);
				}
				reply.appendSubTransaction(subreply);
				phantom.sendTransaction(reply);
				break;

			case 8:
				reply = new Transaction();
				reply.appendByte(3);
				subreply = new Transaction();
				subreply.appendByte(2);
				if (fontSelector != null) {
					if (fontSelector.isOpen()) {
						fontSelector.processCommands(trans, 253);
						subreply.appendByte(10);
					} else {
						subreply.appendByte(0);
					}
				} else {
					subreply.appendByte(0);
				}
				reply.appendSubTransaction(subreply);
				phantom.sendTransaction(reply);
				break;
		}
	}

	/** Creates the DDE server if applicable */
	private void ensureDdeServer() {
		handleDde(null);
	}

	/** Handle a DDE command (or simply create DDE server instance) */
	private void handleDde(final Transaction trans) {
		if (ddeServer == null) {
			// Load ddeServer (32-bit Windows only)
			try {
				if (Plaf.is64bit || !Plaf.isWindows) {
					throw new Exception();
				}
				final ClassLoader ldr = getClass().getClassLoader();
				final Class<?> ddeClass = ldr != null
						? Class.forName("se.zenmelia.phantom.client.dde.DDEServer", true, ldr)
						: Class.forName("se.zenmelia.phantom.client.dde.DDEServer");
				ddeServer = (DdeInterface) ddeClass.getDeclaredConstructor().newInstance();
			} catch (final Throwable e) {
				sendDdeReply(0); // not activated
				if (trans != null) {
					trans.skipBytes(trans.getRemainingReadSize());
				}
				return;
			}
			ddeServer.initiate(this, phantom.getDdeName());
		}
		if (trans != null) {
			ddeServer.serverTransaction(trans);
		}
	}

	/** Called from DDE-runtime */
	public void sendDdeReply(final int code) {
		final Transaction reply = new Transaction();
		reply.appendByte(3);
		final Transaction subreply = new Transaction();
		subreply.appendByte(3);
		subreply.appendLong(code);
		reply.appendSubTransaction(subreply);
		phantom.sendTransaction(reply);
	}

	/** Called from DDE-runtime, sends a complete transaction */
	public void ddeEvent(final Transaction compositeTrans) {
		phantom.sendTransaction(compositeTrans);
	}

	/** Passes the reply from host to the DDE server */
	private void handleDdeReply(final Transaction trans) {
		final String data = trans.readString();
		ddeServer.serverReply(data);
	}

	/** Handles a command execution request */
	private void handleExecute(final Transaction trans) {
		switch (trans.readUShort()) {
			case 0:
				executeCommand(trans.readBoolean(), trans.readString(), null);
				break;

			case 1:
				executeCommand(trans.readBoolean(), trans.readString(), trans.readString());
				break;

			default:
				// Unknown - must respond
				sendExecuteResult(-1, null);
				break;
		}
	}

	/**
	 * Runs a command. With a script, the last word of the command is the file the script is written
	 * to before running.
	 */
	private void executeCommand(final boolean noWait, String command, final String script) {
		final Transaction out = new Transaction();

		int exitCode = -1;

		try {
			final File tempFile;
			if (script != null) {
				int sep = command.lastIndexOf(' ');
				String filename = command;
				if (sep >= 0) {
					filename = command.substring(sep + 1);
				}
				tempFile = new File(filename);
				final BufferedWriter writer = new BufferedWriter(new FileWriter(tempFile));
				try {
					final StringTokenizer st = new StringTokenizer(script, "\n", false);
					while (st.hasMoreTokens()) {
						// Strip the CR of CR-NL line ends
						String line = st.nextToken();
						if ((sep = line.lastIndexOf('\r')) >= 0) {
							line = line.substring(0, sep);
						}
						writer.write(line);
						writer.newLine();
					}
					writer.close();
				} catch (final Exception e) {
					try {
						writer.close();
					} catch (final Exception e2) {
					}
					throw e;
				}
			} else {
				tempFile = null;
			}

			// Start the process and stream readers, handle nowait
			final ProcessBuilder pb = new ProcessBuilder(Utilities.parseArgs(command));
			final Process p = pb.start();

			final StreamCollector inReader = new StreamCollector(phantom, p.getInputStream());
			final StreamCollector errReader = new StreamCollector(phantom, p.getErrorStream());

			exitCode = noWait ? 0 : p.waitFor();
			if (tempFile != null) {
				if (!noWait) {
					tempFile.delete();
				} else {
					// Delete file as soon as process completes, in background
					new Thread(() -> {
						try {
							p.waitFor();
						} catch (final Exception e) {
						}
						tempFile.delete();
					}, "SmProc").start();
				}
			}
			if (noWait) {
				out.appendString("");
				out.appendString("");
			} else {
				out.appendString(inReader.awaitOutput());
				out.appendString(errReader.awaitOutput());
			}
		} catch (final Throwable t) {
			out.appendString("Error executing \"" + command + "\": " + t);
			out.appendString(script != null ? script : "");
		}
		sendExecuteResult(exitCode, out);
	}

	/** Sends the execution result */
	private void sendExecuteResult(final int exitCode, final Transaction out) {
		final Transaction reply = new Transaction();
		reply.appendByte(3);
		final Transaction subreply = new Transaction();
		subreply.appendByte(4);
		subreply.appendLong(exitCode);
		subreply.appendDataFromTransaction(out);
		reply.appendSubTransaction(subreply);
		phantom.sendTransaction(reply);
	}

	/**
	 * Sets the owner for the next dialog and message box.
	 */
	public void setNextDialogOwner(final Container owner) {
		nextDialogOwner = owner;
		nextMessageBoxOwner = owner;
	}

	public Container getNextDialogOwner() {
		return nextDialogOwner;
	}

	public void clearNextMessageBoxOwner() {
		nextMessageBoxOwner = null;
	}

	public boolean areTooltipsDisplayed() {
		return tooltipsEnabled;
	}

	/** Reads a string list as combo strings, see readStringList */
	ComboString[] readComboStrings(final Transaction trans, final ComboString[] oldContents) {
		String[] oldArray = null;
		if (oldContents != null) {
			final int len = oldContents.length;
			oldArray = new String[len];
			for (int i = len; --i >= 0;) {
				oldArray[i] = oldContents[i].toString();
			}
		}
		final String[] newStrings = readStringList(trans, oldArray);
		if (oldArray == newStrings) {
			// No change
			return oldContents;
		}
		if (newStrings == null) {
			return null;
		}
		final int len = newStrings.length;
		if (len == 0) {
			return ComboString.EMPTY;
		}
		final ComboString[] newCombo = new ComboString[len];
		for (int i = len; --i >= 0;) {
			newCombo[i] = new ComboString(newStrings[i]);
		}
		return newCombo;
	}

	/**
	 * Reads a string list: none, unchanged, new, cached or new and cached.
	 */
	String[] readStringList(final Transaction trans, final String[] oldArray) {
		final int code = trans.readByte();
		switch (code) {
			case 0:
				return null;

			case 1:
				// Same as previous
				return oldArray;

			case 2:
				// New array given
				final int len = trans.readUnsigned();
				final String[] array = new String[len];
				for (int i = 0; i < len; ++i) {
					array[i] = trans.readString();
				}
				return array;

			case 254:
				// Get cached
				final int index2 = trans.readSigned();
				final String[] list2 = cachedLists.get(index2);
				if (list2 == null) {
					phantom.logEvent("getCacheList: cached list " + index2 + " not in cache");
				}
				return list2;

			case 255:
				// New - put in cache
				final int index3 = trans.readSigned();
				final int size3 = trans.readUnsigned();
				final String[] newArray3 = new String[size3];
				cachedLists.put(index3, newArray3);
				for (int i = 0; i < size3; ++i) {
					newArray3[i] = trans.readString();
				}
				return newArray3;

			default:
				phantom.logEvent("getCacheList: invalid code " + code);
				return null;
		}
	}

	/** Creates a remote socket with a new serial */
	public RemoteSocket newRemoteSocket(final String host, final int port) {
		final RemoteSocket s;
		synchronized (this) {
			++socketSerial;
			socketSerial &= 0xFFFFFF;
			s = new RemoteSocket(this, socketSerial, host, port);
			if (remoteSockets == null) {
				remoteSockets = new HashMap<>();
			}
			remoteSockets.put(socketSerial, s);
		}
		return s;
	}

	/** Returns tunnel ports */
	public TunnelPort[] getTunnels() {
		final TunnelPort[] list;
		synchronized (this) {
			if (tunnelPorts == null) {
				list = new TunnelPort[0];
			} else {
				list = tunnelPorts.values().toArray(new TunnelPort[tunnelPorts.size()]);
			}
		}
		return list;
	}

	/** Opens a new tunnel to specified server */
	public TunnelPort createTunnel(final int port, final String host) throws IOException {
		final TunnelPort tp;
		synchronized (this) {
			if (tunnelPorts == null) {
				tunnelPorts = new HashMap<>();
			}
			if (tunnelPorts.get(port) != null) {
				throw new IOException("Tunnel already open");
			}
			tp = new TunnelPort(this, port, host);
			tunnelPorts.put(port, tp);
			phantom.logEvent("Socket tunnel opened to " + host + ':' + port);
		}
		return tp;
	}

	/** Closes a tunnel that is currently open */
	public void closeTunnel(final int port) throws IOException {
		if (tunnelPorts != null) {
			TunnelPort tp;
			synchronized (this) {
				tp = tunnelPorts.remove(port);
			}
			if (tp != null) {
				tp.close();
				phantom.logEvent("Socket tunnel to " + tp.destination + ':' + tp.port + " closed");
				return;
			}
		}
		throw new IOException("Tunnel not open");

	}

	/** Handles remote socket transactions */
	private void handleSocketTransaction(final Transaction in) {
		final int code = in.readByte();
		switch (code) {
			case 1:
				final RemoteSocket s = getRemoteSocket(in);
				if (s != null) {
					s.markOpened();
				}
				break;

			case 2:
				final RemoteSocket s2 = getRemoteSocket(in);
				if (s2 != null) {
					s2.handleData(in);
				}
				break;

			case 3:
				final RemoteSocket s3 = getRemoteSocket(in);
				final int errCode = in.readByte();
				final String status = in.readString();
				final String message = in.readString();
				if (s3 != null) {
					s3.handleException(errCode, status, message);
				}
				break;

			case 4:
				// Remove the socket from the list
				synchronized (this) {
					final int serial = in.readUnsigned();
					if (remoteSockets.remove(serial) == null) {
						phantom.logEvent("RemoteSocket: cannot find serial " + serial);
					}
				}
				break;

			default:
				phantom.logEvent("Unknown socket trans " + code);
		}
	}

	/** Find existing by serial */
	private synchronized RemoteSocket getRemoteSocket(final Transaction in) {
		final int serial = in.readUnsigned();
		return remoteSockets.get(serial);
	}

	/**
	 * A session with its stack of panels.
	 */
	public class Session implements PropertyChangeListener, Runnable {
		// 0..9
		private final int index;
		private final SessionManager manager;
		private final int serial;
		private int stdMenuHeight;
		private final PPanel panels[];

		private int panelCount;
		private PPanel pendingPanel;
		private int panelIndex;
		private boolean lockedOnCreate;

		private Session(final SessionManager manager, final int index, final int serial) {
			panels = new PPanel[11];
			this.serial = serial;
			this.manager = manager;
			this.index = index;
		}

		int getSerial() {
			return serial;
		}

		public int getIndex() {
			return index;
		}

		public int getPanelCount() {
			return panelCount;
		}

		public PPanel getPanel(final int index) {
			return panels[index];
		}

		private void openPanel(final Transaction trans, final int flags) {
			Container parent = null;
			if ((flags & 1) == 0) {
				// Replaces the main panel of the session
				final PPanel parentP = panels[0];
				if (parentP != null) {
					parent = parentP.getFrame();
				}
				panelIndex = 0;
				panelCount = 1;
			} else {
				// Use saved parent if any
				parent = nextDialogOwner;
				if (parent != null) {
					nextDialogOwner = null;
					panelIndex = panelCount;
					++panelCount;
				} else {
					if (panelCount == 0) {
						panelIndex = 1;
						panelCount = 2;
					} else {
						panelIndex = panelCount;
						++panelCount;
						final PPanel parentP = panels[panelIndex - 1];
						if (parentP != null) {
							parent = parentP.getFrame();
							if (terminal != null && panels[0] != null
									&& panels[0].getRuntime().hasExtendedProtocol()) {
								final Container term = terminal.getFrame();
								if (panelIndex == 1 && term != null) {
									parent = term;
								}
							}
						}
					}
				}
			}
			final PPanel old = panels[panelIndex];
			if (old != null) {
				old.markDisposeInProgress();
			}
			lockedOnCreate = locked;

			suspendLock = locked;
			setLockState(false);
			pendingPanel = createPanel(this, panelIndex);
			pendingPanel.createPanel(parent, trans, flags);
			pendingPanel.setPanelLock(true);
			suspendLock = false;

			if (pendingPanel.getRuntime().hasExtendedProtocol() && pendingPanel.isMainPanel() && !phantom.multipleTerminals) {
				if (old != null) {
					old.disposeControls();
				}
				// Activate immediately
				panels[panelIndex] = pendingPanel;
				pendingPanel.setPanelLock(false);
				pendingPanel = null;
				trans.skipBytes(trans.getRemainingReadSize());
				if (lockedOnCreate) {
					setLock();
				}
			} else {
				// Display the panel on the event queue
				final boolean invokeImmediately = EventQueue.isDispatchThread();
				try {
					if (invokeImmediately) {
						run();
					} else {
						EventQueue.invokeAndWait(this);
					}
				} catch (final Throwable e) {
					SessionManager.this.phantom.logInternalProgramError(e);
				}
				final Container frame = pendingPanel.getFrame();
				pendingPanel = null;
				if (!invokeImmediately) {
					synchronized (awtLock) {
						EventQueue.invokeLater(this);
						try {
							awtLock.wait();
						} catch (final Exception ex) {
						}
					}
				}
				if (frame instanceof JDialog) {
					SessionManager.this.phantom.notifyModalPanelCreation((JDialog) frame);
				}
			}
		}

		@Override
		public void run() {
			if (pendingPanel == null) {
				synchronized (awtLock) {
					awtLock.notifyAll();
				}
				return;
			}
			pendingPanel.displayPanel();
			final boolean exists = panels[panelIndex] != null;
			panels[panelIndex] = pendingPanel;
			if (lockedOnCreate) {
				setLock();
			} else {
				pendingPanel.setPanelLock(false);
			}
			if (pendingPanel.isChild()) {
				final JInternalFrame rawFrame = (JInternalFrame) pendingPanel.getFrame();
				if (!exists) {
					rawFrame.addPropertyChangeListener(this);
				}
				manager.activateFrame(rawFrame);
			}
		}

		private void closePanel(final int index) {
			final PPanel old = panels[index];
			if (old == null) {
				return;
			}
			final Container rawFrame = panels[index].getFrame();
			panels[index].closePanelFrame();
			panels[index] = null;
			if (rawFrame instanceof JInternalFrame) {
				((JInternalFrame) rawFrame).removePropertyChangeListener(this);
			}
		}

		private void trimPanels(int panelCount2) {
			if (panelCount2 == 0) {
				panelCount2 = 1;
			}
			while (panelCount > panelCount2) {
				closePanel(--panelCount);
			}
		}

		/** Closes the panel and moves the following panels down */
		private void removePanel(final int index) {
			closePanel(index);
			for (int i = index; i < panelCount - 1; ++i) {
				panels[i] = panels[i + 1];
				panels[i].setPanelIndex(i);
			}
			panels[panelCount - 1] = null;
			--panelCount;
		}

		private void closeAllPanels() {
			while (panelCount > 0) {
				closePanel(--panelCount);
			}
		}

		private void forwardToPanel(final Transaction trans) {
			final int index = trans.readByte();
			if (panels != null) {
				final PPanel paf = panels[index];
				if (paf != null) {
					paf.readControlUpdate(trans);
				}
			}
		}

		/**
		 * Listens for selection and iconification of JInternalFrame-panels.
		 */
		@Override
		public void propertyChange(final PropertyChangeEvent ev) {
			final JInternalFrame frame = (JInternalFrame) ev.getSource();
			JDesktopPane deskTop;
			deskTop = frame.getDesktopPane();

			int selLayer;
			final String propName = ev.getPropertyName();

			if ("selected".equals(propName)) {
				final boolean internallySelected = ((Boolean) ev.getNewValue()).booleanValue();
				if (internallySelected) {
					if (selectedFrame != null && selectedFrame != frame && selectedFrame.isSelected()) {
						try {
							selectedFrame.setSelected(false);
						} catch (final PropertyVetoException pvx) {
						}
					}
					if (currentSession != this) {
						focusMenuBar();
					}
					selectedFrame = frame;
					activateSessionFrame(frame);
				} else {
					resetLayers();
				}
			} else if ("icon".equals(propName)) {
				final boolean newvalue = ((Boolean) ev.getNewValue()).booleanValue();
				if (newvalue) {
					panels[panelCount - 1].saveFocusControl();
					focusMenuBar();
					resetLayers();
					// Hide the other panels of the session
					for (int i = 1; i < panelCount; ++i) {
						final JInternalFrame fr = (JInternalFrame) panels[i].getFrame();
						fr.setVisible(false);
						selLayer = 111 + i;
						deskTop.setLayer(fr, selLayer);
					}
					deskTop.setLayer(frame, 111);

					resetLayers();

					// Select the top panel of the topmost session that is not iconified
					int maxLayer = -1;
					JInternalFrame f = null;
					Session s;
					final int count = 10;
					for (int i = 0; i < count; ++i) {
						s = sessions[i];
						if (s == null || s.panelCount <= 0) {
							continue;
						}
						final PPanel panel = s.panels[0];
						if (panel == null) {
							continue;
						}
						final JInternalFrame intfrm = (JInternalFrame) panel.getFrame();
						if (!intfrm.isIcon()) {
							final int layer = intfrm.getLayer();
							if (layer > maxLayer) {
								maxLayer = layer;
								f = (JInternalFrame) s.panels[s.panelCount - 1].getFrame();
							}
						}
					}
					if (f != null) {
						try {
							f.setSelected(true);
						} catch (final Exception e) {
						}
					}
				} else { // restore
					focusMenuBar();
					resetLayers();
					for (int i = 0; i < panelCount; ++i) {
						final JInternalFrame intfrm = (JInternalFrame) panels[i].getFrame();
						if (intfrm != null) {
							if (i > 0) {
								intfrm.setVisible(true);
							}
							selLayer = 121 + i;
							deskTop.setLayer(intfrm, selLayer);
						}
					}
					resetLayers();
					if (panelCount > 0) {
						panels[panelCount - 1].restoreFocusControl();
					}
				}
			}
		}

		/** Makes this session current when one of its frames gets selected, and tells the server */
		private void activateSessionFrame(final JInternalFrame frame) {
			if (layerBase(JLayeredPane.getLayer(frame)) == 121) {
				return;
			}
			if (this == currentSession) {
				return;
			}

			setLock();

			selectSession(index);
			currentSession = this;
			setLock();

			final Transaction res2 = new Transaction();
			res2.appendByte(20);
			res2.appendByte(index);
			res2.appendLong(serial);
			phantom.sendTransaction(res2);
		}

		public int getStdMenuHeight() {
			return stdMenuHeight;
		}

		public void setStdMenuHeight(final int stdMenuHeight) {
			this.stdMenuHeight = stdMenuHeight;
		}
	}
}
