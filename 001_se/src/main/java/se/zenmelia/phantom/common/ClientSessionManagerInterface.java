package se.zenmelia.phantom.common;

/**
 * Interfaces between the ClientSessionManager and other client parts.
 */
public interface ClientSessionManagerInterface
{
    /**
     * Sends the transaction directly from the client parts to the session manager.
     */
    void sendDirectTransaction(Transaction transaction);
}
