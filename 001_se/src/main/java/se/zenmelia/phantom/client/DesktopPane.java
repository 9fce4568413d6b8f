/*
 * Hosts internal frames on a desktop that can sit inside a bordered panel with its own horizontal
 * and vertical scroll bars, laid out by the inner DesktopLayout. Scrolling does not use a
 * viewport: moving a bar shifts every frame and desktop icon by the bar's value, and refreshLayout
 * then recomputes the union of frame bounds and resets both bars to value 0. Container and
 * component listeners on the children call refreshLayout whenever a frame is added, removed,
 * moved, resized, shown or hidden. The desktop also paints a background image or colour parsed
 * from session properties, maps Ctrl and F10 keystrokes to one-letter commands on the topmost
 * child, and turns mouse presses into keep-alives.
 */
package se.zenmelia.phantom.client;

import java.awt.AWTEvent;
import java.awt.Adjustable;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.beans.PropertyVetoException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.plaf.DesktopPaneUI;
import javax.swing.plaf.basic.BasicDesktopPaneUI;

class DesktopPane extends JDesktopPane implements
    ActionListener, AdjustmentListener, ComponentListener, ContainerListener, MouseWheelListener, Runnable
{
    private JScrollBar hScrollBar, vScrollBar;
    private JPanel scrollPanel;
    /**
     * DesktopLayout positions the desktop through this field; it always refers to this pane.
     */
    private JDesktopPane innerDesktop = this;
    private SessionManager sessionManager;
    private PPanel panel;
    /**
     * Written by layoutScrollBars; refreshLayout compares old and new values to decide on
     * revalidation, and DesktopLayout reads them to shrink the desktop.
     */
    private boolean hScrollNeeded, vScrollNeeded;
    /**
     * Set on the first paint, so the top-level component listener is added at most once.
     */
    private boolean registered;
    private Component topLevel;
    private Image bgImage;
    /**
     * These three fields come from the first two characters of the desktop.image value and are
     * passed unchanged to PJExternalImage.drawImage.
     */
    private boolean bgScaled;
    private boolean bgCentered;
    private int bgAlignment;
    private Color bgColor;
    /**
     * Each keystroke is bound in the constructor to a one-character action command that
     * actionPerformed switches on.
     */
    private KeyStroke iconifyKey = Plaf.getKeyStroke(KeyEvent.VK_F9, KeyEvent.CTRL_DOWN_MASK);
    private KeyStroke maximizeKey = Plaf.getKeyStroke(KeyEvent.VK_F10, KeyEvent.CTRL_DOWN_MASK);
    private KeyStroke closeKey = Plaf.getKeyStroke(KeyEvent.VK_F4, KeyEvent.CTRL_DOWN_MASK);
    private KeyStroke selectKey = Plaf.getKeyStroke(KeyEvent.VK_F6, KeyEvent.CTRL_DOWN_MASK);
    private KeyStroke minimizeKey = Plaf.getKeyStroke(KeyEvent.VK_F10, 0);
    private KeyStroke maximizeAltKey = Plaf.getKeyStroke(KeyEvent.VK_F10, KeyEvent.SHIFT_DOWN_MASK);
    private MouseAdapter mouseBlocker;
    /**
     * Nesting depth of paint calls, so only the outermost call reacts to a failed paint.
     */
    private int paintDepth;
    /**
     * Last all-iconified state seen by computeFramesBounds; focus is grabbed only when this flips
     * from false to true.
     */
    private boolean allIconified;

    DesktopPane(SessionManager sessionManager)
    {
        // No panel, and the scroll-bar wrapper is built.
        this(sessionManager, null, true);
    }

    DesktopPane(SessionManager sessionManager, PPanel panel, boolean needsScrollBars)
    {
        this.panel = panel;
        // Assigned before applyProperty runs, because the image lookup there goes through
        // sessionManager.
        setSessionManager(sessionManager);
        // The masks are distinct bits, so the sum equals their OR; enabling them routes key and
        // mouse events through processEvent even without listeners.
        enableEvents(AWTEvent.KEY_EVENT_MASK + AWTEvent.MOUSE_EVENT_MASK + AWTEvent.MOUSE_MOTION_EVENT_MASK);

        if (needsScrollBars) {
            scrollPanel = new JPanel(new DesktopLayout());
            scrollPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));

            // Empty mouse listener installed on the scroll panel.
            mouseBlocker = new MouseAdapter() { };
            // Registering any mouse listener makes the panel a target of lightweight mouse
            // dispatch, so clicks on its border or the corner between the bars are delivered to it
            // rather than to an ancestor.
            scrollPanel.addMouseListener(mouseBlocker);

            hScrollBar = new JScrollBar(JScrollBar.HORIZONTAL);
            // 16 pixels per unit; mouseWheelMoved multiplies wheel units by this, so 3 units
            // scroll 48 pixels.
            hScrollBar.setUnitIncrement(16);
            hScrollBar.addAdjustmentListener(this);
            scrollPanel.add(hScrollBar);
            vScrollBar = new JScrollBar(JScrollBar.VERTICAL);
            vScrollBar.setUnitIncrement(16);
            vScrollBar.addAdjustmentListener(this);
            scrollPanel.add(vScrollBar);
            // The desktop itself becomes the third child of scrollPanel; DesktopLayout places it
            // beside the two bars.
            scrollPanel.add(this);

            // Only the scrolling variant tracks children, since refreshLayout and the wheel
            // handler both need scrollPanel and the bars.
            addContainerListener(this);
            addMouseWheelListener(this);
        }

        if (sessionManager != null) {
            applyProperty("desktop.image", sessionManager.getProperty("desktop.image"));
            applyProperty("desktop.color", sessionManager.getProperty("desktop.color"));
            // An absent or unparseable desktop.color falls back to the applet's background colour.
            if (bgColor == null)
                bgColor = sessionManager.getPhantomApplet().appBgColor;
        }

        // WHEN_IN_FOCUSED_WINDOW lets these keys fire wherever focus is in the window, not only
        // when the desktop itself is focused.
        registerKeyboardAction(this, "n", iconifyKey, WHEN_IN_FOCUSED_WINDOW);
        registerKeyboardAction(this, "x", maximizeKey, WHEN_IN_FOCUSED_WINDOW);
        registerKeyboardAction(this, "c", closeKey, WHEN_IN_FOCUSED_WINDOW);
        registerKeyboardAction(this, "t", selectKey, WHEN_IN_FOCUSED_WINDOW);
        if (!Phantom.f10Disabled)
            registerKeyboardAction(this, "m", minimizeKey, WHEN_IN_FOCUSED_WINDOW);
        if (!Phantom.f22Disabled)
            registerKeyboardAction(this, "M", maximizeAltKey, WHEN_IN_FOCUSED_WINDOW);
    }

    @Override
    public void removeNotify()
    {
        // mouseBlocker is non-null only when scrollPanel was created, so scrollPanel is never null
        // here.
        if (mouseBlocker != null)
            scrollPanel.removeMouseListener(mouseBlocker);
        super.removeNotify();
    }

    void applyProperty(String name, String newValue)
    {
        // Value layout: char 0 selects mode, char 1 is an alignment digit, the rest names the
        // image. For "12logo.png", '1' gives scaled and centered, '2' gives bgAlignment 2, and
        // "logo.png" is loaded; '0' turns both flags off, and any other first char gives scaled
        // but not centered.
        if (name.equalsIgnoreCase("desktop.image")) {
            bgImage = null;
            if (newValue != null && newValue.length() > 3) {
                bgScaled = newValue.charAt(0) != '0';
                bgCentered = newValue.charAt(0) == '1';
                bgAlignment = newValue.charAt(1) - '0';
                ImageIcon icon = sessionManager.getPhantomApplet().getImageManager().getImage(newValue.substring(2), false);
                // An icon of width 0 or less is treated as not loaded and leaves bgImage null.
                if (icon != null && icon.getIconWidth() > 0)
                    bgImage = icon.getImage();
            }
            // Update background display
            repaint();
        }
        else if (name.equalsIgnoreCase("desktop.color")) {
            bgColor = null;
            if (newValue != null) {
                try {
                    // Color.getColor reads a system property with that name; if none is set,
                    // Color.decode parses a literal such as "#336699" or "0x336699", and a
                    // NumberFormatException leaves bgColor null.
                    bgColor = Color.getColor(newValue);
                    if (bgColor == null)
                        bgColor = Color.decode(newValue);
                }
                catch (NumberFormatException e) {
                    // ignore
                }
            }
            // Update background color
            repaint();
        }
    }

    // Use a basic desktop UI without keyboard actions unless Nimbus is active.
    @Override
    public void setUI(DesktopPaneUI ui)
    {
        // Under any other look and feel the passed ui is discarded and replaced by a basic UI
        // whose keyboard install and uninstall steps do nothing.
        if (Plaf.isNimbusLF())
            super.setUI(ui);
        else super.setUI(new BasicDesktopPaneUI() {
            @Override
            protected void installKeyboardActions() {
            }
            @Override
            protected void uninstallKeyboardActions() {
            }
        });
    }

    public void actionPerformed(ActionEvent e)
    {
        JInternalFrame frame;
        try {
            // Index 0 is the frontmost child; an empty desktop or a non-frame child such as a
            // desktop icon throws here and the command is dropped.
            frame = (JInternalFrame)getComponent(0);
        }
        catch (Exception ex) {
            return;
        }

        String cmd = e.getActionCommand();
        // Only the one-letter commands registered in the constructor are acted on.
        if (cmd.length() != 1)
            return;

        switch (cmd.charAt(0)) {
        case 'n': // Minimize
            try {
                if (frame.isIconifiable())
                    frame.setIcon(true);
            }
            catch (PropertyVetoException ex) { }
            break;
        case 'c': // Close
            try {
                if (frame.isClosable())
                    frame.setClosed(true);
            }
            catch (PropertyVetoException ex) { }
            break;
        case 't': // Task selector
            // The loop runs from the last frame down to index 1, never testing index 0, and
            // selects the first visible non-iconified frame it meets.
            JInternalFrame[] frames = getAllFrames();
            // Select next frame
            for (int i = frames.length - 1; i > 0; i--) {
                frame = frames[i];
                if (frame.isVisible() && !frame.isIcon()) {
                    try { frame.setSelected(true); } catch (PropertyVetoException ex) { }
                    break;
                }
            }
            break;
        case 'x': // Maximize
            try {
                // Iconified frames are not maximized.
                if (!frame.isIcon() && frame.isMaximizable())
                    frame.setMaximum(true);
            }
            catch (PropertyVetoException ex) { }
            break;
        }
    }

    PPanel getPanel() {
        return panel;
    }

    /**
     * Every mouse event except MOUSE_EXITED refreshes the cursor from the session lock state; only
     * presses send a keep-alive, and the event then continues through normal processing.
     */
    @Override
    protected void processEvent(AWTEvent e)
    {
        if ((e instanceof MouseEvent) && (sessionManager != null)) {
            int type = e.getID();
            if (type == MouseEvent.MOUSE_PRESSED) {
                // Reset idle timer with a KeepAlive
                sessionManager.getPhantomApplet().sendKeepAlive();
            }
            if (type != MouseEvent.MOUSE_EXITED)
                setBusyCursor(sessionManager.isSessionLocked());
        }
        super.processEvent(e);
    }

    void setBusyCursor(boolean wait) {
        setCursor(wait ? GlassPane.waitCursor : GlassPane.defaultCursor);
    }

    @Override
    public void paint(Graphics g)
    {
        // The counter is kept on every path, since the exception is caught and execution always
        // reaches the decrement.
        paintDepth++;
        try {
            super.paint(g);
        }
        catch (ArrayIndexOutOfBoundsException e) {
            // Ignored; the outermost paint call invalidates the desktop
            // so that a new paint follows.
            if (paintDepth == 1) {
                invalidate();
            }
        }
        paintDepth--;

        // getTopLevelAncestor is first read here, during a paint; window moves then arrive at
        // componentMoved with topLevel as source.
        if (!registered) {
            registered = true;
            topLevel = getTopLevelAncestor();
            if (topLevel != null)
                topLevel.addComponentListener(this);
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (bgImage != null || bgColor != null) {
            // With a scroll panel the image is sized to the outer panel, which does not change
            // when the bars appear or hide.
            JComponent c = scrollPanel != null ? scrollPanel : this;
            PJExternalImage.drawImage(this, g, bgImage, bgScaled, bgCentered, bgAlignment, bgColor, c.getWidth(), c.getHeight());
        } else {
            super.paintComponent(g);
        }
    }

    Container getScrollPanel()
    {
        return scrollPanel;
    }

    SessionManager getSessionManager()
    {
        return sessionManager;
    }

    void setSessionManager(SessionManager sessionManager)
    {
        this.sessionManager = sessionManager;
        if (sessionManager != null) {
            // Drag modes 1 and 2 become 0 and 1, JDesktopPane's LIVE_DRAG_MODE and
            // OUTLINE_DRAG_MODE; any other value keeps the default mode.
            int dragMode = sessionManager.getPhantomApplet().getDragMode();
            if (dragMode == 1 || dragMode == 2)
                setDragMode(dragMode - 1);
        }
    }

    // Compute the dimensions of all of the frames in order to resize the
    // scrollbars, considering minimized frames as well.
    private Rectangle computeFramesBounds()
    {
        // With no frames the flag stays true, so an empty desktop counts as all iconified.
        boolean allIcon = true;
        // The empty start rectangle sits at the origin with zero size, and Rectangle.union still
        // includes its corner, so the result always contains (0,0): a frame at (100,50,200,100)
        // yields (0,0,300,150).
        Rectangle rect = new Rectangle();
        try {
            for (JInternalFrame frame : getAllFrames()) {
                Rectangle r;
                // An iconified frame is measured by its desktop icon, since the icon is what is
                // shown.
                if (frame.isIcon()) {
                  r = frame.getDesktopIcon().getBounds();
                } else {
                  allIcon = false;
                  r = frame.getBounds();
                }
                // Empty frames are excluded.
                if (r.width == 0 || r.height == 0) {
                    continue;
                }
                rect = rect.union(r);
            }
        }
        catch (Throwable e) {
            // Ignore concurrent modification exceptions.
        }

        if (allIcon != allIconified) {
            allIconified = allIcon;
            if (allIcon) {
                // Take back focus once all frames are iconified.
                EventQueue.invokeLater(this);
            }
        }

        return rect;
    }

    public void run()
    {
        grabFocus();
    }

    /**
     * The top-level window and every child frame share these callbacks; the event source tells
     * them apart, and only child changes relayout the scroll bars.
     */
    public void componentMoved(ComponentEvent e)
    {
        if (e.getSource() == topLevel)
            PFocusManager.clearSelectedMenuPath(); // disable menu mnemonics
        else refreshLayout();
    }

    public void componentResized(ComponentEvent e)
    {
        if (e.getSource() != topLevel)
            refreshLayout();
    }

    public void componentShown(ComponentEvent e)
    {
        if (e.getSource() != topLevel)
            refreshLayout();
    }

    public void componentHidden(ComponentEvent e)
    {
        if (e.getSource() != topLevel)
            refreshLayout();
    }

    private void refreshLayout()
    {
        // Layout scrollbars when a component is moved, added, removed,
        // resized or has its visibility changed.

        boolean oldHScrollNeeded = hScrollNeeded;
        boolean oldVScrollNeeded = vScrollNeeded;

        Insets insets = scrollPanel.getInsets();
        Dimension size = scrollPanel.getSize();
        int innerWidth = size.width - insets.right - insets.left;
        int innerHeight = size.height - insets.bottom - insets.top;

        layoutScrollBars(computeFramesBounds(), innerWidth, innerHeight);

        // The panel is revalidated only when a bar appears or disappears, since only then does
        // DesktopLayout change the desktop's bounds.
        if (oldHScrollNeeded != hScrollNeeded || oldVScrollNeeded != vScrollNeeded)
            scrollPanel.validate();
    }

    private void layoutScrollBars(Rectangle r, int width, int height)
    {
        // Layout the horizontal and vertical scrollbars.

        int vScrollBarWidth = vScrollBar.getPreferredSize().width;
        int hScrollBarHeight = hScrollBar.getPreferredSize().height;
        int newMaxWidth = width;
        int newMaxHeight = height;
        int xmax = r.x + r.width;
        int ymax = r.y + r.height;

        boolean fitsH = (r.x >= 0 && xmax <= width);
        boolean fitsV = (r.y >= 0 && ymax <= height);

        // Make window a little smaller if one or more frames fall outside
        if (!fitsV)
            newMaxWidth -= vScrollBarWidth;
        if (!fitsH)
            newMaxHeight -= hScrollBarHeight;

        // Recompute if one scroll bar caused the other to show up
        fitsH = r.x >= 0 && xmax <= newMaxWidth;
        fitsV = r.y >= 0 && ymax <= newMaxHeight;

        // Make window a little smaller if one or more frames fall outside
        if (!fitsV)
            width -= vScrollBarWidth;
        if (!fitsH)
            height -= hScrollBarHeight;

        hScrollNeeded = !fitsH;
        vScrollNeeded = !fitsV;
        hScrollBar.setVisible(hScrollNeeded);
        vScrollBar.setVisible(vScrollNeeded);

        // Compute scroll bar extents
        Rectangle extent = SwingUtilities.computeIntersection(0, 0, width, height, new Rectangle(r));
        int hextent = Math.max(extent.width, width);
        int vextent = Math.max(extent.height, height);

        // Compute scroll bar values
        extent = SwingUtilities.computeUnion(0, 0, width, height, new Rectangle(r));
        // Because the frame union always contains the origin, r.x and r.y are zero or negative.
        // Each bar is set with value 0 and a range from the leftmost or topmost frame edge to the
        // far edge: frames spanning x -100..600 give min -100 and max 600.
        int hvalue = Math.min(r.x, 0);
        int hrange = Math.max(xmax, 0);
        int vvalue = Math.min(r.y, 0);
        int vrange = Math.max(ymax, 0);

        hScrollBar.setValues(0, hextent, hvalue, hrange);
        vScrollBar.setValues(0, vextent, vvalue, vrange);
    }

    public void mouseWheelMoved(MouseWheelEvent e)
    {
        // Redirect mouse wheel events to horizontal scroll bar if SHIFT
        // is pressed.
        JScrollBar scrollBar = (e.isShiftDown()) ? hScrollBar : vScrollBar;
        // An invisible bar leaves the event unconsumed for other listeners.
        if (!scrollBar.isVisible())
            return;
        if (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
          // getUnitsToScroll is the wheel rotation times the platform scroll amount, for example 1
          // notch x 3 = 3 units.
          int wheelRotation = e.getUnitsToScroll();
          // A rotation of 0 units becomes 3 units in the direction of the precise rotation, so
          // small wheel movements still scroll.
          if (wheelRotation == 0)
              // Use a default when no whole unit is reported.
              wheelRotation = e.getPreciseWheelRotation() < 0 ? -3 : 3;
          int delta = wheelRotation * scrollBar.getUnitIncrement();
          if (scrollBar.getOrientation() == Adjustable.HORIZONTAL) {
              // In horizontal mode, positive rotation go to the left.
              delta = -delta;
          }
          // Setting the value fires adjustmentValueChanged, which moves the frames.
          scrollBar.setValue(scrollBar.getValue() + delta);
          e.consume();
        }
    }

    public void adjustmentValueChanged(AdjustmentEvent evt)
    {
        // Move all frames to position of scroll bars.

        int x = hScrollBar.getValue();
        int y = vScrollBar.getValue();

        // refreshLayout resets both values to 0, which fires this listener again; returning on 0
        // ends that loop and moves nothing.
        if (x == 0 && y == 0)
            return;

        try {
            for (JInternalFrame frame : getAllFrames()) {
                Point p = frame.getLocation();
                // Dragging the horizontal bar to -100 moves every frame 100 pixels right;
                // refreshLayout then rebuilds the bars around value 0.
                frame.setLocation(p.x - x, p.y - y);
                // Make sure icons follow along.
                if (frame.isIcon()) {
                  JInternalFrame.JDesktopIcon icon = frame.getDesktopIcon();
                  p = icon.getLocation();
                  icon.setLocation(p.x - x, p.y - y);
                }
            }
        }
        catch (Throwable e) {
            // Ignore concurrent modification exceptions.
        }

        refreshLayout();
    }

    public void componentAdded(ContainerEvent e)
    {
        // The child listener makes moves, resizes and visibility changes of each frame relayout
        // the bars; it is removed again in componentRemoved.
        e.getChild().addComponentListener(this);
        refreshLayout();
    }

    public void componentRemoved(ContainerEvent e)
    {
        e.getChild().removeComponentListener(this);
        refreshLayout();
    }

    @Override
    public void setLayer(Component c, int layer)
    {
        // Hide the content pane of an internal frame while its layer changes.
        boolean frame = c instanceof JInternalFrame;
        if (frame)
            ((JInternalFrame)c).getContentPane().setVisible(false);
        super.setLayer(c, layer);
        if (frame)
            ((JInternalFrame)c).getContentPane().setVisible(true);
    }

    // Simple class to layout the scroll bars and scroll panel.
    private class DesktopLayout implements LayoutManager
    {
        public void addLayoutComponent(String name, Component comp) { }
        public void removeLayoutComponent(Component comp) { }

        /**
         * The scroll panel asks for no size of its own; it takes whatever its parent gives it.
         */
        public Dimension preferredLayoutSize(Container parent)
        {
            return new Dimension(0, 0);
        }

        public Dimension minimumLayoutSize(Container parent)
        {
            return preferredLayoutSize(parent);
        }

        public void layoutContainer(Container target)
        {
            Insets insets = target.getInsets();
            Dimension size = target.getSize();

            int vScrollBarWidth = vScrollBar.getPreferredSize().width;
            int hScrollBarHeight = hScrollBar.getPreferredSize().height;

            int x = insets.left;
            int y = insets.top;
            int width = size.width - insets.right - x;
            int height = size.height - insets.bottom - y;

            // Layout the scroll bars first
            layoutScrollBars(computeFramesBounds(), width, height);

            // Pack inside the insets
            if (hScrollNeeded)
                height -= hScrollBarHeight;
            if (vScrollNeeded)
                width -= vScrollBarWidth;

            // The desktop fills what remains, the horizontal bar sits below it and the vertical
            // bar to its right; when both are shown, the corner square at their meeting point
            // holds no component.
            innerDesktop.setBounds(x, y, width, height);
            hScrollBar.setBounds(x, y + height, width, hScrollBarHeight);
            vScrollBar.setBounds(x + width, y, vScrollBarWidth, height);
        }
    }
}
