package se.zenmelia.phantom.client;

import java.awt.AWTEvent;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Dialog box class for JFrame-style GUI.
 */
public class PJDialog extends JDialog implements WindowListener
    {

    /** Set this flag to true if using JDialog for output.
     * <p>
     * If set to {@code false}, {@link #show()} does nothing.
     */
    public static boolean FRAME_GUI = true;
    /** Set this value to a valid frame to use an external frame for all dialog boxes. */
    public static Frame globalFrame;

    private PPanel panel;
    private GlassPane glassPane;

    /**
     * Create a dialog box.
     * @param frame owner frame, replaced by globalFrame if set
     * @param dialog owner dialog, used instead of frame if not null
     * @param title of dialog box
     * @return dialog box
     */
    public static PJDialog createInstance(Frame frame, Dialog dialog, String title)
        {
        return createDialog(frame, dialog, title, null);
        }

    static PJDialog createDialog(Frame frame, Dialog dialog, String title, PPanel ppanel)
        {
        // A non-null globalFrame overrides the caller's frame, but an owner dialog still wins over
        // both.
        if(globalFrame != null)
            frame = globalFrame;
        PJDialog dialog1;
        if(dialog == null)
            {
            dialog1 = new PJDialog(frame, title, ppanel);
            }
        else
            {
            dialog1 = new PJDialog(dialog, title, ppanel);
            }
        // Only panel-backed dialogs are announced to the applet; the public createInstance never
        // passes a panel.
        if(ppanel != null)
            ppanel.getPhantomApplet().onNewWindow(dialog1);
        return dialog1;
        }

    /**
     * Dialog owned by a frame.
     * @param frame owner.
     * @param title of dialog box
     */
    public PJDialog(Frame frame, String title)
        {
        this(frame, title, null);
        }

    PJDialog(Frame frame, String title, PPanel ppanel)
        {
        super(frame, title);
        panel = ppanel;
        init();
        }

    /**
     * Dialog owned by another dialog.
     * @param dialog owner.
     * @param title of dialog box
     */
    public PJDialog(Dialog dialog, String title)
        {
        this(dialog, title, null);
        }

    PJDialog(Dialog dialog, String title, PPanel ppanel)
        {
        super(dialog, title);
        panel = ppanel;
        init();
        }

    private void init()
        {
        Plaf.setIconImages(this, Phantom.getDefaultIcons());
        // Mouse events are enabled so they reach processMouseEvent even when no mouse listener is
        // added.
        enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
        addWindowListener(this);
        // Without a panel there is no glass pane and the default close behaviour stays in effect.
        if(panel != null)
            {
            glassPane = new GlassPane(panel, false);
            setGlassPane(glassPane);
            // Closing is left to the panel through windowClosing, so the window is not hidden
            // before the panel decides.
            setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            }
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
        // The panel is cleared first so a late windowClosing no longer forwards to a disposed
        // panel.
        panel = null;
        if(glassPane != null)
            glassPane.setPPanel(null);
        removeAll();
        super.dispose();
        }

    /**
     * Shows the dialog only if FRAME_GUI is set.
     */
    @Override
    public void show()
        {
        if(FRAME_GUI)
            super.show();
        }

    /**
     * Makes a modal dialog modeless before hiding it.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void hide()
        {
        // A modal dialog is switched to modeless before hiding, so a later show does not block as
        // modal again.
        if(isModal())
            setModalityType(ModalityType.MODELESS);
        super.hide();
        }

    /**
     * Make the dialog document modal, if supported.
     */
    public void setDocumentModalityType()
        {
        // Any Throwable is swallowed, so the dialog keeps its current modality when document
        // modality cannot be set.
        try
            {
            setModalityType(ModalityType.DOCUMENT_MODAL);
            }
        catch (Throwable e)
            {
            // ignored
            }
        }

    // -- WindowListener

    @Override
    public void windowClosing(WindowEvent event)
        {
        // The field is copied to a local so a concurrent dispose clearing it cannot cause a null
        // dereference.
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
