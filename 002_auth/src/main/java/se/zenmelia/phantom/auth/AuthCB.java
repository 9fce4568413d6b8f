package se.zenmelia.phantom.auth;

/**
 * Asks the user for credentials: a user and password for a server or proxy, or, when fromHost is
 * null, the password of a certificate file.
 */
public interface AuthCB
{
    /**
     * @return {user, password}, user null for a certificate password; null when the user cancels
     */
    String[] getAuth(boolean isServer, boolean isProxy, String fromHost, String scheme, String realm,
                     String pathToPfx, String defaultUser, String defaultPassword);
}
