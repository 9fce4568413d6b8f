/*
 * Shows a host-supplied progress value in a bar. A negative value switches the bar to
 * indeterminate mode. The update method stores the newest value and, when off the event thread,
 * queues at most one run; that run applies whatever value is current when it executes, so fast
 * updates collapse into one repaint.
 */
package zenterix;

import java.awt.BorderLayout;
import java.awt.EventQueue;

import javax.swing.JProgressBar;

import se.zenmelia.phantom.client.CUserWindow;
import se.zenmelia.phantom.client.PJUserWindow;
import se.zenmelia.phantom.common.Transaction;

public class RCONSOLE_PROGRESSBAR extends PJUserWindow implements Runnable {
    /**
     * Values run from 0 to 10000, so 2500 shows as 25%.
     */
    private final JProgressBar progressBar = new JProgressBar(0, 10000);
    /**
     * Because this starts at -1, a first value of -1 triggers no run and the bar keeps its initial
     * determinate state.
     */
    private int value = -1;
    private boolean runPending;

    public RCONSOLE_PROGRESSBAR(CUserWindow p_userWindow, byte[] p_settings) {
        super(p_userWindow, p_settings);
        setLayout(new BorderLayout());
        add(progressBar, BorderLayout.CENTER);
    }

    @Override
    public void create(Transaction p_transaction) {
        update(p_transaction);
    }

    @Override
    public void update(Transaction p_transaction) {
        int v = p_transaction.readSigned();
        if (v != value) {
            value = v;
            if (EventQueue.isDispatchThread()) {
                run();
            } else if (!runPending) {
                runPending = true;
                EventQueue.invokeLater(this);
            }
        }
    }

    @Override
    public void run() {
        runPending = false;
        int v = value;
        if (v < 0) {
            progressBar.setIndeterminate(true);
        } else {
            progressBar.setValue(v);
            progressBar.setIndeterminate(false);
        }
    }
}
