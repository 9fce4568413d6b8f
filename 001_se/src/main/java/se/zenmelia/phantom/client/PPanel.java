/*
 * Builds one client panel window from server transaction data and relays user input back to the
 * server. createPanel reads the stream in a fixed order: icon, id, flags, title, layout, menus,
 * popup menus, controls. It then keeps the transaction so that displayPanel can read the rest, lay
 * out the panel and show it. So createPanel must run first. Depending on flags and the session, a
 * panel becomes a top-level frame, an internal frame on a desktop pane, a dialog, an embedded
 * application panel, or a notebook page; a page hands focus, keys, mouse and disposal to its host
 * control's panel. Outgoing events are encoded by createTransaction and issueUpdate, and incoming
 * updates are routed by index through readStateUpdate, readControlUpdate and the onControl
 * methods.
 */
package se.zenmelia.phantom.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import se.zenmelia.phantom.common.TerminalWindow;
import se.zenmelia.phantom.common.Transaction;
import se.zenmelia.phantom.common.Utilities;

/**
 * Serves as the veto listener on secondary internal frames, blocking maximize when the frame is
 * not maximizable. It is also the Runnable posted by onCloseWindow to send the exit event later,
 * and the close handler for its frame.
 */
public class PPanel implements VetoableChangeListener, Runnable, CloseWindow {
    private final Phantom phantom;
    protected Container panelFrame;
    private boolean disposeInProgress;
    /**
     * True only while displayPanel is inside showFrame, so code called during the first show can
     * tell it apart from later activity.
     */
    private boolean createInProgress = false;
    private boolean rememberPosition;
    private PControl savedFocusControl;
    /**
     * Bit 1 means ids are present in the stream (see hasIDs); bit 2 means exact layout. The value
     * is read in createPanel only when option bit 0x10 is set, or copied from the host panel in
     * setHostControl.
     */
    private int panelFlags;
    private PPanel activeSubPanel;
    private String panelID;
    /**
     * Starts true and is cleared only by createPanel, so a panel that never runs createPanel stays
     * a notebook page. Every method that delegates to hostControl when this is true needs
     * hostControl set, or it fails with NullPointerException.
     */
    private boolean noteBookPage = true;
    /**
     * Set by setDocked; once set, resetDefaultFocus returns true at once without moving focus.
     */
    private boolean docked;

    //////////////////////////////////////////////////////////////////////////////////
    // methods - construction
    //////////////////////////////////////////////////////////////////////////////////

    PPanel(SessionManager sesMan, SessionManager.Session session, int index_) {
	sessionManager = sesMan;
	phantom	= sesMan.getPhantomApplet();
	runtime = sesMan.getCurrentRuntime();
	this.session	    = session;
	panelIndex2	        = index_;

	// A null session marks the application panel, and index 0 marks the session's main panel. A
	// non-application panel becomes a child, hosted as an internal frame by createFrame, only if
	// an application panel already exists when it is constructed.
	isApplicationPanel  = (session == null);
	isMainPanel	        = (panelIndex2 == 0);

	 // use panel  count here to determine whether new should be top level
	if(! isApplicationPanel)
	    child = (sesMan.getApplicationPanel() != null);
    }

    /**
     * Panel flag 2: controls keep the exact bounds of the layout, bordered fields are not grown.
     */
    boolean isExactLayout() {
	return (panelFlags & 2) != 0;
    }

    /** The notebook page shown in this panel */
    void setActiveSubPanel(PPanel page) {
	activeSubPanel = page;
    }

    boolean isLastPanel() {
        // True when this panel has the highest index in its session, e.g. index 2 with a count of
        // 3 gives 3 >= 3. It is always false for the application panel, whose session is null.
        return session != null && panelIndex2 + 1 >= session.getPanelCount();
    }

    public boolean hasIDs() {
	// When bit 1 is set, readPanelLayout reads a panel id string and createControls reads an id
	// string before every control's type byte, so the flag must match what the server wrote.
	return (panelFlags & 1) != 0;
    }

    public String getPanelID() {
	return panelID;
    }

    public SessionManager getSessionManager() {
	return sessionManager;
    }

    public Phantom getPhantomApplet() {
	return phantom;
    }

    public SessionManager.Session getSession() {
	return session;
    }

    public int getPanelIndex() {
        return panelIndex2;
    }

    void setPanelIndex(int index){
        panelIndex2 = index;
    }

    void setHostControl(TabbedNotebookControl control) {
        hostControl = control;
        // Copies the host panel's flags so a page reads ids the same way as the panel that holds
        // it.
        panelFlags = control.getPPanel().panelFlags;
    }

    TabbedNotebookControl getHostControl()
    {
	return hostControl;
    }

    ClientSettings getRuntime() {
	return runtime;
    }

    void setDefaultButton(JButton button) {
	defaultButton = button;
    }

    public boolean isApplicationPanel() {
	return isApplicationPanel;
    }

    void markDisposeInProgress() {
	disposeInProgress = true;
    }

    public boolean isDisposeInProgress() {
	// A page reports its host panel's state, so once the host starts closing, issueActionEvent
	// drops events from its pages too.
	return noteBookPage ? hostControl.getPPanel().isDisposeInProgress() : disposeInProgress;
    }

    public boolean isCreateInProgress() {
	return createInProgress;
    }

    /**
     * reads panel layout, menu, popup menus and controls and creates the panel
     */
    void createPanel(Container parent, Transaction transaction, int options) {
	// Each read below consumes the next field of the creation stream, so the order of these steps
	// must not change.
	parentContainer	= parent;
	String iconName      = null;

	 // does the panel have an icon image?
	if((options & 4) != 0)
	    iconName = "Image/" + transaction.readString() + ".gif";

	// This id is written back in every outgoing transaction by createTransaction and by the
	// code-12 key message in processSpecialKey.
	if(! isApplicationPanel)
	    panelId	= transaction.readLong();

	openFlags	= options;

	if((options & 0x10) != 0)
    	    panelFlags = transaction.readUShort();

	// From here on the panel owns a window. focusRequested starts false, so the first
	// setControlFocus call only marks it and does not move focus.
	focusRequested = noteBookPage = false;


	// Option 0x80 turns on both positioning and restoring of the saved size. Option 0x40, fixed
	// size, never applies to the main panel, which always stays resizable and scrollable.
	positioned = rememberPosition = (options & 0x80) != 0;
	fixedSize = isMainPanel ? false : (options & 0x40) != 0;

	title = transaction.readString();

	TraceInterface trace = phantom.getTraceInterface();
	if(trace != null)
	    trace.onPanelCreation(this, title);

	// createContainer must run first because readPanelLayout sets the font, background and
	// ControlLayout limits on the container. createFrame comes after it because it needs the title
	// and the PMenu that readPanelLayout builds.
	createContainer();

	readPanelLayout(transaction, container);
	
	createFrame();

	ImageIcon icon = null;
	if(iconName != null)
	    icon = ((icon = phantom.getImageManager().getImage(iconName)) == null) ? null : icon;

	// setup icons:

	icons = Phantom.getDefaultIcons();
	// A custom icon replaces the contents of the default list instead of being added to it.
	if(icon != null) {
	    icons.clear();
	    icons.add(icon);
	}

	Plaf.setIconImages(panelFrame, icons);

	// Controls are read last because their records follow the layout and menu data in the stream;
	// they are added to the container (or a scroll viewport) that now sits in the frame's bar
	// container.
	createControls(transaction, container);

	// save away for display time
	pendingTransaction = transaction;
    }

    void displayPanel() {
	// Reads the tail of the creation stream that createPanel left unread. A leading 1 means a
	// focus or notebook update follows; one byte is skipped before readControlUpdate parses it.
	if(pendingTransaction.readByte() == 1) {
	    pendingTransaction.readByte();
	    readControlUpdate(pendingTransaction);
	}

	// An application panel embedded in a parent is already sized by that parent. Every other panel
	// runs layoutPanel, which grows the stored size by menu, frame and inset amounts.
	if((! isApplicationPanel) || parentContainer == null)

	    // application panel is already added to display, so don't layout again
	    layoutPanel();

	//
	// remove the connect window, and display panel
	//
	sessionManager.getPhantomApplet().removeConnectWindow();

	// Only a main panel with its own top-level window (no parent container) is a candidate for
	// maximizing or minimizing in showFrame.
	boolean isMaximized = isMainPanel && parentContainer == null;

	// Frame showing can trigger focus and window events; this flag lets them detect the initial
	// show.
	createInProgress = true;
	showFrame(isMaximized);
	createInProgress = false;

	updateDefaultButton(null);
	resetDefaultFocus();

	TraceInterface trace = phantom.getTraceInterface();
	if(trace != null)
	    trace.onPanelDisplayed(this);

	// don't reference passed transaction from now on
	pendingTransaction = null;

	// dockedPanel is the panel that createFrame displaced from a reused frame; its content is
	// cleared and its text bindings released only after this panel is shown in that frame.
	if (dockedPanel != null) {
	    dockedPanel.clearAndClose();
	    dockedPanel = null;
	}
    }

    private void createContainer() {
	Container panel = null;

	// The application panel's container is a DesktopPane, and its scroll panel goes in the bar
	// container. Other panels get a bevelled scroll pane when resizable, or a plain PJPanel with a
	// ControlLayout when fixed; readPanelLayout later casts the container's layout to
	// ControlLayout for all of them.
	if(isApplicationPanel) {
	    DesktopPane desktopPane = new DesktopPane(sessionManager, this, true);
	    panel = desktopPane.getScrollPanel();
	    container = desktopPane;
	}
	else {
	    PJPanel panel2;

	    // Event forwarding is enabled on every non-application content panel, whichever of the two
	    // kinds it is.
	    if(! fixedSize) {
		PJScrollPane scrollPane = new PJScrollPane(this, BorderFactory.createBevelBorder(1));
		panel = scrollPane;
		panel2 = scrollPane.getPanel();
	    } else {
		panel = panel2 = new PJPanel(this, new ControlLayout(this));
	    }

	    panel2.enableEventForwarding();
	    container = panel2;
	}

	// The content is added first, so getBarChild (component 0) always returns it; any
	// PJBarVisualComponent added to the DockLayout later adds its preferred height in layoutPanel.
	barContainer = new JPanel(new DockLayout());
	barContainer.add(panel, BorderLayout.CENTER);
    }

    void createFrame() {

	// Picks one of four hosts: an embedded panel for an application panel with a parent; the
	// existing parent window for a main panel with a parent; a new internal frame for a child; or
	// else a new top-level frame or an owned dialog.
	if(parentContainer != null && isApplicationPanel) {

            JPanel root = new JPanel(new BorderLayout());

            titleLabel = new TitleLabel(title);
	    root.add(BorderLayout.NORTH, titleLabel);

	    // Title label in the north, optional menu bar in the center, all wrapped in an enclosing
	    // panel whose center showFrame later fills with the bar container.
	    JMenuBar menubar = menu.getMenuBar(false);
	    if(menubar != null)
		root.add(BorderLayout.CENTER, menubar);

            JPanel enclosingPanel = new JPanel(new BorderLayout());
            enclosingPanel.add(BorderLayout.NORTH, root);

	    phantom.setDesktopContainer(enclosingPanel);
            panelFrame = enclosingPanel;

	}

        else if (isMainPanel && parentContainer != null) {
            // The existing window is reused. replacePanel hands back the panel shown before, kept
            // in dockedPanel, and the new menu bar waits in pendingMenuBar until showFrame merges
            // it.
            panelFrame = parentContainer;

            if (child) {

                PanelFrame pf = (PanelFrame) panelFrame;
		dockedPanel = pf.replacePanel(this);
                pendingMenuBar = menu.getMenuBar(false);

                // The frame's minimum height is kept so layoutPanel can add it to the panel
                // height.
                minHeight = pf.getMinimumSize().height;
                pf.setTitle(title);
	    }
            else if (panelFrame instanceof PJFrame) {
		PJFrame frame = (PJFrame) panelFrame;
		dockedPanel = frame.replacePanel(this);
                pendingMenuBar = menu.getMenuBar(false);
	    }
            else if (panelFrame == phantom) {
		dockedPanel = phantom.replaceCurrentPanel(this);
                phantom.setJMenuBar(menu.getMenuBar(false));
	    }
            else
                throw new InternalError();
        }
        else {
            if (child) {
                // Internal frames can be resized unless the panel is a fixed-size secondary panel.
                // Main panels, and all panels when extended multiple-terminal mode is on, get the
                // multi-terminal frame variant.
                boolean isResizable		= isMainPanel || ! fixedSize;
                boolean isMuliTerminal = isMainPanel;

                if (phantom.multipleTerminals && runtime.hasExtendedProtocol())
                    isMuliTerminal = true;

                PanelFrame panelFrame2 = new PanelFrame(this, title,
                                                        isResizable, true, isMuliTerminal, isMainPanel, this);

                // On Mac the frame's minimum height is not added to the panel height.
                minHeight = Plaf.isMac ? 0 : panelFrame2.getMinimumSize().height;

                // do 2 phase creation, to decide height of title bar
                JMenuBar menubar = menu.getMenuBar(session != null && session.getStdMenuHeight() == 0);

                panelFrame2.setJMenuBar(menubar);
	        // The frame is placed off-screen at zero size, then shown and hidden once, so it is
	        // realized and validated and getInsets is ready for layoutPanel without the user
	        // seeing it.
	        panelFrame2.setBounds(0, 0, 0, 0);
	        panelFrame2.setLocation(-1000, -1000);

                panelFrame2.setVisible(true);
	        panelFrame2.validate();
	        panelFrame2.setVisible(false);

                panelFrame = panelFrame2;

                if (! isMainPanel) {

                    // Only secondary internal frames get the veto listener; vetoableChange then
                    // refuses maximize when the frame is not maximizable.
                    panelFrame2.addVetoableChangeListener(this);
                }

                // Desktop lookup order: the session manager's desktop, else the application
                // panel's DesktopPane container, else the desktop of the phantom object.
                DesktopPane desktop = (DesktopPane)sessionManager.getDesktopPane();

                if (desktop == null) {
                    PPanel mapllPanel = sessionManager.getApplicationPanel();

                    if (mapllPanel != null)
                        desktop = (DesktopPane) mapllPanel.getContainer();
                    else
                        desktop = phantom.getDesktopPane();
                }

                // Layer is 121 plus the panel index, but follows the previous panel's actual
                // layer. Example: if panel 1 sits on layer 130, panel 2 gets 130 - 1 + 2 = 131,
                // one above its predecessor.
                int layer =  121 + panelIndex2;

	        if (panelIndex2 > 0) {
		    PPanel prevPanel = session.getPanel(panelIndex2 - 1);

		    if (prevPanel != null)
		        layer = JLayeredPane.getLayer((JInternalFrame) prevPanel.getFrame()) -
			        prevPanel.panelIndex2 +
			        panelIndex2;
	        }

	        panelFrame2.setLayer(layer);
	        desktop.add(panelFrame2);

                // If the session's standard menu height is not yet known, it is measured from the
                // first menu bar, built with the true argument, and the frame then gets a bar
                // rebuilt with false. Later panels reuse the stored height.
                if(session != null && session.getStdMenuHeight() == 0) {
		    session.setStdMenuHeight(PMenu.getMenuBarHeight(menubar));
                    panelFrame2.setJMenuBar(menu.getMenuBar(false));
	        }
            }
            else if (isMainPanel || parentContainer == null || parentContainer == phantom) {
                JMenuBar menubar = menu.getMenuBar(session != null && session.getStdMenuHeight() == 0);

                // A frameless main panel uses the phantom object itself as its frame and installs
                // a GlassPane there for selection and busy display.
                if (phantom.isFrameLess && isMainPanel) {

                    panelFrame = phantom;
                    phantom.setGlassPane(new GlassPane(this, false));

                    if(session != null && session.getStdMenuHeight() == 0) {
                        session.setStdMenuHeight(PMenu.getMenuBarHeight(menubar));
                        phantom.setJMenuBar(menu.getMenuBar(false));
                    }
                }
                else {
                    PJFrame frame = new PJFrame(this, isApplicationPanel);

                    // In frameless mode every extra top-level window is kept above the phantom
                    // window.
                    if (phantom.isFrameLess)
                        frame.setAlwaysOnTop(true);

                    // always close transaction, never dispose!
                    frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		    frame.setJMenuBar(menubar);

                    // instead of pack, set size 0 0 (needed by layoutPanel)
		    frame.setBounds(0, 0, 0, 0);
		    frame.setLocation(-1000, -1000);

                    frame.setVisible(true);
		    frame.validate();
		    frame.setVisible(false);

                    panelFrame = frame;

                    if(session != null && session.getStdMenuHeight() == 0) {
                        session.setStdMenuHeight(PMenu.getMenuBarHeight(menubar));
                        frame.setJMenuBar(menu.getMenuBar(false));
                    }
                }
            }
            else {
                //
                // dialog owned by the parent frame or dialog
                //

                JFrame ow = null;
                JDialog od = null;

                // The dialog's owner is a JDialog when the parent is one; any other parent is cast
                // to JFrame, so another container type here throws ClassCastException.
                if(parentContainer instanceof JDialog)
                    od = (JDialog)parentContainer;
                else
                    ow = (JFrame)parentContainer;

                PJDialog dialog  = PJDialog.createDialog(ow, od, title, this);

                if(fixedSize)
                    dialog.setResizable(false);

	        dialog.getRootPane().setJMenuBar(menu.getMenuBar(false));

	        dialog.setBounds(0, 0, 0, 0);
	        dialog.setLocation(-1000, -1000);

	        // Option bit 2 makes the dialog modal. Showing a modal dialog would block this call,
	        // so a modal one is only packed here; a modeless one is shown at once while still
	        // zero-sized and off-screen.
	        if((openFlags & 2) != 0) {
		    dialog.setModal(true);
		    dialog.setDocumentModalityType();
		    dialog.requestFocus();
		    dialog.pack();
		    dialog.validate();
	        }
	        else {
		    dialog.show();
		    dialog.requestFocus();
		    dialog.validate();
	        }

                panelFrame = dialog;
            }

            // Every newly created window is marked positioned, so layoutPanel computes its bounds
            // even for a main panel without option 0x80.
            positioned = true;
        }
    }

    private Container getBarChild() {
	return (Container)barContainer.getComponent(0);
    }

    void layoutPanel() {
	// Menu height counts toward panel height only when there is a session, the panel is main or
	// has a menu bar, and the runtime is not in extended mode.
	int menuHeight = 0;

	if (session	    != null &&
	    (isMainPanel || menu.hasMenuBar()) &&
	    !runtime.isExtendedMode())
	    menuHeight = session.getStdMenuHeight();

	// This method grows the fields panelIndex and panelHeight in place, so it must run once after
	// each readPanelLayout; a second call would add the extras again.
	panelHeight += menuHeight; // menu is part of panel height

	for (Component component : barContainer.getComponents()) {
           if (component instanceof PJBarVisualComponent)
               panelHeight += component.getPreferredSize().height;
	}

	// A main panel that is not positioned keeps its frame's current bounds; only the menu and bar
	// heights have been added at this point.
	if (!positioned && isMainPanel)
	    return;

	// Resizable panels gain 4 pixels of width. Fixed panels lose 2 pixels of height, or 4 when
	// they have no menu bar.
	if (! fixedSize)
	    panelIndex += 4;
	else {
	    panelHeight -= 2;
	    if (! menu.hasMenuBar())
		panelHeight -= 2;
	}

	// Example: a fixed dialog, not child, laid out 300x200 with a 20-pixel menu and 4-pixel frame
	// insets: height goes 220, 218, then 224 (+6, minHeight 0); width goes 301. Insets then give
	// 309x232.
	if (! phantom.isFrameLess) {
            panelHeight += minHeight;

	    if (! child)
		panelHeight += 6;
	    else if(Plaf.isWindowsXPLF())
		panelHeight -= 7;

	    panelIndex++;
	}

	if (Plaf.isMac && !fixedSize && !isApplicationPanel)
	    panelHeight += 12;

	// add frame insets
	Insets insets = panelFrame.getInsets();
	// Frame decorations are added, so the stored size becomes the outer frame size.
	panelIndex += insets.left + insets.right;
	panelHeight += insets.top + insets.bottom;

	Dimension size = new Dimension(panelIndex, panelHeight);
	addInsets(size, container, getBarChild());

	Rectangle bounds = new Rectangle(panelIndex, panelHeight);
	// Child frames are kept inside their parent's bounds, i.e. the desktop they sit on; other
	// windows are kept inside the screen desktop bounds for the parent.
	Rectangle visibleScreenBounds = child ? panelFrame.getParent().getBounds() :
            Plaf.getDesktopBounds(parentContainer);

	int frameWidth = panelIndex;
	int frameHeight = panelHeight;

	// update frame bounds if configuration says application window should remember position
	if (!isApplicationPanel && isMainPanel && rememberPosition &&
        !panelFrame.isVisible() &&
        !phantom.isFrameLess)
   	{
	    // A saved size in properties panelCX and panelCY, in tenths like the layout units,
	    // replaces the layout size while keeping the added chrome. Example: width 309 from base
	    // offsetX 300 and a scaled saved width of 350 gives 359. Any exception keeps the layout
	    // size.
	    try {
		int panel_cx = sessionManager.getProperty("panelCX", -1);
		int panel_cy = sessionManager.getProperty("panelCY", -1);

		if(panel_cx > 0 && panel_cy > 0) {
		    frameWidth += scaleX(panel_cx) / 10 - offsetX;
		    frameHeight += scaleY(panel_cy) / 10 - offsetY;
		    bounds.setSize(frameWidth, frameHeight);
		}
	    }
	    catch(Exception e) {}
	}

	if (parentContainer == null) {
	    // Without a parent the frame is centered in the visible area, e.g. width 1920 at x 0 with
	    // frame width 359 gives x = 780.
	    bounds.x = ((visibleScreenBounds.width - frameWidth) / 2 + visibleScreenBounds.x);
	    bounds.y = ((visibleScreenBounds.height - frameHeight)/ 2 + visibleScreenBounds.y);
	}
	else {
	    Rectangle parentBounds = parentContainer.getBounds();

	    // With a parent the frame is centered on it; the scaled shiftX moves it right and the
	    // scaled shiftY moves it up.
	    bounds.x = parentBounds.x + (parentBounds.width - frameWidth) / 2 + scaleX(shiftX);
	    bounds.y = parentBounds.y + (parentBounds.height - frameHeight)/ 2 - scaleY(shiftY);
	}

	// The right and bottom clamp applies to every frame except a positioned child while an
	// application panel exists.
	if (!child  || !positioned || sessionManager.getApplicationPanel() == null) {

	    // may need to shift window if not fully visible on desktop

	    if ((bounds.x + bounds.width) > (visibleScreenBounds.width + visibleScreenBounds.x))
		bounds.x = (visibleScreenBounds.width + visibleScreenBounds.x) - bounds.width;

	    if ((bounds.y + bounds.height) > (visibleScreenBounds.height + visibleScreenBounds.y))
		bounds.y = (visibleScreenBounds.height + visibleScreenBounds.y) - bounds.height;
	}

	// The left and top clamp always applies and runs last, so a frame larger than the visible area
	// keeps its top-left corner visible.
	if (bounds.x < visibleScreenBounds.x)
	    bounds.x = visibleScreenBounds.x;

	if (bounds.y < visibleScreenBounds.y)
	    bounds.y = visibleScreenBounds.y;

        // A main panel that is already on screen keeps its current location; only its size
        // changes.
        if (isMainPanel && panelFrame.isVisible()) {
	    Point location = panelFrame.getLocation();

	    bounds.x = location.x;
	    bounds.y = location.y;
        }

        // Dialogs give the phantom object a chance to adjust the computed bounds before they are
        // applied.
        if (panelFrame instanceof JDialog)
            phantom.adjustPanelPosition((JDialog) panelFrame, this, bounds);

	// Bounds are not applied to an embedded application panel or to a frameless main panel, whose
	// window is the phantom object itself.
	if ((parentContainer  == null || ! isApplicationPanel) &&
	    (!phantom.isFrameLess || ! isMainPanel))
		panelFrame.setBounds(bounds);
    }

    /**
     * show frame and validate
     */

    void showFrame(boolean isMaximized) {

	// Every branch installs the bar container as the window's content; the branches differ in how
	// menus, visibility and maximizing are handled.
	if (panelFrame instanceof PanelFrame) {

	    PanelFrame panelFrame2 = (PanelFrame)panelFrame;
	    JRootPane rootPane = panelFrame2.getRootPane();

	    // The root pane is hidden under the tree lock while the menu bar and content pane are
	    // swapped, and shown again only after both are in place.
	    synchronized (rootPane.getTreeLock()) {
		rootPane.setVisible(false);

		if (pendingMenuBar != null) {
		    JMenuBar oldMenuBar = panelFrame2.getJMenuBar();

		    // An existing menu bar is kept and refilled with the pending bar's items; the
		    // components are copied out first so removing them does not disturb the loop.
		    if (oldMenuBar != null) {
			// move the pending menu items into the existing menu bar
			oldMenuBar.removeAll();
			Component[] components = pendingMenuBar.getComponents();
			pendingMenuBar.removeAll();

			for (Component component : components)
				oldMenuBar.add(component);

			oldMenuBar.getLayout().layoutContainer(rootPane);
		    }
		    else {
			pendingMenuBar.getLayout().layoutContainer(rootPane);
			panelFrame2.setJMenuBar(pendingMenuBar);
		    }

		    pendingMenuBar = null;
		}

		// Maximizing needs the runtime's flag eight. A veto, raised for secondary frames that are
		// not maximizable, is ignored and the frame stays normal.
		if (isMaximized && runtime.hasFlagEight()) {
		    try {
			panelFrame2.setMaximum(true);
		    }
		    catch (PropertyVetoException e) {
		    }
		}

		panelFrame2.setContentPane(barContainer);
		rootPane.setVisible(true);

		// in multiple terminal mode, don't show the frame automatically
		if (phantom.multipleTerminals && runtime.hasExtendedProtocol()) {
		    // In extended multiple-terminal mode a main panel, or a panel whose predecessor lacks
		    // the extended protocol, stays hidden; the return skips validate and show.
		    if (panelIndex2 == 0)
			return;

		    PPanel prevPanel = session.getPanel(panelIndex2 - 1);
		    if (prevPanel == null || ! prevPanel.runtime.hasExtendedProtocol())
		    return;
		}

		// The frame is validated before show so the controls have their positions when it first
		// paints.
		panelFrame2.validate();
		panelFrame2.show();
		panelFrame2.repaint();
	    }
        }
        else if (panelFrame instanceof JDialog) {
            // Modal dialogs get their content here but are not shown by this method.
            JDialog dialog = (JDialog) panelFrame;
	    dialog.setContentPane(barContainer);
	    dialog.validate();
            if ((openFlags & 2) == 0) {
                dialog.show();
                dialog.toFront();
                dialog.requestFocus();
            }
        }
	else if (parentContainer != null && isApplicationPanel) {
            // Embedded application panel: the bar container fills the center of the enclosing
            // panel built in createFrame.
            panelFrame.add(BorderLayout.CENTER, barContainer);
	    panelFrame.validate();
            panelFrame.repaint();
	}
        else if (panelFrame instanceof JFrame) {
            JFrame f		    = (JFrame)panelFrame;
            JRootPane rootPane	    = f.getRootPane();

            synchronized (rootPane.getTreeLock()) {

                rootPane.setVisible(false);

                if(pendingMenuBar != null) {
                    JMenuBar oldMenuBar = f.getJMenuBar();

                    if(oldMenuBar != null) {
                        // move the pending menu items into the existing menu bar

                        oldMenuBar.removeAll();

                        Component[] components = pendingMenuBar.getComponents();
                        pendingMenuBar.removeAll();

                        for (Component component : components)
                            oldMenuBar.add(component);

                        oldMenuBar.getLayout().layoutContainer(rootPane);
                    }
                    else {
                        pendingMenuBar.getLayout().layoutContainer(rootPane);
                        f.setJMenuBar(pendingMenuBar);
                    }

                    pendingMenuBar = null;
                }

                // The old content pane's bounds are given to the bar container, which is laid out
                // at once, so controls are placed before the frame becomes visible.
                Rectangle r = f.getContentPane().getBounds();

                f.setContentPane(barContainer);

                DockLayout layout = (DockLayout)barContainer.getLayout();

                barContainer.setBounds(r);
                layout.layoutContainer(barContainer);

                f.setTitle(title);

                boolean startHiddden = false;

                // With the extended protocol, the main panel and any panel after a non-extended
                // one start hidden, as in the internal-frame case but without the
                // multiple-terminal check.
                if(runtime.hasExtendedProtocol()) {
                    if (panelIndex2 == 0)
                        startHiddden = true;
                    else {
                        PPanel prevPanel = session.getPanel(panelIndex2 - 1);
                        if (prevPanel == null || !prevPanel.runtime.hasExtendedProtocol())
                            startHiddden = true;
                    }
                }


		// A hidden start also cancels maximizing, so the frame is neither shown nor resized.
		if (startHiddden)
		    isMaximized = false;
                else {
                    rootPane.setVisible(true);
		    f.validate();
		    f.show();
		    f.toFront();
                }
	    }

            if(isMaximized) {
                // Parameter MINIMIZE set to 1 iconifies the window instead, when the platform
                // supports it; any error is ignored and the window stays normal.
                if(phantom.getValueParameter("MINIMIZE") == 1) {
		    try {
			if (Toolkit.getDefaultToolkit().isFrameStateSupported(Frame.ICONIFIED))
                            f.setExtendedState(Frame.ICONIFIED);
		    }
		    catch (Throwable e) {
		    }
                }
                else if ((!isApplicationPanel && runtime.hasFlagEight()) || (isApplicationPanel && runtime.hasFlagTwo())) {
		    // Application panels maximize on runtime flag two, other panels on flag eight.
		    Plaf.maximize(f);
                    f.validate();
		    f.repaint();
		}
	    }
        }
        else {
            // The remaining case is the phantom object as the frame (frameless main panel or a
            // reused applet frame); the content is sized to fill it.
            phantom.setContentPane(barContainer);
            barContainer.setSize(phantom.getSize());
            phantom.validate();
            phantom.repaint();
        }
    }

    void updateDefaultButton(PPanel panel) {
       // Only a panel that owns a window may set the root pane's default button; a notebook page
       // throws.
       if (isNoteBookPage())
            throw new InternalError("In notebook page");

       // The root pane is absent until the bar container sits in a window, and then nothing is
       // done.
       JRootPane rootPane = barContainer.getRootPane();

       if (rootPane == null)
           return;

       JButton defaultButton2 = null;

       // Priority: the default button of the panel owning the focused control (only when no panel
       // is passed), then the passed panel's, then this panel's own.
       if (panel == null && focusOwner != null) {
           PControl pControl = PFocusManager.getPControl(focusOwner);
           if (pControl != null)
               defaultButton2 = pControl.getPPanel().defaultButton;

	}

       if (defaultButton2 == null) {
            if (panel != null && panel.defaultButton != null)
                defaultButton2 = panel.defaultButton;
            else
                defaultButton2 = defaultButton;
       }

       // A new JButton clears the default. It is not a PJButton, so the Enter handling in
       // processSpecialKey will not fire it.
       if (defaultButton2 != null)
           rootPane.setDefaultButton(defaultButton2);
       else
           rootPane.setDefaultButton(new JButton()); // none
   }


    public boolean resetDefaultFocus() {

        // Returns true when focus is left to something else: a docked panel, a terminal window, or
        // the session terminal for an extended main panel. Otherwise it returns true only when no
        // control took focus and a fallback was used.
        if(docked)
            return true;

        if(terminalWindow != null) {
            PFocusManager.setFocus(terminalWindow);
            return true;
        }

	if (panelIndex2 == 0 && runtime.hasExtendedProtocol()) {
            if (! phantom.isEditor()) {

                TerminalWindow terminal = sessionManager.terminal.getTerminalWindow();

                if(terminal != null)
                    PFocusManager.setFocus(terminal);
	    }

            return true;
	}

        boolean alreadyVisible = false;

        // A recorded focus owner is tried first. If its control refuses focus, the record is
        // cleared and the first eligible control is tried via requestDefaultFocus.
        if(focusOwner != null) {
            PControl control = PFocusManager.getPControl(focusOwner);

            // When the recorded owner is not a known control nothing is focused, and false is
            // returned.
            if (control != null  && ! PFocusManager.focusControl(control)) {
                setMostRecentFocus(null);
                if (! requestDefaultFocus())
                    alreadyVisible = true;
            }

	}
	else if(! requestDefaultFocus()  && barContainer != null) {
            JRootPane rootPane = barContainer.getRootPane();

	    if(rootPane != null) {
                rootPane.requestFocus();
		alreadyVisible = true;
	    }
	}

	// Marks that initial focus has been placed; setControlFocus acts on its mode argument only
	// after this is true.
	focusRequested	= true;

	return alreadyVisible;
    }

    public Component getMostRecentFocusOwner() {
	return focusOwner;
    }

    void setMostRecentFocus(Component focusOwner2) {
        // Pages record focus on their host panel, so each window keeps a single focus owner.
        if(noteBookPage) {
            hostControl.getPPanel().setMostRecentFocus(focusOwner2);
            return;
        }

	// Null and non-JComponent owners are ignored completely, including the trace call.
	if (focusOwner2 != null && focusOwner2 instanceof JComponent) {
            if(focusOwner2 != focusOwner) {
                clearGlassPane();
		PControl pControl = PFocusManager.getPControl((JComponent)focusOwner2);

		if (pControl != null) {
                    focusOwner = focusOwner2;

                    // The menu focus target goes to the application panel's menu when one exists,
                    // otherwise to the control's own panel, or that panel's host when the control
                    // sits in a notebook page.
                    PPanel applicationPanel = pControl.getSessionManager().getApplicationPanel();
                    if (applicationPanel == null) {
                        applicationPanel = pControl.getPPanel();

                        if(applicationPanel.isNoteBookPage())
                            applicationPanel = applicationPanel.getHostControl().getPPanel();
                    }

                    applicationPanel.menu.setFocusTarget((JComponent)focusOwner2, pControl);
		}
	    }

            TraceInterface trace = phantom.getTraceInterface();
            if(trace != null)
                trace.onSetFocusComponent(this, focusOwner2);

        }
    }

    void saveFocusControl() {
	if (panelFrame == null)
	    return;

	// Remembers the control that owns focus in this frame; restoreFocusControl refocuses it later
	// and does not clear the record.
	Component component = Plaf.findFocusOwner(panelFrame);

	if (component != null)
	    savedFocusControl = PFocusManager.getPControl(component);
    }

    void restoreFocusControl() {
	if (savedFocusControl != null)
	    PFocusManager.focusControl(savedFocusControl);
    }

    public boolean requestDefaultFocus() {

	// two passes, the first one skips controls with attribute 8
	for (int pass = 0; pass < 2; pass++) {

	    // Eligible means focus-traversable, enabled and visible. The first pass also skips
	    // controls with attribute 8, which the second pass takes. Every component must be a
	    // JComponent, as the cast requires.
	    for (int i = 0; i < controlCount; i++) {
		PControl control = controls[i];
		JComponent focusComponent = (JComponent)control.getComponent();

		if (focusComponent.isFocusTraversable()	 &&
		    focusComponent.isEnabled() &&
		    focusComponent.isVisible() &&
		    (pass == 1 || ! control.isAttribute8())) {

		    // for radiobuttons continue until selecte one is found

		    if (focusComponent instanceof JRadioButton) {
			// An unselected radio button is skipped in favour of a selected, enabled and visible
			// type-6 control later in its group. Example: label, radio A off, radio B on, text
			// field gives focus to B.
			if (! ((JRadioButton)focusComponent).isSelected()) {

			    // search for enabled and selected button

			    for (int k = i + 1; k < controlCount; k++) {
				PControl control2 = controls[k];

				// The forward search stops at the first control with attribute 7, which ends the
				// group; focus then stays with the original button.
				if (control2.isAttribute7()) {

				    // no valid selected button in group, continue with original
				    break;
				}

				if (control2.getType() == 6) {
				    JRadioButton focusComponent2 = (JRadioButton)control2.getComponent();

				    if(focusComponent2.isEnabled() && focusComponent2.isVisible() && focusComponent2.isSelected()) {
					control = control2;
					break; // selected item found
				    }
				}
			    }
			}
		    }

		    // If the control refuses focus the search goes on with the next one; false means no
		    // control in either pass accepted.
		    if (PFocusManager.focusControl(control))
			 return true;
		}
	    }
	}

	return false;
    }

    void grabMenuFocus() {
        if(noteBookPage) {
            hostControl.getPPanel().grabMenuFocus();
            return;
        }

        PPanel applicationPanel = sessionManager.getApplicationPanel();
	// The application panel's menu bar is used when one exists; if there is no menu or no bar,
	// nothing happens.
	PMenu menu2 = applicationPanel == null ? menu :applicationPanel.menu;

        if (menu2 == null)
            return;

	JMenuBar menubar = menu2.getMenuBar(false);

	if (menubar == null)
	    return;

	menubar.grabFocus();
    }

	// tries to restore focus on current field,
	// not applicable to application panel
    void restoreFocus() {
        if(isApplicationPanel)
            return;

        if(noteBookPage) {
            hostControl.getPPanel().restoreFocus();
            return;
        }

	// Focus is briefly moved to the menu bar and then requested back for the control that held it;
	// nothing happens if the owner is not a known control.
	Component component = Plaf.findFocusOwner(container);

	if (component == null)
	    return;

	PControl pControl = PFocusManager.getPControl(component);

	if (pControl == null)
	    return;

	grabMenuFocus();
	PFocusHelper.request(pControl);
    }

    /**
     * closes the panel frame
     */
    void closePanelFrame() {
       // The flag is set before anything is torn down, so isDisposeInProgress makes
       // issueActionEvent drop events from this panel and its pages from now on. A page skips the
       // window part and only releases its controls.
       markDisposeInProgress();
       if (!noteBookPage) {
            if (child) {
                PanelFrame pf = (PanelFrame)panelFrame;

                // An iconified internal frame is restored first and then hidden; a veto is
                // ignored.
                if(pf.isIcon()) {
                    try { pf.setIcon(false);} catch(PropertyVetoException ex) {}
                }

                pf.setVisible(false);
                // The panel is detached from the frame before disposal, and the veto listener
                // added in createFrame is removed again for secondary panels.
                pf.replacePanel(null);

                if (!isMainPanel)
                    pf.removeVetoableChangeListener(this);

                Utilities.disposeInternalFrame(pf);
            }
            else if (panelFrame instanceof PJDialog) {
                PJDialog dialog =(PJDialog)panelFrame;
                Window owner = dialog.getOwner();

                // The owner is marked as closing only while the dialog is hidden and disposed.
                phantom._setClosingWindow(owner, true);
                dialog.setVisible(false);
                dialog.dispose();
                phantom._setClosingWindow(owner, false);
            }
            else if (panelFrame instanceof PJFrame) {
                PJFrame f = (PJFrame)panelFrame;
		f.setVisible(false);
                f.replacePanel(null);
                f.dispose();
            }
	}
        disposeControls();
    }

    /**
     * Used for a displaced docked panel: its frame now belongs to the new panel, so only its
     * content and control bindings are released.
     */
    private void clearAndClose() {
        markDisposeInProgress();
	barContainer.removeAll();
	disposeControls();
    }

    /**
     * cleanup controls
     */
    void disposeControls() {
	// Safe before createControls too, since controls starts as an empty array.
	for (PControl control : controls)
	    control.clearTextBinding();
    }

    boolean isModal() {
        return modal;
    }

    /**
     * reads panel layout
     */
    void readPanelLayout(Transaction transaction, Container container) {
	this.container = container;

	// Stream order: optional id, font index, color index, width, height, grid x and y, style
	// flags, shift (for some panels), then menus and popup menus.
	if(hasIDs())
	    panelID = transaction.readString();

	int fontIndex	    = transaction.readUShort();
	FontManager fontmanager = FontManager.getInstance();

	container.setFont(fontmanager.getFont(fontIndex));

	// Only a positive color index sets a background; otherwise the container keeps its default.
	int colorIndex = transaction.readByte();
	if (colorIndex > 0)
	    container.setBackground(ColorMapper.createColor(colorIndex));

	// Width and height arrive in layout units and are converted to pixels below.
	panelIndex	= transaction.readUShort();
	panelHeight	= transaction.readUShort();
	int gridX	= transaction.readShort();
	int gridY	= transaction.readShort();
	// Style bits: 16 disables the panel, 32 makes it modal, 8 measures with the panel font instead
	// of the default, and 4 allows navigation keys in processSpecialKey.
	styleFlags	= transaction.readByte();
	enabled	    = (styleFlags & 16) == 0;
	modal       = (styleFlags & 32) != 0;

        FontMetrics fontMetrics = container.getFontMetrics((styleFlags & 8) != 0
                                                           ? container.getFont() : fontmanager.DEFAULT);

        // These two metrics must be set before the scaleX and scaleY calls below, which multiply
        // by them.
        averageCharWidth    = fontmanager.getLowerCaseAverageCharWidth(fontMetrics);
        fontHeight	    = fontmanager.getFontHeight(fontMetrics);

	// Example: width 750 with average char width 8 and fontRatioWidth 400 gives 750*8*400/400 =
	// 6000, /10 = 600 pixels. offsetX and offsetY keep these base values for the saved-size math
	// in layoutPanel.
	panelIndex = offsetX	= scaleX(panelIndex) / 10;
	panelHeight	= offsetY	= scaleY(panelHeight) / 10;
	gridX	    = scaleX(gridX);
	gridY	    = scaleY(gridY);

	if(! isApplicationPanel) {
	    ControlLayout layout = (ControlLayout)container.getLayout();
	    // The layout anchor gets 2 extra pixels of height; the grid limits are the scaled grid
	    // sizes.
	    layout.setAnchor(panelIndex, panelHeight + 2);
	    layout.setLimits(gridX, gridY);
	}

	// Only windowed secondary panels carry shift values; main panels and notebook pages have none
	// in the stream.
	if(! isMainPanel && ! noteBookPage) {
	    shiftX	= transaction.readShort();
	    shiftY	= transaction.readShort();
	}

	// PMenu reads its own section of the stream here, and popup menus follow; both must come after
	// the shift fields.
	menu = new PMenu(this, transaction, fixedSize, noteBookPage);

	popupMenus	= runtime.readMenuInstances(this, transaction);

	// Popup menus are keyed by their anchor x value, which getPopupMenu uses for lookup; a
	// duplicate key keeps the later menu.
	if(popupMenus != null) {
	    int count = popupMenus.length;
	    popupMenuMap = new HashMap<>(count);

	    for(int i = 0; i < count; i++)
		popupMenuMap.put(popupMenus[i].getAnchorX(), popupMenus[i]);
	}
    }

    void createControls(Transaction transaction, Container containerTop) {
	// Every record is an optional id, a type byte, then data read by the control's own create
	// method.
	int	    count   = transaction.readShort();
	Container   parentContainer = containerTop;
	PControl[]  list    = new PControl[count];

	if (count > 0) {
	    boolean hasIDs = hasIDs();
            controlsByComponent = new HashMap<>(count);

	    for (int i = 0; i < count; i++) {
		PControl control;

		String id = null;

		if(hasIDs)
		    id = transaction.readString();

		int type = transaction.readByte();

		// Masking clears bits 0x20, 0x40 and 0x80, which create still receives in the full type.
		// Types 9 and 10 share one class; an unknown type is logged and built as a plain label.
		switch(type & ~0xe0) {

		case 0:
		    control = new PlainLabelControl();
		    break;

		case 1:
		    control = new LabelControl();
		    break;

		case 2:
		    control = new TextEntryControl();
		    break;

		case 3:
		    control = new CListBox();
		    break;

		case 4:
		    control = new PushButtonControl();
		    break;

		case 5:
		    control = new CheckBoxControl();
		    break;

		case 6:
		    control = new CheckBoxControl2();
		    break;

		case 7:
		    control = new FocusableLabel();
		    break;

		case 8:
		    control = new MnemonicGroupBox();
		    break;

		case 9:
		    control = new RectangleControl();
		    break;

		case 10:
		    control = new RectangleControl();
		    break;

		case 11:
		    control = new GraphControl();
		    break;

		case 12:
		    control = new CUserWindow();
		    break;

		case 13:
		    control = new CMLE();
		    break;

		case 14:
		    control = new ComboBoxControl();
		    break;

		case 15:
		    control = new SpinControl();
		    break;

		case 16:
		    control = new ScrollPaneControl();
		    break;

                case 17:
                    control = new TabbedNotebookControl();
                    break;

                case 18:
                    control = new CTree();
                    break;

		default:
		    sessionManager.getPhantomApplet().logEvent("Invalid control type (" + type + ")!");
		    control = new PlainLabelControl();
		}

                control.controlID = id;

		// A failing create is printed and not rethrown, so the loop goes on with the next record.
		try {
		    control.create(this, type, parentContainer, transaction, i);
		}
		catch (Throwable e) {
		    e.printStackTrace();
		}

		list[i] = control;

		// A control left without a component gets a red error label, so later code that calls
		// getComponent never gets null.
		if (control.getComponent() == null) {
		    String message = "Failed component creation, see log";
		    JLabel label = new JLabel(message);

		    label.setToolTipText(message);
		    label.setOpaque(true);
		    label.setForeground(Color.white);
		    label.setBackground(Color.red);

		    control.initComponent(label);
		}

		// After a scroll pane control (type 16), every following control in this loop is created
		// inside that control's viewport.
		if((type & ~0xe0) == 16)
		    parentContainer = ((ScrollPaneControl)control).getViewport();

                // Fills the map that getControl(Component) and getControlIndex use for lookups.
                controlsByComponent.put(control.getComponent(), control);
	    }
	}

	// Clears the radio group shared during creation, so the next getOrCreatePanelOptions call
	// starts a fresh group.
	panelOptions = null;

	// The new array replaces the old one only after all controls exist, so during creation
	// getControl(int) still sees the previous array.
	controlCount = count;
	controls = list;

	initControls();
    }

    void initControls()
    {
        // Menu groups are released before the controls' onLoad runs; popup menus reset their items
        // last.
        if(menu != null)
            menu.releaseGroups();

	for (PControl control : controls) {
	    if (control != null)
		control.onLoad();
	}

	if(popupMenus != null) {
	    for (PopupMenuController popupMenu : popupMenus)
		popupMenu.resetItems();
	}
    }

    //
    // size including borders and  insets
    //
    static void addInsets(Dimension size, Container container, Container topContainer) {
        // Fonts are updated first so border insets are correct before they are read.
        topContainer.validate(); // update fonts so border insets are correct

        size = new Dimension(size);
        // Walks from container up through its parents and stops at topContainer, which must be the
        // container itself or one of its ancestors, or getParent eventually returns null and the
        // loop fails.
        do {
            Insets insets = container.getInsets();
            size.width += insets.left + insets.right;
            size.height += insets.top + insets.bottom;

            if (container == topContainer)
                return;

            container = container.getParent();
        } while (true);
    }

    private void updateGlassPaneLock() {
        Container panelFrame2 = panelFrame;

        if (panelFrame2 != null && panelFrame2 instanceof RootPaneContainer) {

            // The frame's glass pane must be a GlassPane for the cast; its busy state mirrors
            // isPanelLocked.
            GlassPane glassPane = (GlassPane) ((RootPaneContainer) panelFrame2).getGlassPane();

            if (glassPane != null)
                glassPane.setBusy(isPanelLocked());
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean state) {
        // Acts only on a real change; a page also reports its state to the notebook control
        // holding it.
        if (enabled != state)  {
            enabled = state;
            updateGlassPaneLock();

            if(hostControl != null)
                hostControl.setPanelEnabled(this, state);
        }
    }

    public boolean isPanelLocked() {
        // A panel counts as locked when it is disabled, locked itself, its session manager is
        // locked, or the phantom object locks this client session.
        return ! enabled     || panelLocked || sessionManager.isSessionLocked() ||
               phantom.isClientSessionLocked(this);
    }

    public void setPanelLock(boolean state) {
        panelLocked = state;
        updateGlassPaneLock();
    }

    /**
     * finds the owning panel of an arbitrary component
     */

    public static PPanel getPanelFromComponent(Component component) {
        // A plain component is traced from its parent. The walk returns the panel of the first
        // panel frame, dialog or PJPanel it meets; any other Window ends it with null.
        Container container = (component instanceof Container) ? (Container) component :
                              component.getParent();

	// A PJPanel with no panel does not end the walk; the search goes on upward.
	while (container != null) {
	    if(container instanceof PJFrame)
		return ((PJFrame)container).getPanel();
	    else if(container instanceof PJDialog)
		return ((PJDialog)container).getPanel();
	    else if(container instanceof PanelFrame)
		return ((PanelFrame)container).getPanel();
            else if(container instanceof Window)
                break;
	    else if(container instanceof PJPanel) {
                PPanel	    panel   = ((PJPanel)container).getPPanel();

                if(panel != null)
                    return panel;
	    }

	    container = container.getParent();
	}

	return null;
    }

    void readStateUpdate(Transaction transaction) {
	// Pages never carry a title block; for others a nonzero byte is followed by the new title, set
	// on whichever window type hosts the panel.
	if (! noteBookPage && transaction.readByte() != 0) {
            title =  transaction.readString();

            //update title
            if(panelFrame instanceof JDialog)
                ((JDialog)panelFrame).setTitle(title);
            else if(child)
                ((PanelFrame)panelFrame).setTitle(title);
            else if(panelFrame instanceof JFrame)
                ((JFrame)panelFrame).setTitle(title);
            else if(isApplicationPanel)
                titleLabel.setText(title);

            // An extended-protocol main panel without its own terminal window also echoes the
            // title to the session terminal.
            if(terminalWindow == null && runtime.hasExtendedProtocol() && panelIndex2 == 0)
                sessionManager.terminal.writeText(title);

        }

        // All lockSize bytes are consumed, but only bit 0 of the first one is used, to enable the
        // panel.
        int lockSize = transaction.readUShort();

        if(lockSize > 0) {
            setEnabled((transaction.readBytes(lockSize)[0] & 1) != 0);
        }

	// Updates run under the tree lock, so layout and paint do not see a partial update.
	synchronized (container.getTreeLock()) {
            HashSet<Container> menus = new HashSet<>();

	    do {
		// Records repeat until a negative index. Example: 1002 goes to a menu item, 503 to
		// popupMenus[3], 7 to controls[7].
		int index = transaction.readShort();

		if (index < 0)
		    break;

		if (index >= 1000)
                    menu.updateItem(index, transaction, menus);
		else if (index >= 500)
		    popupMenus[index - 500].applyUpdate(transaction, menus);
		else
		    controls[index].update2(transaction);

	    } while (true);

            // Menus touched by item updates are collected in the set so their separators are fixed
            // once, after all records.
            PMenu.updateMenuSeparators(menus);
	}
    }

    //////////////////////////////////////////////////////////////////////////////////
    // methods - misc
    //////////////////////////////////////////////////////////////////////////////////
    public boolean isChild() {
        return child;
    }

    public boolean isNoteBookPage() {
        return noteBookPage;
    }

    public PMenu getMenu() {
	return menu;
    }

    public boolean isMainPanel() {
	return isMainPanel;
    }

    public Container getFrame() {
	// Pages report the host's window, so printing, copying and dialogs use the real frame.
	return noteBookPage ? hostControl.getPPanel().panelFrame : panelFrame;
    }

    public ArrayList<ImageIcon> getIcons() {
	return icons;
    }

    public Container getContainer() {
	return container;
    }

    public JPanel getBarContainer() {
	return barContainer;
    }

    public int getControlCount() {
	return controlCount;
    }

    public PControl getControl(int i) {
	return controls[i];
    }

    public PControl getControl(String id) {

	// The first case-insensitive match wins; a null id matches nothing, since
	// equalsIgnoreCase(null) is false.
	for (PControl control : controls) {
	    String controlID = control.getControlID();

	    if(controlID != null && controlID.equalsIgnoreCase(id))
		return control;
	}

	return null;
    }

    // maps window component to control

    public PControl getControl(Component component) {
	// Null before createControls has built the map.
	return controlsByComponent != null ? controlsByComponent.get(component) : null;
    }

    // maps window component to control index

    public int getControlIndex(Component component) {
	PControl control = getControl(component);
	// Returns -1 when the component is not a control of this panel.
	return control != null ? control.getIndex() : -1;
    }

    public boolean issueActionEvent(AEvent event) {

	// Returns false, sending nothing, while the panel or its host is being disposed.
	if(isDisposeInProgress())
	    return false;

	// A page that is not the selected tab cannot send events.
	if(noteBookPage && hostControl.getSelectedPanel() != this)
	    return false;

	// to screen against input prior to session lock
	boolean issueLocked = this.issueLocked;

	// Pages screen input with their host panel's flag.
	if(noteBookPage)
	    issueLocked = hostControl.panel.issueLocked;

        // Without a terminal (unless this is an extended main panel), a locking event first takes
        // the session lock and is dropped with a beep if it is already held. While issueLocked is
        // set, kind 4 events with value 2 or 3 are dropped.
        if (terminalWindow == null && (! isMainPanel() || ! runtime.hasExtendedProtocol())) {

            if (event.doLock && ! lockSession())
                return false;

            if (issueLocked && event.kind == 4 && (event.eventValue == 2 || event.eventValue == 3))
                return false;
	}
	else
	    sessionManager.terminal.refreshWindow();

	// update the most recent focus owner
	try {
	    // Only kind 4, value 2 events update the focus record, and never while setControlFocus
	    // runs (updatingFocus), so server-driven focus is not recorded as user focus.
	    if(! isApplicationPanel											    &&
		           ! updatingFocus												    &&
                    event.kind == 4 &&
                    event.eventValue == 2)

            {
		Component component = Plaf.findFocusOwner(barContainer);

                if(component != null)
		    setMostRecentFocus(component);
		else if(event.control != null)
		    setMostRecentFocus(event.control.getComponent());
	    }
	}
	catch(ArrayIndexOutOfBoundsException e) {
	}

	Transaction transaction;

	// A page's event is sent as the host panel's: host header and control data, then byte 4, the
	// host control's index and the selected tab, then the event itself.
	if(noteBookPage) {
	    transaction = hostControl.getPPanel().createTransaction(event);
	    transaction.appendByte(4);
	    transaction.appendShort(hostControl.getIndex());
	    transaction.appendByte(hostControl.getSelectedTab());
	}
	else
	    transaction= createTransaction(event);

	// Event tail: kind byte, index short, value short (left out when -1), then any nested
	// transaction data.
	transaction.appendByte(event.kind);
	transaction.appendShort(event.index);
	if(event.eventValue != -1)
	    transaction.appendShort(event.eventValue);

	if(event.transaction != null)
	    transaction.appendDataFromTransaction(event.transaction);

	sessionManager.getPhantomApplet().sendTransaction(transaction);

	return true;
    }

    Transaction createTransaction(AEvent event) {
	Transaction transaction = new Transaction();
	// Opcode 10 marks a locking event and 11 a non-locking one.
	transaction.appendByte(event.doLock ? 10 : 11);

	 // use plus one for session index, so 0 indicates application panel
	transaction.appendByte(session == null ? 0 : session.getIndex() + 1);

	// The session serial is written only when an application panel exists, which is when sessions
	// need telling apart.
	if(! isApplicationPanel && sessionManager.getApplicationPanel() != null)
	    transaction.appendLong(session.getSerial());

	 // negative panel index
	if(panelIndex2 < 0) {
	    // A negative index is written as marker 255 followed by its magnitude, e.g. -3 becomes 255
	    // then 3.
	    transaction.appendByte(255);
	    transaction.appendLong(-panelIndex2);
	}
	else
	    transaction.appendByte(panelIndex2);

	 // add panel id
	if(! isApplicationPanel)
	    transaction.appendLong(panelId);

	// Control data and the -1 terminator follow the header.
	issueUpdate(event, transaction);

	return transaction;
    }

    boolean lockSession() {
        // Refuses with a beep when the session is already locked; otherwise takes the lock and
        // returns true.
        if (sessionManager.isSessionLocked()) {
            Beep.INVALID.play();
            return false;
        }

        sessionManager.setLockState(true);
        return true;
    }

    public void issueUpdate(AEvent event,Transaction transaction) {
        // Only forced events carry control data; each control appends its own through onEvent.
        if (event.forceSend) {
            // The origin control is written last. When it lives in a page and this is not a page,
            // its host notebook control takes that place instead; an origin from an unrelated
            // panel is not singled out.
            PControl exluded =event.control;

            if (exluded != null) {
                PPanel	    panel   = exluded.getPPanel();
                if (panel.hostControl != null && ! noteBookPage)  // redirect
                    exluded = panel.hostControl;
                else if (panel != this)
                    exluded = null;
            }

            for (PControl control : controls) {
                if (control != exluded)
                    control.onEvent(transaction, event);
            }

            if (exluded != null)
                exluded.onEvent(transaction, event);
        }

        // Always written, so the receiver can find the end of the control data even when none was
        // sent.
        transaction.appendShort(-1); // terminator after control events
    }

    public void addKeyPressedListener(KeyPressedListener listener) {
	keyListeners.add(listener);
    }

    public void removeKeyPressedListener(KeyPressedListener listener) {
	keyListeners.remove(listener);
    }

    /**
     * Stages, each ending the method once the event is consumed: Alt mnemonics, key listeners,
     * special keys (host's for pages), the control's own handler, the popup key, then the two
     * print keys.
     */
    void processKeyPress(KeyEvent event, PControl control, boolean checkAlt) {
        // send keep alive
        phantom.sendKeepAlive();

        // A keep-alive goes out for every key, even one that was already consumed.
        if(event.isConsumed())
            return;

        // mnemonic handling
        if (checkAlt && event.isAltDown() && ! event.isControlDown()) {
            if(processAltKey(event, control))
                return;

            if(event.isConsumed())
                return;

            if(menu != null && menu.handleMnemonic(event, 0, 0))
                return;
            if(event.isConsumed())
                return;

            // Alt mnemonics go to control shortcuts first, then this panel's menu, then the
            // application panel's menu.
            PPanel applicationPanel = sessionManager.getApplicationPanel();
            if(applicationPanel != null && applicationPanel.menu.handleMnemonic(event, 0, 0))
                return;
            if(event.isConsumed())
                return;
        }

        if(dispatchToListeners(event, control) || event.isConsumed())
            return;

        // A page passes itself as source so the host can offer it the popup key.
        if(noteBookPage) {
            if(hostControl.getPPanel().processSpecialKey(event, control, this))
                return;
        }
        else if(processSpecialKey(event, control, null))
            return;

        if(event.isConsumed())
            return;

        if(control != null) {
            control.handleKeyEvent(event);
            if(event.isConsumed())
                return;
        }

        // The context-menu key and F10 are handled only after the control has had a chance at the
        // key.
        processPopupKey(event, control);

        if(event.isConsumed())
            return;

        // The print-window key prints the frame; the user-exit key hands printing to the session
        // manager. Pages print their host panel.
        if(sessionManager.isPrintWindow(event)) {
            event.consume();

            if(noteBookPage)
                hostControl.getPPanel().printPanel();
            else
                printPanel();

            return;
        }
        else if(sessionManager.isUserExitPrint(event)) {
            event.consume();

            if(noteBookPage)
                hostControl.getPPanel().userExitPrint();
            else
                userExitPrint();
        }
    }

    private boolean processAltKey(KeyEvent event, PControl control) {
        try {
            // The character is upper-cased and characters up to 32 are skipped. Any exception in
            // shortcut handling is ignored and the fallbacks below are tried.
            char c = Character.toUpperCase(event.getKeyChar());

            if(c > 32 && handleShortcut(new MnemonicKey(c), control, false)) {
                    event.consume();
                return true;
            }
        }
        catch(Exception e) {}

        // A page falls back to its host's control shortcuts and then to the host's menu.
        if(noteBookPage) {
            PPanel tpanel	= hostControl.getPPanel();

            if(tpanel.processAltKey(event, control))
                return true;

            PMenu tmenu = tpanel.menu;
            if(tmenu != null && tmenu.handleMnemonic(event, 0, 0))
                return true;
        }

        return false;
    }

    boolean dispatchToListeners(KeyEvent event, PControl control) {
        if(event.isConsumed())
            return true;

        // Own listeners run first; pages then hand the event to the host chain, and consumption at
        // any point returns true.
        for(KeyPressedListener listener : keyListeners) {

            listener.processKeyPressed(event, control);
            if(event.isConsumed())
                return true;
        }

        if(noteBookPage)
            return hostControl.getPPanel().dispatchToListeners(event, control);

        return false;
    }

    private boolean processSpecialKey(KeyEvent event, PControl control, PPanel sourcePanel) {
        // Only keys that KeyMapper maps to a positive code are handled; all others return false.
        int prcode = KeyMapper.keyEventToCode(event);

        if(prcode > 0) {
            // A control or menu entry with an action for this code takes it; hasKeyAction also
            // fires the menu shortcut.
            if(hasKeyAction(prcode)) {
                event.consume();
                return true;
            }

            // Plain Enter outside a push button clicks the root pane's default PJButton, if it is
            // enabled and visible.
            if(event.getKeyCode() == KeyEvent.VK_ENTER &&
                    ! event.isShiftDown()	 &&
                    ! event.isControlDown()	 &&
                    ! event.isAltDown() &&
                    ! (control instanceof PushButtonControl) &&
                    barContainer != null) {
                JRootPane rootPane = barContainer.getRootPane();

                if(rootPane != null) {
                    JComponent defaultButton = rootPane.getDefaultButton();

                    if(defaultButton != null && defaultButton instanceof PJButton) {
                        boolean doIt = true;
                        // Enter in a multi-line editor (CMLE) is left to the editor and does not
                        // press the default button.
                        Component component = Plaf.findFocusOwner(container);

                        if(component != null) {
                            PControl pControl = PFocusManager.getPControl(component);

                            if(pControl != null && pControl instanceof CMLE)
                                doIt = false;
                        }

                        if(doIt) {
                event.consume();

                            if(defaultButton.isEnabled() && defaultButton.isVisible())
					Plaf.plaf.invokeAction((PJButton) defaultButton, true);

                            return true;
                        }
                    }
                }
            }

		// For a page, the page gets the popup key before any navigation handling.
		if (sourcePanel != null) {
                    sourcePanel.processPopupKey(event, control);
                    if (event.isConsumed())
			return true;
		}

            // Navigation keys are active when style bit 4 is set or runtime flag 20 is on; in that
            // case, when the key maps to no navigation code, false is returned.
            boolean doAllow = (styleFlags & 4) != 0;

            if(! isApplicationPanel && (doAllow || runtime.hasFlag20())) {
                int code = KeyMapper.getNavigationKeyCode(event, doAllow);

                if(code != 0) {
                    event.consume();

                    // The key is consumed either way, but the navigation event (kind 2) is sent,
                    // after focus is restored and run later, only when no control or menu has an
                    // enabled action for the code.
                    if(! hasEnabledKeyAction(prcode)) {
                        restoreFocus();

                        AEvent cevent = new AEvent(this, 2, code);
                        cevent.doRunLater = true;

                        cevent.issueEvent();
                    }

			return true;
		    }
            }
            else if(prcode == 12) {
                // Code 12 is sent straight away as opcode 4 with the panel address and control
                // index, and no event object is used; a key without a control is just consumed.
                event.consume();

                if(control == null)
                    return true;

                Transaction transaction = new Transaction();
                transaction.appendByte(4);
                // use plus one for session index, so 0 indicates application panel
                transaction.appendByte(session == null ? 0 : session.getIndex() + 1);

                if(! isApplicationPanel && sessionManager.getApplicationPanel() != null)
                    transaction.appendLong(session.getSerial());

                transaction.appendByte(panelIndex2);

                if(! isApplicationPanel)
                    transaction.appendLong(panelId);

                transaction.appendByte(control.getIndex());

                PPanel	    panel   = control.getPPanel();

                // 255 marks a control in this panel; a page's control is addressed by its tab and
                // host control index.
                if(panel == this)
                    transaction.appendByte(255);
                else {
                    transaction.appendByte(panel.hostControl.getSelectedTab());
                    transaction.appendByte(panel.hostControl.getIndex());
                }

                sessionManager.getPhantomApplet().sendTransaction(transaction);
                return true;
            }
	}

        return false;
    }

    private void processPopupKey(KeyEvent event, PControl control) {
        // The context-menu key opens this panel's popup at the component's center; a page without
        // one asks its host; otherwise the generic popup is used.
        if(Phantom.isContextMenuEvent(event)) {
            if(menu != null && menu.hasPopupMenu()) {
                event.consume();
                Component component = event.getComponent();
                Dimension size = component.getSize();

                menu.showContextMenu(component, size.width / 2, size.height / 2);
            }
            else if(noteBookPage)
                hostControl.getPPanel().processPopupKey(event, control);
            else {
                Component component = event.getComponent();
                Dimension size = component.getSize();

                PJPopupMenu.showAtComponent(this, component, size.width / 2, size.height / 2);
            }
        }
        else if(! Phantom.f10Disabled && event.getKeyCode() == 121 &&
                ! event.isShiftDown() && ! event.isControlDown() && ! event.isAltDown() &&
                menu != null && menu.openFirstMenu()) {
            // F10 (key code 121) with no modifier opens the first menu, unless F10 is disabled or
            // no menu opens.
            event.consume();
        }
    }

    boolean hasEnabledKeyAction(int prcode) {

	// Only checks whether a control flag or a menu shortcut matches; unlike hasKeyAction it fires
	// nothing.
	for (PControl control : controls) {
	    if(control.handleKeyFlag(prcode))
		return true;
	}

	if(menu != null && menu.matchesShortcut(prcode))
	    return true;

        // With runtime flag 80, code 11 also counts when code 10 has an action.
        if(prcode == 11 && runtime.hasFlag80())
            return hasEnabledKeyAction(10);

	return false;
    }

    /**
     * Asks controls, then the menu, to act on the code; the first one that does stops the search.
     * Code 11 falls back to code 10 under flag 80.
     */
    boolean hasKeyAction(int prcode){
	for (PControl control : controls) {
	    if(control.handleKeyState(prcode))
		return true;
	}

	if(menu != null && menu.fireShortcut(prcode))
	    return true;

        if(prcode == 11 && runtime.hasFlag80())
            return hasKeyAction(10);

	return false;
    }

    boolean handleShortcut(MnemonicKey key, PControl originControl, boolean lookAhead) {
        return dispatchShortcut(key, originControl, lookAhead, false, false);
    }

    boolean dispatchShortcut(MnemonicKey key, PControl originControl, boolean lookAhead, boolean mustHaveTarget,
                             boolean requireAccel) {
	PMenu menu2 = null;

        // Before the control search, a candidate menu (the application panel's menu, or this one
        // when it has no popup menu) is probed in mode 1 and dropped when it has no such mnemonic.
        if (! lookAhead && originControl != null) {
	    PPanel applicationPanel = sessionManager.getApplicationPanel();

	    if (applicationPanel != null) {
                menu2 = applicationPanel.getMenu();
	    }
            else if (! menu.hasPopupMenu())
		menu2 = menu;

	    // The probe runs only when this is not a look-ahead call and an origin control exists.
	    if (menu2 != null)
                if (! menu2.handleMnemonic(null, (int) key.code, 1))
                    menu2 = null;
	}

        PControl found = null;

        if (! key.consumed) {
            // With an origin at index 3 of 6 controls, the scan covers 4 and 5, then a host
            // look-ahead for pages, then wraps to 0 through 2. mustHaveTarget or no origin starts
            // at 0, leaving the wrap empty.
            int index = (mustHaveTarget || originControl == null) ? 0 : originControl.getIndex();

            // start the lookup one control after the origin control, except for notebooks
            int offset = (originControl == null || originControl instanceof TabbedNotebookControl) ? 0 : 1;

	    // found keeps the last control after the origin that matched; the scan goes on until the
	    // key is consumed.
	    for (int i = index + offset; i < controlCount && ! key.consumed; i++) {
		PControl control = controls[i];
		Component component = control.getComponent();

		if (component.isVisible() 	&&
		    component.isEnabled() &&
                    key.apply(control))
                    found = control;
	    }

            // Pages let the host panel scan its own controls, as a look-ahead from the notebook
            // control, before wrapping round.
            if(! key.consumed && noteBookPage)
                hostControl.getPPanel().handleShortcut(key, hostControl, true);

            for (int i = 0; i < index && ! key.consumed; i++) {
		PControl control = controls[i];
		Component component = control.getComponent();

		if (component.isVisible() && component.isEnabled())
                    key.apply(control);
	    }
	}

        // Look-ahead callers only need the key's state updated, so they always get false.
        if(lookAhead)
        return false;

	// haveControl tells fire whether a menu mnemonic or an accelerator backs this key.
	boolean haveControl = menu2 != null || requireAccel;

        // With a target, mustHaveTarget returns true without firing. When nothing matched after
        // the origin but the menu claims the mnemonic, the menu handles it in mode 2.
        if(key.target != null) {
            if(mustHaveTarget)
                return true;

            // Otherwise the origin control is offered the key, unless it is a notebook, and the
            // key fires.
            if(found == null && menu2 != null)
                return menu2.handleMnemonic(null, (int)key.code, 2);

            if(! key.consumed && originControl != null && ! (originControl instanceof TabbedNotebookControl))
                key.apply(originControl);

            return key.fire(haveControl);
        }

        // Without a target, only the origin control matching can still fire the key; otherwise
        // false is returned.
        if(originControl != null && ! (originControl instanceof TabbedNotebookControl) && key.apply(originControl)) {
            if(found == null && menu2 != null)
                return menu2.handleMnemonic(null, (int)key.code, 2);

            if(! mustHaveTarget)
        return key.fire(haveControl);

            return true;
        }

	return false;
    }

    PControl findShortcutControl(MnemonicKey key) {
	PControl control;
        PControl found = null;

	// Scans every visible, enabled control from the start and returns the last match seen before
	// the key is consumed, or null.
	for (int i = 0; i < controlCount && ! key.consumed; i++) {
	    control = controls[i];
	    Component component = control.getComponent();

	    if (component.isVisible() 	&&
		component.isEnabled() &&
                key.apply(control))
                found = control;
	}

	return found;
    }

    int scaleX(int i) {
	// Integer math, truncated. Example: 750 * 8 * 400 / 400 = 6000, which readPanelLayout divides
	// by 10 for pixels.
	return i * averageCharWidth * sessionManager.fontRatioWidth / 400;
    }

    int scaleY(int i) {
        // Example: 200 * 16 * 800 / 800 = 3200, i.e. 320 pixels after the division by 10.
        return i * fontHeight * sessionManager.baseHeight / 800;
    }

    public int getAverageCharWidth() {
        return averageCharWidth;
    }

    public int getFontHeight() {
        return fontHeight;
    }

    /**
     * get or create panel options group
     */
    RadioGroup getOrCreatePanelOptions(boolean create) {
	// true always starts a new group; false reuses the current group, or creates one when none
	// exists.
	if (create || panelOptions == null)
	    panelOptions = new RadioGroup();

	return panelOptions;
    }

    PopupMenuController getPopupMenu(int mapKey) {
	PopupMenuController popupMenu = null;

	// A missing key, or a panel without popup menus, throws InternalError.
	if (popupMenuMap != null)
	    popupMenu = popupMenuMap.get(mapKey);

	// Callers must pass an anchor x that readPanelLayout put in the map.
	if (popupMenu == null)
	    throw new InternalError("PopupMenu==null: index " + mapKey);

	return popupMenu;
    }

    void readControlUpdate(Transaction transaction) {
	int index = transaction.readByte();

        // Index 255 is a focus instruction: mode byte, then control index. Other indexes carry a
        // type, value and data byte for a notebook control.
        if (index == 255) {
	    int auxValue1	= transaction.readByte();
	    int type	= transaction.readByte();

	    setControlFocus(type, auxValue1);
	}
        else {
	    int type		= transaction.readByte();
	    int auxValue1	= transaction.readByte();
            int data            = transaction.readByte();

            // Indexes past the array are ignored, and for non-notebook controls the bytes are
            // simply consumed.
            if(index < controls.length) {
		PControl control = controls[index];

                if(control instanceof TabbedNotebookControl)
		    ((TabbedNotebookControl)control).dispatchToTab(type, data, auxValue1);
	    }
	}
    }

    void setControlFocus(int control, int mode) {
	// Ignored when there are no controls or the index is out of range.
	if(controls == null)
	    return;

	if(control >= controls.length)
	    return;

	// The named control becomes the recorded focus owner first; pages record it on the host.
	setMostRecentFocus(controls[control].getComponent());

	Component componentFocus = focusOwner;

        // Pages read the host's focus owner and share its flag: if the host already had focus
        // placed, the page marks itself; otherwise the host is marked and the page's flag stays as
        // it was.
        if(noteBookPage) {
	    PPanel pane = hostControl.getPPanel();
            componentFocus = pane.focusOwner;

            if(pane.focusRequested)
		focusRequested = true;
	    else
		pane.focusRequested = true;
	}

	// While true, issueActionEvent does not overwrite the focus record from events raised by the
	// moves below.
	updatingFocus = true;

	// The first call after creation only marks focus as requested; the mode is acted on from the
	// second call onward.
	if (! focusRequested)
	    focusRequested = true;
        else {
	    switch(mode) {
	    case 1:
                PControl controlFocus = PFocusManager.getPControl(componentFocus);

		if(controlFocus != null) {
                    if (! PFocusManager.focusControl(controlFocus))
                        setMostRecentFocus(null);
		}

		break;

	    // Mode 2 replays the pending key and focus target stored by setPendingKey, once, then
	    // clears them; mode 1 refocuses the recorded owner or forgets it when that fails.
	    case 2:
		if(pendingFocusControl == null)
		    break;

		PFocusManager.focusControl(pendingFocusControl, pendingKeyEvent);
		pendingFocusControl = null;
		pendingKeyEvent = null;

		break;

	    default:
		break;
	    }
	}

	// Cleared here, including after modes that do nothing.
	updatingFocus = false;
    }

    //////////////////////////////////////////////////////////////////////////////////
    // CloseWindow implementation
    //////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCloseWindow() {
	// With a terminal window, closing locks the session and sends opcode 7 at once; otherwise the
	// exit event is issued later on the event queue.
	if(terminalWindow != null) {
	    sessionManager.setLock();
	    Transaction transaction = new Transaction();
	    transaction.appendByte(7);
	    phantom.sendTransaction(transaction);
            return;
        }

	// issue exit panel event later on the event queue
        EventQueue.invokeLater(this);
    }

    //////////////////////////////////////////////////////////////////////////////////
    // Runnable interface
    //////////////////////////////////////////////////////////////////////////////////
    @Override
    public void run() {
        try {

            // Only the newest panel of a session may close; a request for an earlier one, or from
            // a session with no panels, is dropped.
            if(! isApplicationPanel) {
                int paneCount = session.getPanelCount();

                if(paneCount <= 0)
                    return;

                // Compares by identity against the last panel index.
                if(session.getPanel(paneCount - 1) != this)
                    return;
            }

            TraceInterface trace = phantom.getTraceInterface();

            // The trace interface can veto the close by returning nonzero.
            if(trace != null)
                if(trace.onClosePanel(this) != 0)
                    return;

            // Kind 7 is the exit event; it is sent without taking the session lock.
            AEvent event = new AEvent(this, 7, -1);
            event.doLock = false;

            event.issueEvent();
	}
	catch (Throwable t) {
	    phantom.logInternalProgramError(t);
	} 
    }

    //
    // print panel
    //

    void printPanel() {
	if (panelFrame != null) {

            // Prints the whole frame, then refreshes the session's selection.
            Plaf.printWindow(phantom, panelFrame, Phantom.doShowPrintDialogOnce());
	    sessionManager.refreshSelection();
	}
    }

    private void userExitPrint() {
	// Needs a frame; the session manager does the printing.
	if (panelFrame != null)
	    sessionManager.printPanel(this);
    }

    void onControlCommand(Transaction transaction) {
        int index = transaction.readUShort();

        if (controls == null)
            return;

        PControl control = controls[index];

        // A notebook with more than one byte left reads a short and activates that selection in
        // the notebook; any other control gets onActivate.
        if(control instanceof TabbedNotebookControl && transaction.getRemainingReadSize() > 1)
            ((TabbedNotebookControl)control).activateSelectedControl(transaction.readShort());
        else
            control.onActivate();
    }

    void onControlValue(Transaction transaction) {
        int selectedState = transaction.readByte();
        int index = transaction.readUShort();

        if(controls == null)
            return;

        PControl control = controls[index];

        // Same pattern as onControlCommand, with the state byte read before the index.
        if(control instanceof TabbedNotebookControl && transaction.getRemainingReadSize() > 1)
            ((TabbedNotebookControl)control).dispatchToSelectedTab(transaction.readShort() , selectedState);
        else
            control.onSelect(selectedState);
    }

    void setPendingKey(KeyEvent keyEvent, PControl control) {
	pendingKeyEvent = keyEvent;
	pendingFocusControl = control;
    }

    public int getWidth() {
        return panelIndex;
    }

    public int getHeight() {
        return panelHeight;
    }

    //
    // implements vetoable property  change listener
    //

    @Override
    public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
        // Registered only on secondary internal frames; only changes to the maximum property are
        // examined.
        if(JInternalFrame.IS_MAXIMUM_PROPERTY.equals(evt.getPropertyName())) {

            boolean mode = (Boolean)evt.getNewValue();
            JInternalFrame frame = (JInternalFrame)evt.getSource();

            // Maximizing a non-maximizable frame is vetoed; restoring is always allowed.
            if(mode && ! frame.isMaximizable())
                throw new PropertyVetoException("", evt);
        }
    }

    public void setDocked() {
        docked = true;
    }

    void handleMouseEvent(int id, MouseEvent event) {
        switch(id) {
            // Clicks (id 500) that count as context clicks open a popup: this panel's menu when it
            // has one, else the generic popup.
            case 500:
                if (! event.isConsumed() && Plaf.isContextMenu(event)) {
                    event.consume();

                    if(menu != null)
                        menu.showContextMenu(event.getComponent(), event.getX(), event.getY());
                    else
                        PJPopupMenu.showAtComponent(this, event.getComponent(), event.getX(), event.getY());
                }

                break;

            case 501:

                if(! event.isConsumed()) {
                    if(noteBookPage) {
                        hostControl.getPPanel().handleMouseEvent(id, event);
                        break;
	    }

                    // A press starts a text selection only in a non-application panel whose frame
                    // holds focus and has no menu open. Controls that do not allow marking, and
                    // scroll bars, keep the press.
                    if(! isApplicationPanel && Plaf.findFocusOwner(panelFrame) != null && ! PFocusManager.isMenuActive()) {

                        PControl control = PFocusManager.getPControl(event.getComponent());

                        // Presses on a page are forwarded before these checks, so the host panel
                        // runs them.
                        if(control != null && (! control.markingAllowed || event.getSource() instanceof JScrollBar))
                            break;

                        try {
                            // getGlassPane is looked up by reflection, so any frame type with that
                            // public method works; any failure, including a glass pane that is not
                            // a GlassPane, skips the selection.
                            GlassPane glassPane = (GlassPane)panelFrame.getClass().getMethod("getGlassPane").invoke(panelFrame);

                            glassPane.beginSelection(event);
            }
                        catch (Exception e) {}
                    }
                }

                break;

            case 502:
                if(noteBookPage)
                    hostControl.getPPanel().handleMouseEvent(id, event);
                else {
                    try {
                        // Release (502) and drag end and extend the selection the same way,
                        // forwarded by pages to their host.
                        GlassPane glassPane = (GlassPane)panelFrame.getClass().getMethod("getGlassPane").invoke(panelFrame);
                        glassPane.endSelection(event);
                    }
                    catch (Exception e) {

                    }
                }

                break;

            case MouseEvent.MOUSE_DRAGGED:
                if(noteBookPage)
                    hostControl.getPPanel().handleMouseEvent(id, event);
                else {
                    try {
                        GlassPane glassPane = (GlassPane)panelFrame.getClass().getMethod("getGlassPane").invoke(panelFrame);
                        glassPane.dragSelection(event);
                    }
                    catch (Exception e) {

                    }
                }

                break;

            default:
                break;
        }
    }

    void clearGlassPane() {
        try {
            // Any failure, e.g. no frame yet, leaves things as they are.
            GlassPane glassPane = (GlassPane)panelFrame.getClass().getMethod("getGlassPane").invoke(panelFrame);

            glassPane.resetSelection();
        }
        catch (Exception e) {}
    }

    String getTextInRectangle(Rectangle rectangle) {
        StringBuilder buffer = new StringBuilder();

	for (PControl control : controls) {
            Component component = control.getComponent();

            // Invisible controls are skipped, and so are controls drawn in their background color.
            if(component == null || ! component.isVisible())
                continue;

            try {
                // If the colors cannot be compared, the control is still included.
                if(component.getForeground().equals(component.getBackground()))
                continue;
            }
            catch(Exception e) {}

            // Bounds are converted to frame coordinates, so the rectangle is in frame space too.
            Rectangle r = SwingUtilities.convertRectangle(component.getParent(), component.getBounds(), panelFrame);

            if(! rectangle.intersects(r))
		continue;

            // Each control supplies its own text for the rectangle; lines join with CRLF in
            // control order.
            String s = control.getText(rectangle);

            if(s != null) {
                buffer.append(s);
                buffer.append("\r\n");
	    }
	}

        return buffer.toString();
    }

    public void copyPanel(boolean includeGraphics) {
        if(noteBookPage)
            hostControl.getPPanel().copyPanel(includeGraphics);
        else {

            try {
                Container container = getFrame();

                Dimension size = container.getSize();

                // The title is the first line, then the text of every control within the frame's
                // full area.
                String text = title + "\r\n" + getTextInRectangle(new Rectangle(size));

                // An image of the frame is added only when graphics are requested; a failure logs
                // its message and stack trace.
                Plaf.setClipboard(text, includeGraphics ? ComponentPrinter2D.createPrintImage(container, size) : null);
            }
            catch(Exception e) {
                phantom.logConsole("Failed to copy panel: " + e.getMessage());

                StackTraceElement[] traces = e.getStackTrace();

                for(StackTraceElement trace : traces)  {
                    phantom.logConsole("      " + trace.toString());
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////
    // private data
    //////////////////////////////////////////////////////////////////////////////////
    private SessionManager sessionManager;
    private SessionManager.Session session;

    protected boolean isMainPanel;

    protected boolean isApplicationPanel;
    private boolean child;

    /**
     * Hold the scaled layout size in pixels, which layoutPanel then grows into the frame size;
     * getWidth and getHeight return them.
     */
    private int panelIndex;
    private int panelHeight;
    /**
     * Position of this panel in its session; 0 makes it the main panel. A negative value gets the
     * long form in createTransaction.
     */
    private int panelIndex2;

    /**
     * Base scaled layout size from readPanelLayout, taken out again when a saved size is applied.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Raw shift read only for windowed secondary panels, scaled when centering on the parent.
     */
    private int shiftX;
    private int shiftY;

    private boolean positioned;
    private boolean fixedSize;

    private int	       controlCount;
    /**
     * Never null, so loops run safely before createControls.
     */
    private PControl[] controls = new PControl[0]; // non null plug
    private int	       styleFlags;
    private int	       averageCharWidth;
    private int	       fontHeight;

    private final HashSet<KeyPressedListener> keyListeners = new HashSet<>();

    /**
     * Parent window this panel centers on and is owned by; null for a standalone window.
     */
    Container parentContainer;

    /**
     * Root of the panel's visible content, set by createContainer and installed by showFrame.
     */
    private JPanel barContainer;

    private Container container;
    private PMenu  menu;
    private TabbedNotebookControl hostControl;

    private JLabel titleLabel;

    private RadioGroup panelOptions;

    private HashMap<Component, PControl> controlsByComponent;

    String title;

    /**
     * Sent as a long by createTransaction and the code-12 message.
     */
    private int panelId;
    private KeyEvent pendingKeyEvent;
    private PControl pendingFocusControl;

    private boolean enabled = true;

    /**
     * While set, issueActionEvent drops kind 4 events with value 2 or 3; pages use their host's
     * value.
     */
    boolean issueLocked;

    private int minHeight;
    private ClientSettings runtime;

    // lock mechanism

    private boolean panelLocked;

    /**
     * Menu bar built for a reused frame, merged into the frame by showFrame and then cleared.
     */
    private JMenuBar pendingMenuBar;

    /**
     * Creation options; bit 2 makes a dialog modal.
     */
    private int openFlags;

    private JButton defaultButton;

    private boolean updatingFocus;

    /**
     * Last control component that held focus in this window; pages keep theirs on the host panel.
     */
    private Component focusOwner;

    /**
     * False until the first focus placement, which turns off the first-call skip in
     * setControlFocus.
     */
    private boolean focusRequested;

    ArrayList<ImageIcon> icons;
    private boolean modal;

    /**
     * Set by createPanel and read and cleared by displayPanel.
     */
    private Transaction pendingTransaction;

    /**
     * When set, focus, title echo and closing are routed to the terminal instead of the controls.
     */
    TerminalWindow terminalWindow;
    TerminalWindowInstance terminalInstance;

    PopupMenuController[] popupMenus;
    private HashMap<Integer, PopupMenuController> popupMenuMap;

    /**
     * Panel displaced from a reused frame, released after this panel is shown.
     */
    private PPanel dockedPanel;
}
