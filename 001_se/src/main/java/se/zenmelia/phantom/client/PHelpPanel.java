package se.zenmelia.phantom.client;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.border.SoftBevelBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

/**
 * The help panel control.
 */

class PHelpPanel extends JPanel implements HyperlinkListener {

	/**
	 * The window for the panel.
	 */

	private Window window;

	/**
	 * The editor pane control.
	 */

	private JEditorPane editorPane;

	/**
	 * The phantom component.
	 */

	private Phantom phantom;

	/**
	 * The window closer.
	 */

	private final WindowListener windowCloser = new WindowAdapter() {
		@Override
		public void windowClosing(WindowEvent e) {
			// Closing from the title bar goes through the same hide-and-dispose path as
			// closeWindow.
			closeWindow();
		}
	};

	// --- Constructor ---

	/**
	 * The window panel.
	 * 
	 * @param phantom
	 *            the phantom component
	 */

	PHelpPanel(Phantom phantom) {
		this.phantom = phantom;
	}

	/**
	 * Uses the session manager to resolve URL.
	 * 
	 * @param help
	 *            help key
	 * @return help URL
	 */

	private URL resolveDocument(String help) {
		return phantom.getSessionManager().getDocumentURL(help);
	}

	/**
	 * Creates the new help panel.
	 * 
	 * @param phantom
	 *            the phantom component
	 * @param help
	 *            help topic
	 */

	private PHelpPanel(Phantom phantom, String help) {

		this.phantom = phantom;

		// This constructor builds the content for one topic; the public constructor only holds the
		// phantom for showHelp.
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		setLayout(new BorderLayout());

		// Try to resolve help content

		URL url = resolveDocument(help);

		// Update gui

		if (url == null) {
			return;
		}

		try {
			// When loading fails, an empty pane is shown, so the window still opens and the error
			// goes to the log.
			editorPane = new JEditorPane(url);
		} catch (IOException ioException) {
			phantom.logEvent("PHelp: Error getting " + url + ": "
					+ ioException);
			editorPane = new JEditorPane();
		}

		editorPane.setEditable(false);
		editorPane.addHyperlinkListener(this);

		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED));
		JViewport viewPort = scrollPane.getViewport();
		viewPort.add(editorPane);
		viewPort.setBackingStoreEnabled(true);

		add(scrollPane, BorderLayout.CENTER);
	}

	/**
	 * Shows dialog with help text.
	 * 
	 * @param owner
	 *            owner frame
	 * @param help
	 *            help key
	 */

	void showHelp(JFrame owner, String help) {

		URL url = resolveDocument(help);

		// Update gui

		if (url == null) {
			return;
		}

		// When the platform can show the document itself, no internal window is created.
		if (Plaf.showDocument(url)) {
			return;
		}

		final String title = "Help - " + help;

		Window window = this.window;
		Container contentPane;

		// One help window is reused for each call, with its title and content replaced instead of
		// opening a new window.
		if (window == null) {

			// Without an owner, a standalone frame is used; otherwise a non-modal dialog owned by
			// that frame.
			if (owner == null) {
				JFrame frame = new JFrame(title);
				contentPane = frame.getContentPane();
				window = frame;
			}

			else {
				JDialog dialog = new JDialog(owner, title, false);
				contentPane = dialog.getContentPane();
				window = dialog;
			}

			this.window = window;
			window.addWindowListener(windowCloser);

			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			int dialogWidth = 350;
			int dialogHeight = 450;
			// The window is centered on the screen at a fixed 350 by 450 size.
			window.setBounds((screenSize.width - dialogWidth) / 2,
					(screenSize.height - dialogHeight) / 2, dialogWidth,
					dialogHeight);
		}

		else {

			if (window instanceof JFrame) {
				JFrame frame = (JFrame) window;
				frame.setTitle(title);
				contentPane = frame.getContentPane();
			}

			else {
				JDialog dialog = (JDialog) window;
				dialog.setTitle(title);
				contentPane = dialog.getContentPane();
			}

			contentPane.removeAll();
		}

		// Add help panel to window

		PHelpPanel helpPanel = new PHelpPanel(phantom, help);
		window.show();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(BorderLayout.CENTER, helpPanel);
		window.validate();
		window.repaint();
		helpPanel.repaint();
		// This assumes the topic resolves again here, since the new panel leaves editorPane null
		// when the URL is null.
		helpPanel.editorPane.grabFocus();
	}

	/**
	 * Closes the help window.
	 */

	private void closeWindow() {

		Window window = this.window;

		if (window != null) {
			window.setVisible(false);
			window.dispose();
			// Only the local copy is cleared, so this.window still refers to the disposed window
			// and later calls reuse it.
			window = null;
		}

	}

	// --- HyperLinkListener Methods ---

	/**
	 * Jumps to the destination document.
	 * 
	 * @param event
	 *            the event
	 */

	@Override
	public void hyperlinkUpdate(HyperlinkEvent event) {
		if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {

			JEditorPane pane = (JEditorPane) event.getSource();

			// Links aimed at frames are handled by the HTML document so only that frame changes.
			if (event instanceof HTMLFrameHyperlinkEvent) {
				HTMLFrameHyperlinkEvent linkEvent = (HTMLFrameHyperlinkEvent) event;
				((HTMLDocument) pane.getDocument())
						.processHTMLFrameHyperlinkEvent(linkEvent);
			} else {
				try {
					pane.setPage(event.getURL());
				} catch (Throwable t) {
					phantom.logEvent("PHelp: Hyperlink error " + t);
				}
			}
		}
	}
}
