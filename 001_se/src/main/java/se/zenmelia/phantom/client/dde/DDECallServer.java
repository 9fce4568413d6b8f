/*
 * Runs native DDE server calls one at a time on a background thread and reports each result to the
 * session manager. The class has two roles: an instance built from a SessionManager is the
 * dispatcher that owns the worker and the queue, while an instance built from a window handle and
 * a Transaction is a message whose fields come from that transaction. callDdeServer queues
 * messages, and run takes them in first-in, first-out order and passes each to DDEServerApi. It
 * then forwards the returned code with sendDdeReply. After stop, the worker makes one last native
 * call on the dispatcher itself, with function set to -1.
 */
package se.zenmelia.phantom.client.dde;

import java.util.Vector;

import se.zenmelia.phantom.client.SessionManager;
import se.zenmelia.phantom.common.Transaction;

public class DDECallServer implements Runnable
{
    private Thread worker;
    /**
     * Shared between callers of callDdeServer and the worker; Vector's own synchronization guards
     * each single add and remove.
     */
    private Vector<DDECallServer> pendingCalls;
    private boolean stopRequested;

    protected native int DDEServerApi(DDECallServer message);

    private SessionManager sessionManager;
    
    private int hwnd;

    private int function;
    private int conv;
    private String progName;
    private String subject;
    private String object;
    private String location;
    private String data;
    private long flags;
    private int req;

    public DDECallServer(SessionManager sessionManager)
    {
        // Fields are set and the worker is started while holding the monitor that run later waits
        // on.
        synchronized (this)
        {
            pendingCalls = new Vector<DDECallServer>();
        
            this.sessionManager = sessionManager;
        
            worker = new Thread(this);
            worker.start();
        }
    }

    public DDECallServer(int hwnd, Transaction tran)
    {
        this.hwnd = hwnd;
        // The first byte picks the layout of the remaining fields. For example, function 5 reads
        // only conv, and an unknown code reads nothing, which leaves the strings null and the
        // numbers zero.
        function = tran.readByte();
        // The function code decides which fields follow in the transaction
        switch (function)
        {
            case 0:
                conv     = tran.readLong();
                location = tran.readString();
                flags    = tran.readLong();
                break;
            case 1:
                conv     = tran.readLong();
                data     = tran.readString();
                break;
            case 2:
                progName = tran.readString();
                subject  = tran.readString();
                object   = tran.readString();
                break;
            case 3:
                conv     = tran.readLong();
                location = tran.readString();
                data     = tran.readString();
                break;
            case 4:
                conv     = tran.readLong();
                location = tran.readString();
                break;
            case 5:
                conv     = tran.readLong();
                break;
            case 6:
                conv     = tran.readLong();
                req      = tran.readLong();
                break;
            case 7:
                subject  = tran.readString();
                location = tran.readString();
                data     = tran.readString();
                break;
            default:
                break;
        }
    }
    
    public int getHwndDDE()
    {
        return hwnd;
    }
    
    public int getFunction()
    {
        return function;
    }

    public int getConv()
    {
        return conv;
    }

    public String getProgName()
    {
        return progName;
    }
    
    public String getSubject()
    {
        return subject;
    }

    public String getObject()
    {
        return object;
    }

    public String getLocation()
    {
        return location;
    }
    
    public String getData()
    {
        return data;
    }
    
    public long getFlags()
    {
        return flags;
    }
    
    public long getReq()
    {
        return req;
    }
    
    public void callDdeServer(DDECallServer message)
    {
        // The element is added before the notify. A worker that checks the queue under the lock
        // either sees the message or is woken afterwards.
        pendingCalls.addElement(message);
        
        synchronized (this)
        {
            notifyAll();
        }
    }
    
    @Override
    public void run()
    {
        while (!stopRequested)
        {
            while (!pendingCalls.isEmpty())
            {
                // Taking index 0 gives first-in, first-out order.
                DDECallServer message = pendingCalls.elementAt(0);
                pendingCalls.removeElementAt(0);
                
                int ret = DDEServerApi(message);
                
                // Each native call produces exactly one reply, and replies go out in queue order.
                sessionManager.sendDdeReply(ret);
            }

            synchronized (this)
            {
                try
                {
                    // Rechecking under the lock prevents a lost wakeup. A message queued after the
                    // inner loop ends cannot send its notify until the worker has released the
                    // lock inside wait.
                    if (!stopRequested && pendingCalls.isEmpty())
                    {
                        wait();
                    }
                }
                catch (InterruptedException e)
                {
                    break;  // Interrupted, stop the worker
                }
            }
        }

        // Request to Close DDE Communication 
        function = -1;
        // Reached after stop or an interrupt. The dispatcher itself is handed to the native side,
        // so that call sees function -1.
        DDEServerApi(this);
    }

    void stop()
    {
        // Set before the notify so the woken worker sees it and leaves the outer loop instead of
        // waiting again.
        stopRequested = true;

        synchronized (this)
        {
            notifyAll();  // Signal Worker
        }
    }
}
