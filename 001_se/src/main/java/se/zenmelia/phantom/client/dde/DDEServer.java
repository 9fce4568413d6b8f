/*
 * Connects a native Windows DDE server to the session manager. initiate starts a worker that runs
 * the native window procedure and blocks until the native side reports its window through
 * setWindowReady. It then creates a DDECallServer, which carries out server transactions using
 * that handle. Outgoing events go through sendMessage, which forwards them and blocks until
 * serverReply supplies the answer. printWindow is a separate static helper that prints a component
 * through native code.
 */
package se.zenmelia.phantom.client.dde;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.SwingUtilities;

import se.zenmelia.phantom.client.DdeInterface;
import se.zenmelia.phantom.client.Phantom;
import se.zenmelia.phantom.client.Plaf;
import se.zenmelia.phantom.client.SessionManager;
import se.zenmelia.phantom.common.Transaction;

public class DDEServer implements Runnable, DdeInterface
{
    private Thread worker;
    private SessionManager sessionManager;
    private String reply;
    private DDECallServer callServer;
    private String serviceName = "PHANTOM";
    private Phantom phantom;

    private int windowHandle;

    static
    {
        try
        {
            // The native library is loaded only on 32-bit Windows. A load failure is printed
            // rather than thrown, so the class still loads and native calls can fail later.
            if (!Plaf.is64bit && Plaf.isWindows)
            {
                System.out.println("Loading DDE DLL");
                System.loadLibrary("NPCDDE");
            }
        }
        catch (Throwable e)
        {
            System.out.println("Load DDE DLL failed: " + e);
        }
    }

    protected native int DDEServerWinProc(DDEEvent message, String serviceName);

    protected static native int printWindow1(Component comp, int screenX, int screenY, int x, int y, int width, int height);

    // Low level printing
    // Only done if printVer3 is set to 2
    //
    public static boolean printWindow(Component comp)
    {
        if (Plaf.printVer3 != 2) return false;
        // Starts from the component's bounds moved to screen coordinates, then clips them by each
        // ancestor's screen rectangle. For example, a 300x200 component at (100,50) inside a
        // 250x150 parent at (0,0) ends up as 150x100 at (100,50).
        Rectangle compRect = comp.getBounds();
        Point pos = comp.getLocationOnScreen();
        compRect.x = pos.x;
        compRect.y = pos.y;

        for (Component parent = comp.getParent(); parent != null; parent = parent.getParent())
        {
            Dimension size = parent.getSize();
            pos = parent.getLocationOnScreen();

            SwingUtilities.computeIntersection(pos.x,pos.y,size.width,size.height,compRect);
        }

        try
        {
            // pos now holds the outermost ancestor's screen position, or the component's own
            // position if it has no parent. A native result of 0 counts as success.
            return printWindow1(comp, pos.x, pos.y, compRect.x, compRect.y, compRect.width, compRect.height) == 0;
        }
        catch (Throwable e)
        {
            return false;
        }
    }

    @Override
    public void initiate(SessionManager sessionManager, String service)
    {
        phantom = sessionManager.getPhantomApplet();
        if (service != null) serviceName = service;

        this.sessionManager = sessionManager;
        synchronized (this)
        {
            worker = new Thread(this);
            worker.start();
        
            // waitForWindow releases this monitor while it waits, so setWindowReady can get in
            // from another thread. The call server is created only after the handle is known.
            waitForWindow();
        }
        
        callServer = new DDECallServer(sessionManager);
    }

    @Override
    public int serverTransaction(Transaction tran)
    {
        // The transaction is decoded here on the caller's thread. The native call and its reply
        // happen later on the call server's worker, so the returned 0 says nothing about the
        // outcome.
        DDECallServer callMsg = new DDECallServer(windowHandle, tran);
        callServer.callDdeServer(callMsg);

        return 0;
    }

    @Override
    public void serverReply(String data)
    {
        synchronized (this)
        {
            reply = data;
            notifyAll();
        }
    }


    @Override
    public void run()
    {
        try
        {
            DDEServerWinProc(new DDEEvent(), serviceName);
        }
        catch (Throwable e)
        {
            phantom.logInternalProgramError("DDEServer", e);
        }
    }

    public int sendMessage(DDEEvent event)
    {
        Transaction tran = event.getTransaction();

        synchronized (this)
        {
            // The event is sent while holding the lock, so serverReply cannot set reply and notify
            // before this thread is waiting.
            sessionManager.ddeEvent(tran);
            try
            {
                wait();
            }
            catch (Exception e)
            {
            }
        }

        // A null reply gives -1. Otherwise the text goes back to the caller through the event.
        if (reply == null)
        {
            return -1;
        }

        event.setReturnData(reply);
        return 0;
    }

    private void waitForWindow()
    {
        while (windowHandle == 0)
        {
            synchronized (this)
            {
                try
                {
                    wait();  // wait here until notified from setWindowReady
                }
                catch (InterruptedException e)
                {
                }
            }
        }
    }

    public void setWindowReady(int winHandle)
    {
        synchronized (this)
        {
            // Only the first handle is kept; later calls are ignored.
            if (windowHandle == 0)
            {
                windowHandle = winHandle;
                notifyAll();
            }
        }
    }
    
    @Override
    public void finalize()
    {
        DDECallServer ddeCall = callServer;
        if (ddeCall != null)
        {
            ddeCall.stop();
            callServer = null;
        }
    }
}
