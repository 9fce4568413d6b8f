/*
 * Carries one action event from a panel or control to PPanel.issueActionEvent, along with the
 * flags that steer its handling. The static factories fill in kind, index, eventValue and control,
 * then call issueEvent. issueEvent runs the handler either at once on the calling thread or later
 * on the AWT event thread. Panel events are always deferred, and control events are created only
 * when the control has asked for that event type.
 */
package se.zenmelia.phantom.client;

import java.awt.EventQueue;

import se.zenmelia.phantom.common.ZendaTecConstants;
import se.zenmelia.phantom.common.Transaction;

/**
 * <p>An instance of this class contains information about data and environment at the time an action event occurred.</p>
 */
public class AEvent implements ZendaTecConstants
{
    public final PPanel    panel;
    final int             kind;
    final int             index;
    boolean               forceSend;
    int                   eventValue;
    Transaction           transaction;
    PControl              control;
    public boolean         doLock;
    public boolean         doRunLater;
	private boolean handled;

    public AEvent(PPanel panel, int eventId, int controlIndex)
    {
        this.panel    = panel;
        this.kind     = eventId;
        this.index    = controlIndex;
        // Defaults are eventValue -1 with forceSend and doLock true; the factories override them
        // per event type.
        this.eventValue = -1;
        forceSend       = true;
        doLock          = true;
    }

    public boolean issueEvent()
    {
		Runnable r = () ->
        {
            Phantom applet = panel.getPhantomApplet();

            try
            {
	            TraceInterface trace = applet.getTraceInterface();
	            if (trace != null)
	                trace.onIssueAction(this);

	            // A Throwable from tracing or handling is logged, not rethrown, so handled keeps
	            // its earlier value, which is false for a new event.
	            handled = panel.issueActionEvent(this);
            }
            catch (Throwable t)
            {
				applet.logInternalProgramError(t);
            }
        };

        if (doRunLater)
        {
        	EventQueue.invokeLater(r);
            // Deferred events report true at once, because the handler's result is not known yet.
            return true;
        }
        else
        {
        	r.run();
        	return handled;
        }
    }

    static boolean sendPanelEvent(PPanel panel, int controlIndex)
    {
        return postPanelEvent(panel, controlIndex, false);
    }

    static boolean postPanelEvent(PPanel panel, int index, boolean sendDuringSetVisible)
    {
        AEvent event;
        // Indices of 1000 or more denote panel-level events (kind 3, no control). Smaller indices
        // must name an existing control, or nothing is sent.
        if (index >= 1000)
        {
            event = new AEvent(panel, 3, index);
            event.eventValue = -1;
        }
        else
        {
            if (panel.getControlCount() <= index)
                return false;
            event = new AEvent(panel, 4, index);
            event.eventValue = 0;
            event.control    = panel.getControl(index);
        }

        event.doRunLater = true;

        return event.issueEvent();
    }

    public static boolean sendControlEvent(PControl control, int eventType, int eventId)
    {
        // No control events are sent while the panel is still being created.
        if (!control.getPPanel().isCreateInProgress())
        {
			AEvent event = createControlEvent(control, eventType, eventId);
			if (event != null)
			    return event.issueEvent();
        }
        return false;
    }

    public static AEvent createControlEvent(PControl control, int eventType, int eventId)
    {
        // Type 0 skips the control's flag check, which is how sendUserWindowEvent always gets an
        // event.
        if (eventType == 0 || control.hasInternalFlag(eventType))
        {
            AEvent event = new AEvent(control.getPPanel(), 4, control.getIndex());
            event.eventValue = eventId;
            event.doLock     = false;
            event.control    = control;
            return event;
        }
        return null;
    }

    public static boolean sendUserWindowEvent(CUserWindow control, int eventId, boolean doLock, boolean forceSend, Transaction transaction)
    {
        AEvent event = createControlEvent(control, 0, eventId);
        if (event != null)
        {
            event.transaction = transaction;
            event.doLock      = doLock;
            event.forceSend   = forceSend;
            return event.issueEvent();
        }
        return false;
    }
}
