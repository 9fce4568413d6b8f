package se.zenmelia.phantom.client;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;

import javax.swing.JInternalFrame;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * Internal frame for one panel. It vetoes close, select and maximize requests so panels of
 * sessions other than the current one are only brought forward, and locked panels stay behind the
 * session's last one.
 */
class PanelFrame extends JInternalFrame implements VetoableChangeListener, Runnable
{
    private PPanel panel;
    private GlassPane glassPane;
    private CloseWindow closeHandler;
    private boolean closing;

    // Preferred focus owner reported by getMostRecentFocusOwner() when set.
    Component lastFocusOwner;

    PanelFrame(PPanel panel, String title, boolean resizable, boolean closable,
            boolean maximizable, boolean iconifiable, CloseWindow handler)
    {
        super(title, resizable, closable, maximizable, iconifiable);
        this.panel = panel;
        closeHandler = handler;
        addVetoableChangeListener(this);
        // The glass pane tracks the panel and is updated in replacePanel.
        glassPane = new GlassPane(panel, true);
        setGlassPane(glassPane);
        enableEvents(AWTEvent.MOUSE_EVENT_MASK + AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }

    public void dispose()
    {
        // Remove all children before disposing.
        removeAll();
        super.dispose();
    }

    PPanel getPanel()
    {
        return panel;
    }

    PPanel replacePanel(PPanel panel)
    {
        PPanel last = this.panel;
        this.panel = panel;
        // The new panel becomes the close handler, so the handler given to the constructor is
        // dropped after a replace.
        closeHandler = panel;
        glassPane.setPPanel(panel);
        return last;
    }

    @Override
    protected JRootPane createRootPane()
    {
        return new NullSafeRootPane();
    }

    public void vetoableChange(PropertyChangeEvent e) throws PropertyVetoException
    {
        // Close, or minimize (iconify), to only affect active sessions.
        // The current session is the active one for multi sessions.

        if (panel != null && panel.isDisposeInProgress())
            // Ignore event when terminal is being disposed.
            return;

        String prop = e.getPropertyName();

        // Close is always vetoed. A second request before the flag resets on the event queue is
        // ignored, so a double close calls onCloseWindow once.
        if (prop.equals(JInternalFrame.IS_CLOSED_PROPERTY)) {
            // Handle the close request only once until the flag is reset.
            if (!closing) {
                if (isIcon())
                    setIcon(false); // restore icon
                else if (panel != null) {
                    SessionManager.Session session = panel.getSessionManager().getCurrentSession();
                    if (session != null && panel.getSession() != session)
                        setSelected(true); // select this window instead
                    else if (closeHandler != null)
                        closeHandler.onCloseWindow();
                }
                closing = true;
                EventQueue.invokeLater(this); // reset flag after delay
            }
            // The frame itself is never closed here.
            throw new PropertyVetoException("", null);
        }
        // See if a panel on another session is being activated.
        else if (prop.equals(JInternalFrame.IS_SELECTED_PROPERTY) && ((Boolean)e.getNewValue()).booleanValue()) {
            if (isIcon())
                throw new PropertyVetoException("", null);
            if (panel != null) {
                if (panel.getSession() != panel.getSessionManager().getCurrentSession()) {
                    if (panel.getPhantomApplet().multipleTerminals && panel.getSessionManager().isSessionLocked()) {
                        throw new PropertyVetoException("", null);
                    }
                    // Activate the last panel in the session instead.
                    int last = panel.getSession().getPanelCount() - 1;
                    if (panel.getPanelIndex() < last) {
                        // Redirect selection to the last panel of the session.
                        try {
                            ((JInternalFrame)panel.getSession().getPanel(last).getFrame()).setSelected(true);
                        }
                        catch (PropertyVetoException ex) { }
                        throw new PropertyVetoException("", null);
                    }
                } else if (panel.isPanelLocked()) {
                    if (panel.getPanelIndex() < panel.getSession().getPanelCount() - 1)
                        // Prevent selection of locked panel unless it is the last one.
                        throw new PropertyVetoException("", null);
                }
            }
        }
        else if (prop.equals(JInternalFrame.IS_MAXIMUM_PROPERTY) && isIcon()) {
            // Restore an iconified frame instead of maximizing it.
            setIcon(false);
            throw new PropertyVetoException("", null);
        }
    }

    // Resets the closing flag.
    public void run() {
        closing = false;
    }

    @Override
    public void setIcon(boolean icon) throws PropertyVetoException
    {
        // Make sure only active sessions can be hidden.

        if (icon && !isSelected() && panel != null) {
            SessionManager sm = panel.getSessionManager();
            SessionManager.Session session = panel.getSession();
            if (session != sm.getCurrentSession()) {
                // Select the last panel of the session instead.
                Component frame;
                int count = session.getPanelCount();
                // A count of 0 still passes this test and asks for index -1.
                if (count >= 0 && (frame = session.getPanel(count - 1).getFrame()) instanceof JInternalFrame) {
                    getDesktopPane().grabFocus();
                    try {
                        ((JInternalFrame)frame).setSelected(true);
                    }
                    catch (Exception e) {
                        // Ignore.
                    }
                }
                return;
            }
        }

        super.setIcon(icon);
    }

    @Override
    public void setClosed(boolean closed) throws PropertyVetoException
    {
        // Restore or select the frame before it can be closed.

        if (closed) {
            // Closing takes up to three calls: restore from icon, then select, then close.
            if (isIcon())
                setIcon(false); // restore icon
            else if (!isSelected())
                setSelected(true);
            else super.setClosed(closed); // do close
        }
        else super.setClosed(closed); // do close
    }

    @Override
    public Component getMostRecentFocusOwner()
    {
        Component lastFocus = null;
        if (lastFocusOwner != null)
            lastFocus = lastFocusOwner;
        else if (panel != null)
            // Record the panel focus owner.
            lastFocus = panel.getMostRecentFocusOwner();

        Component last = super.getMostRecentFocusOwner();

        if (lastFocus == null)
            lastFocus = last;
        // Prefer the frame's own record when it lies inside the preferred owner.
        if (last != null && lastFocus != null && SwingUtilities.isDescendingFrom(last, lastFocus))
            lastFocus = last;
        return lastFocus;
    }

    @Override
    public void removeNotify()
    {
        // issueLocked is true while the frame is out of the component hierarchy and false when it
        // is added again.
        if (panel != null)
            panel.issueLocked = true;
        super.removeNotify();
    }

    @Override
    public void addNotify()
    {
        if (panel != null)
            panel.issueLocked = false;
        super.addNotify();
    }
}
