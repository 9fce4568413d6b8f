/*
 * Collects the fields of a DDE event and serializes them into a Transaction for the session
 * manager. transType chooses between two layouts, and the answer text is stored back on the event
 * with setReturnData.
 */
package se.zenmelia.phantom.client.dde;

import se.zenmelia.phantom.common.Transaction;

/**
 * Wrapper class for DDE Events to be sent to the session manager
 */
    
public class DDEEvent
{
    private int transType;    // Default = 0
    private String object;
    private String item;
    /**
     * Stays -1 until setEvent is called.
     */
    private int event = -1;
    private String data;
    private String returnData;
    
    public DDEEvent(){};
    
    public void setTransType(int transtype)
    {
        transType = transtype;
    }
    
    public void setObject(String object)
    {
        this.object = object;
    }
    
    public void setItem(String item)
    {
        this.item = item;
    }
    
    public void setEvent(int event)
    {
        this.event = event;
    }
    
    public void setData(String data)
    {
        this.data = data;
    }
    
    public void setReturnData(String data)
    {
        this.returnData = data;
    }
    
    public String getReturnData()
    {
        return this.returnData;
    }
    
    public Transaction getTransaction()
    {
        Transaction tran = new Transaction();
        // Type 0 uses the fixed layout tagged 30; any other type uses the layout tagged 31.
        if(transType == 0)
        {
            if(!getTransaction(tran))
                return null;
        }
        else
        {
            if(!getVarTransaction(tran))
                return null;
        }

        return tran;
    }
    
    public boolean getTransaction(Transaction tran)
    {
        tran.appendByte(30);
        tran.appendString(object);
        tran.appendString(item);
        tran.appendByte(event);
        tran.appendString(data);
        return true;
    }

    public boolean getVarTransaction(Transaction tran)
    {
        tran.appendByte(31);
        // The type is written one lower, so transType 2 goes out as 1. This layout does not write
        // object.
        tran.appendByte(transType-1);
        tran.appendByte(event);
        tran.appendString(item);
        tran.appendString(data);
        return true;
    }

}
