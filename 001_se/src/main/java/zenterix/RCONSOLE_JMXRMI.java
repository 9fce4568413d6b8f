/*
 * Opens and closes port tunnels on the client at the host's request and reports back. Each
 * incoming update carries one command string: "+port" opens a tunnel to localhost, "-port" closes
 * one, and "=" asks for the tunnel list. A command sets a pending flag and raises a user window
 * event; the next issueUpdate writes each flagged record under a leading tag byte, closes with
 * 255, and clears the flags. On Windows, create also looks for jconsole and jvisualvm beside the
 * running Java and queues their paths the same way. Dispose stops the timer and closes every
 * tunnel the session manager lists.
 */
package zenterix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.Timer;

import se.zenmelia.phantom.client.AEvent;
import se.zenmelia.phantom.client.CUserWindow;
import se.zenmelia.phantom.client.PJUserWindow;
import se.zenmelia.phantom.client.Plaf;
import se.zenmelia.phantom.client.SessionManager;
import se.zenmelia.phantom.client.TunnelPort;
import se.zenmelia.phantom.common.Transaction;

public class RCONSOLE_JMXRMI extends PJUserWindow implements ActionListener {
    private final CUserWindow userWindow;
    private final SessionManager sessionManager;
    /**
     * Set by dispose; after that, issueUpdate writes nothing at all.
     */
    private boolean disposed;
    private Timer timer;
    private boolean tunnelListRequested;
    /**
     * These flags are cleared in issueUpdate as their records are written, so each result goes out
     * once.
     */
    private boolean tunnelResultPending;
    private boolean refreshRequested;
    /**
     * Empty after a successful open or close; otherwise holds the text of the IOException.
     */
    private String errorMessage = "";
    /**
     * Set by findTools and nulled by issueUpdate once written, so each path is sent only once.
     */
    private String jvisualvmPath;
    private String jconsolePath;
    
    public RCONSOLE_JMXRMI(CUserWindow p_userWindow, byte[] p_settings) {
        super(p_userWindow, p_settings);
        userWindow = p_userWindow;
        sessionManager = p_userWindow.getSessionManager();
    }

    @Override
    public void dispose() {
        disposed = true;
        if (timer != null) {
            timer.stop();
        }
        for (TunnelPort tunnel : sessionManager.getTunnels()) {
            try {
                sessionManager.closeTunnel(tunnel.port);
            } catch (IOException e) {
                sessionManager.getPhantomApplet().logEvent("JCONSOLE: Failed closing tunnel: " + e);
            }
        }
    }

    @Override
    public void create(Transaction p_transaction) {
        update(p_transaction);
        // Every firing of this 20-second timer calls actionPerformed, which queues a refresh
        // record (254).
        timer = new Timer(20000, this);
        if (Plaf.isWindows) {
            findTools();
        }
    }
    
    @Override
    public void issueUpdate(Transaction p_transaction) {
        if (disposed) {
            return;
        }
        
        boolean doMore = false;
        if (tunnelResultPending) {
            doMore = true;
            tunnelResultPending = false;
            // Record 0 carries the result of the last open or close; an empty message means it
            // succeeded.
            p_transaction.appendByte(0);
            p_transaction.appendString(errorMessage);
        }
        if (tunnelListRequested) {
            doMore = true;
            tunnelListRequested = false;
            p_transaction.appendByte(1);
            TunnelPort[] tunnels = sessionManager.getTunnels();
            // Record 1 holds a count, then a port and destination for each tunnel. For example,
            // two tunnels give 2, port1, dest1, port2, dest2.
            p_transaction.appendUnsigned(tunnels.length);
            for (TunnelPort tunnel : tunnels) {
                p_transaction.appendUnsigned(tunnel.port);
                p_transaction.appendString(tunnel.destination);
            }
        }
        if (jvisualvmPath != null) {
            doMore = true;
            p_transaction.appendByte(200);
            p_transaction.appendString(jvisualvmPath);
            jvisualvmPath = null;
        }
        if (jconsolePath != null) {
            doMore = true;
            p_transaction.appendByte(201);
            p_transaction.appendString(jconsolePath);
            jconsolePath = null;
        }
        if (refreshRequested) {
            refreshRequested = false;
            doMore = true;
            p_transaction.appendByte(254);
        }
        // The 255 terminator is added only when at least one record was written, so an idle call
        // leaves the transaction untouched.
        if (doMore) {
            p_transaction.appendByte(255);
        }
    }

    @Override
    public synchronized void update(Transaction p_transaction) {
        // An update with no payload, such as an empty create, does nothing.
        if (p_transaction.getRemainingReadSize() > 0) {
            String cmd = p_transaction.readString();
            if (cmd.startsWith("+")) {
                try {
                    errorMessage = "";
                    cmd = cmd.substring(1);
                    // For example, "+9010" opens a tunnel on port 9010 to "localhost".
                    sessionManager.createTunnel(Integer.parseInt(cmd), "localhost");
                } catch (IOException e) {
                    errorMessage = "Error opening tunnel on Client, port " + cmd + ": " + e;
                }
                tunnelResultPending = true;
            } else if (cmd.startsWith("-")) {
                try {
                    errorMessage = "";
                    cmd = cmd.substring(1);
                    sessionManager.closeTunnel(Integer.parseInt(cmd));
                } catch (IOException e) {
                    errorMessage = "Error closing tunnel on Client, port " + cmd + ": " + e;
                }
                tunnelResultPending = true;
            } else if (cmd.equals("=")) {
                tunnelListRequested = true;
            } else {
                sessionManager.getPhantomApplet().logEvent("JCONSOLE: Unknown operation " + cmd);
                // An unknown command is logged and returns before the event, so no reply record is
                // queued.
                return;
            }
            AEvent.sendUserWindowEvent(userWindow, 6, false, true, null);
        }
    }

    private void findTools() {
        String jreRoot = System.getProperty("java.home");
        boolean found = false;
        // The path is built relative to java.home, going one folder up and then into bin. It uses
        // Windows separators and .exe names, which is why create calls this only on Windows.
        File file = new File(jreRoot, "..\\bin\\jconsole.exe");
        if (file.canExecute()) {
            found = true;
            try {
                // The canonical path resolves the ".."; the fallback absolute path keeps it as
                // written.
                jconsolePath = file.getCanonicalPath();
            } catch (IOException e) {
                jconsolePath = file.getAbsolutePath();
            }
        }
        file = new File(jreRoot, "..\\bin\\jvisualvm.exe");
        if (file.canExecute()) {
            found = true;
            try {
                jvisualvmPath = file.getCanonicalPath();
            } catch (IOException e) {
                jvisualvmPath = file.getAbsolutePath();
            }
        }
        if (found) {
            // Let the host side pick up the tool paths found.
            AEvent aevent = AEvent.createControlEvent(userWindow, 0, 6);
            if (aevent != null) {
                // The event is issued later and without taking the lock.
                aevent.doLock = false;
                aevent.doRunLater = true;
                aevent.issueEvent();
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        refreshRequested = true;
        AEvent.sendUserWindowEvent(userWindow, 6, false, true, null);
    }
}
