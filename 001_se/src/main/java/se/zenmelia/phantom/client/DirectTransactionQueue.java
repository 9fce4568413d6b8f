/*
 * Hands transactions to a DirectInterface in first-in, first-out order on a daemon thread that the
 * constructor starts, so callers of enqueue never block on sending.
 */
package se.zenmelia.phantom.client;

import java.util.Vector;

import se.zenmelia.phantom.common.DirectInterface;
import se.zenmelia.phantom.common.Transaction;

/**
 * Sends queued transactions directly to the server on a daemon thread.
 */
class DirectTransactionQueue implements Runnable
{
    private DirectInterface connection;
    private final Vector<Object>      queue = new Vector<>();
    private volatile boolean stopped;

    DirectTransactionQueue(DirectInterface interface_)
    {
        connection = interface_;

        Thread t = new Thread(this, "DirectTrans");
        t.setDaemon(true);
        t.start();
    }

    synchronized void stop()
    {
       // Items still in the queue are not sent once the thread sees this flag.
       stopped = true;
       notifyAll();
    }

    synchronized void enqueue(Transaction t)
    {
        queue.addElement(t);
        notifyAll();
    }

    @Override
    public void run()
    {
        while(!stopped)
        {
            while ( queue.size() > 0 && !stopped )
            {
                Object o = queue.firstElement();
                queue.removeElementAt(0);

                if(o instanceof Transaction)
                    connection.sendDirectTransactionToServer((Transaction)o);
                else
                    throw new InternalError("Just Transaction Object supported for now");
            }

            synchronized(this)
            {
                // Re-checked under the same lock that enqueue and stop use to notify, so an item
                // added after the drain is not missed before waiting.
                if(queue.size() > 0 || stopped)
                    continue;
                try
                {
                    // An interrupt is ignored; the outer loop re-checks stopped and the queue.
                    wait();
                }
                catch(InterruptedException e)
                {
                }
            }
        }
    }
}
