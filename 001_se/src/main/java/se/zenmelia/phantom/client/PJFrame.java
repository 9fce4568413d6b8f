package se.zenmelia.phantom.client;

import java.awt.AWTEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JFrame;

/**
 * JFrame wrapper with a glass pane fed with the supplied PPanel.
 */
public class PJFrame extends JFrame implements WindowListener
    {

    /** Set this flag to true if using JFrame for output.
     * <p>
     * If set to {@code false}, {@link #show()} does nothing.
     */
    public static boolean FRAME_GUI = true;

    private PPanel panel;
    private GlassPane glassPane;

    /**
     * Create jframe for panel.
     * @param ppanel
     * @param creator passed on to the glass pane
     */
    PJFrame(PPanel ppanel, boolean creator)
        {
        panel = ppanel;
        // Mouse events are enabled so they reach processMouseEvent even when no mouse listener is
        // added.
        enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
        glassPane = new GlassPane(ppanel, creator);
        setGlassPane(glassPane);
        addWindowListener(this);
        // The applet is told of the new window only when a panel is present; the glass pane is
        // created either way.
        if (ppanel != null)
            ppanel.getPhantomApplet().onNewWindow(this);
        Plaf.setIconImages(this, Phantom.getDefaultIcons());
        }

    /**
     * The glass pane is repointed too, so the returned old panel gets no further events from this
     * frame.
     */
    PPanel replacePanel(PPanel ppanel)
        {
        PPanel old = panel;
        panel = ppanel;
        glassPane.setPPanel(panel);
        return old;
        }

    PPanel getPanel()
        {
        return panel;
        }

    // - Frame and Dialog duplicates

    /**
     * Dispose frame.
     */
    @Override
    public void dispose()
        {
        // Unlike PJDialog, the panel is kept on dispose, so windowClosing may still forward to it.
        removeAll();
        super.dispose();
        }

    /**
     * Shows the frame only if FRAME_GUI is set.
     */
    @Override
    public void show()
        {
        if(FRAME_GUI)
            super.show();
        }

    // -- WindowListener

    @Override
    public void windowClosing(WindowEvent event)
        {
        // The field is copied to a local so a concurrent replacePanel clearing it cannot cause a
        // null dereference.
        PPanel current = panel;
        if(current != null)
            current.onCloseWindow();
        }

    @Override
    public void windowOpened(WindowEvent e)
        {
        }

    @Override
    public void windowClosed(WindowEvent e)
        {
        }

    @Override
    public void windowIconified(WindowEvent e)
        {
        }

    @Override
    public void windowDeiconified(WindowEvent e)
        {
        }

    @Override
    public void windowActivated(WindowEvent e)
        {
        }

    @Override
    public void windowDeactivated(WindowEvent e)
        {
        }

    }
