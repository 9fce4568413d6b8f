/*
 * Contract for linking a session to a Dde peer: set up, forward server transactions, receive
 * string replies.
 */
package se.zenmelia.phantom.client;

import se.zenmelia.phantom.common.Transaction;

public interface DdeInterface {

    void initiate(SessionManager session, String referenceData);

    int serverTransaction(Transaction request);

    void serverReply(String data);
}
