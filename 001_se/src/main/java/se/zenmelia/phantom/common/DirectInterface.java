package se.zenmelia.phantom.common;

/**
 * Implemented by clients and servers that can process transactions directly.
 */

public interface DirectInterface {
    
    /**
     * Sends a direct transaction to the client.
     *
     * @param trx The transaction
     */
    void sendDirectTransactionToClient(Transaction trx);

    /**
     * Sends a direct transaction to the server.
     *
     * @param trx The transaction
     */
    void sendDirectTransactionToServer(Transaction trx);

    /**
     * Sets session manager is used.
     * @param sesman Session manager if used, otherwise <code>null</code>
     */
    void setSessionManager(ClientSessionManagerInterface sesman);

    /**
     * Returns the current field painter (if any used).
     * @return The field painter
     */
    FieldPaintInterface getFieldPainter();

    /**
     * Returns the current mouse handler (if any used).
     * @return The mouse handler
     */
    MouseInterface getMouseHandler();

    /**
     * Returns <code>TRUE</code> if all Transaction frames are to be delivered directly.
     *
     * @return <code>TRUE</code> for direct transaction delivery, else <code>FALSE</code>
     */
    boolean directCommunication();

    /**
     * Sets if all Transaction frames are to be delivered directly.
     *
     * @param state <code>TRUE</code> to deliver transactions directly, else <code>FALSE</code>
     */
    void setDirectCommunication(boolean state);
}
