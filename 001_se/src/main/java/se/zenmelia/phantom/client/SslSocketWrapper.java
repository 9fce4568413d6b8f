/*
 * Wraps an already-connected plain socket, direct or through SOCKS, in a TLS client socket. This
 * object is the only trust manager for that socket and, outside applets, also the default
 * HttpsURLConnection hostname verifier. createSocket gathers client keys from PKCS#12 files in
 * client certificate folders and from two Java key stores named by the control panel, asking for
 * passwords through Auth, then starts the handshake and blocks until handshakeCompleted signals
 * it. During the handshake, checkServerTrusted checks the server chain against the rejected list,
 * dates, chain links, previously accepted certificates, host names and the trusted CA sets, and
 * asks the user if none of these settles it. A permanent acceptance is written as a .cer file that
 * loadAcceptedServerCertificates reads back on the next createSocket call.
 */
package se.zenmelia.phantom.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.swing.JOptionPane;

import se.zenmelia.phantom.auth.Auth;
import se.zenmelia.phantom.common.ControlPanel;
import se.zenmelia.phantom.common.Utilities;

/**
 * Interface to an SSL socket.
 * 
 * <p>This class is an implementation of the SocketInterface interface using SSL and the default X509 key store.
 */
class SslSocketWrapper implements HandshakeCompletedListener,HostnameVerifier,X509TrustManager,SocketInterface {
	/** Reference to the PHANTOM class. */
	private final Phantom phantom;
    /** The socket main URI. */
    private final URI uri;
	/** Interface to the plain socket. */
    private final SocketInterface socketInterface;
    /** SSL context. */
    private SSLContext sslContext;
    /** Server certificates that were perviously accepted. */
    private ArrayList<X509Certificate> acceptedServerCertificates;
    /** Certificate chains that have previously been rejected. */
    private ArrayList<X509Certificate> rejectedCertificates;
    /** Java VM and user trusted CAs. */
    private HashSet<X509Certificate>[] trustedCertificates;
    /** The wrapped SSL socket. */
    private SSLSocket sslSocket;
    /** Input stream from the SSL socket. */
    private InputStream inputStream;
    /** Output stream from the SSL socket. */
    private OutputStream outputStream;
    /** <code>true</code> when SSL handshake has been completed. */
    private boolean handshakeDone;
    
    /**
     * Creates an interface to an SSL socket.
     *
     * @param phantom
     *          A reference to the PHANTOM class.
     * @param uri
     *          The main URI of the server.
     * @param socketInterface
     *          Interface to the plain socket. This can be a socket or a SOCKS proxy.
     */
    SslSocketWrapper(Phantom phantom,URI uri,SocketInterface socketInterface) {
    	// Only stores references; all TLS state is built in createSocket, so the stream and
    	// address methods need that call first or they meet a null sslSocket.
    	this.phantom = phantom;
        this.uri = uri;
        this.socketInterface = socketInterface;
    }
    
    /** @see se.zenmelia.phantom.client.SocketInterface#createSocket() */
    @Override
    public void createSocket() throws UnknownHostException,IOException {
        // Every checked security exception thrown while building the context is wrapped in an
        // IOException, so the method keeps the SocketInterface signature.
        try {
            // Both lists are recreated on every call, so Yes answers and rejections from an
            // earlier connection are forgotten; only certificates saved with Permanently survive,
            // through loadAcceptedServerCertificates.
            acceptedServerCertificates = new ArrayList<X509Certificate>();
            rejectedCertificates = new ArrayList<X509Certificate>();
            
            KeyStore keyStore = KeyStore.getInstance("JKS");
            keyStore.load(null,null);
            
            // Must run before the handshake, because checkServerTrusted consults
            // acceptedServerCertificates while the handshake runs.
            loadAcceptedServerCertificates();
            
            TrustManagerFactory.getInstance("SunX509","SunJSSE").init(keyStore);
            
            // This object is the sole trust manager, so the server chain is judged only by
            // checkServerTrusted below.
            TrustManager[] trustManagers = new TrustManager[] { this };
            
            // Holds an array of certificate sets; findTrustedIssuer scans all of them, while
            // getAcceptedIssuers exposes only the first.
            trustedCertificates = ControlPanel.getCertificates(phantom,Phantom.isApplet);
            
            sslContext = SSLContext.getInstance("TLS");
            
            ArrayList<KeyManager> keyManagerList = new ArrayList<KeyManager>();
            
            String sslPath = "clientcerts";
            // Outside an applet the folder name is relative to the working directory; an applet
            // looks under the Java installation directory from java.home instead, e.g.
            // <java.home>/clientcerts.
            if (Phantom.isApplet) sslPath = System.getProperty("java.home")+File.separator+sslPath;
            loadClientKeyStores(sslPath,keyManagerList);
            
            // Passing false means a missing folder is not created; getSslDirectory then returns
            // null and this second source is skipped.
            String s = getSslDirectory("clientcerts",false);
            if (s!=null) loadClientKeyStores(s,keyManagerList);  // user's local certificate folder
            
            // the alternative key stores from the control panel
            String[] keystoreNames = ControlPanel.getClientCertificatesKeystoreFileNames();
            // Index 0 is treated as the System key store and index 1 as the User one; the flag
            // only changes the wording of prompts and dialogs.
            loadJavaKeyStore(true,keystoreNames[0],keyManagerList);
            loadJavaKeyStore(false,keystoreNames[1],keyManagerList);

            // Key managers from all four sources are combined in load order; an empty list still
            // initialises the context, just without any client identity.
            KeyManager[] keyManagers = new KeyManager[keyManagerList.size()];
            keyManagerList.toArray(keyManagers);
            
            sslContext.init(keyManagers,trustManagers,null);
            
        } catch (CertificateException c) { throw new java.io.IOException(c); }
          catch (KeyManagementException k) { throw new java.io.IOException(k); }
          catch (KeyStoreException k) { throw new java.io.IOException(k); }
          catch (NoSuchAlgorithmException n) { throw new java.io.IOException(n); }
          catch (NoSuchProviderException n) { throw new java.io.IOException(n); }
          catch (UnrecoverableKeyException u) { throw new java.io.IOException(u); }
        
        SSLSocketFactory sf = sslContext.getSocketFactory();
        
        // For non-applet clients, later HttpsURLConnection connections also use this context and
        // the verify method below, so the same trust prompts cover them.
        if (!Phantom.isApplet) {
	        HttpsURLConnection.setDefaultSSLSocketFactory(sf);
	        HttpsURLConnection.setDefaultHostnameVerifier(this);
        }
        
        // Layers TLS over the connected plain socket; the final true makes closing the TLS socket
        // close the plain one too, and the URI host and port identify the peer for the TLS
        // session.
        sslSocket = (SSLSocket)sf.createSocket(socketInterface.getPlainSocket(),uri.getHost(),uri.getPort(),true);        
        sslSocket.setEnabledCipherSuites(sf.getDefaultCipherSuites());
        
        // The listener is registered before startHandshake so the completion event cannot be
        // missed.
        sslSocket.addHandshakeCompletedListener(this);
        sslSocket.startHandshake();
		// Waits only if the event has not already arrived; handshakeCompleted, or close, calls
		// notifyAll to release the caller, and interruptions are swallowed.
		synchronized(this) { if (!handshakeDone) try { this.wait(); } catch(Exception e) { } }
    }
    
    /**
     * Allows the handshake processing to continue when the listener exits.
     *
     * @param event
     *          See HandshakeCompletedListener.
     */
    @Override
	public synchronized void handshakeCompleted(HandshakeCompletedEvent event) {
		// Set under the same monitor that createSocket checks and waits on, so no notification is
		// lost between its check and its wait.
		handshakeDone = true;
		this.notifyAll();
	}
    
    /** @see se.zenmelia.phantom.client.SocketInterface#getPlainSocket() */
    @Override
    public Socket getPlainSocket() {
        // Delegates to the wrapped interface, so callers get the unencrypted socket underneath
        // rather than the TLS one.
        return socketInterface.getPlainSocket();
    }
    
    /** @see se.zenmelia.phantom.client.SocketInterface#getMainSocket() */
    @Override
    public Socket getMainSocket() {
        // Null until createSocket has run.
        return sslSocket;
    }
    
    /**
     * @see se.zenmelia.phantom.client.SocketInterface#setTimeout(int)
     */
    @Override
    public void setTimeout(int timeout) {
    	// Any error is ignored, including the case where createSocket has not run yet.
    	try { sslSocket.setSoTimeout(timeout); } catch(Exception e) { }
    }
    
    /** Loads all PKCS#12 certificate files in a directory. */
    private void loadClientKeyStores(String clientCertsPath,
            ArrayList<KeyManager> keyManagerList) throws IOException,NoSuchAlgorithmException,KeyStoreException,CertificateException,UnrecoverableKeyException {
        
        // Each *.p12 file is first opened with a fixed default password; only if that fails is the
        // user asked through Auth, with up to three tries per file. Key managers from each opened
        // file are appended to keyManagerList.
        try {
            File directory = new File(clientCertsPath);
            File[] fileList = directory.listFiles();
            // listFiles returns null when the path is missing or is not a directory, so such a
            // folder is skipped without error.
            if (fileList != null && fileList.length > 0) {
                // Makes sure the folder heading is printed only once, before the first matching
                // file.
                boolean firstFound = true;
                for (int i = 0; i < fileList.length; i++) {
                    File file = fileList[i];
                    // The match ignores case, e.g. ID.P12 is loaded too.
                    if (file.isFile() && file.getName().toLowerCase().endsWith(".p12")) {  // the folder can contain PEM and other files
                        if (firstFound) {
                            firstFound = false;
                            System.out.println("\nLoading client certificates from " + clientCertsPath + ':');
                        }
                        KeyStore keyStore = KeyStore.getInstance("PKCS12");
                        String keystorePath = file.getPath();
                        System.out.println(" - Loading SSL client certificate keystore " + keystorePath+
                        		", attempting default \"KEYSTORE_PASSWORD\" password");
                        try {
                            FileInputStream fis = new FileInputStream(file);
                            try {
                                char[] password = "KEYSTORE_PASSWORD".toCharArray();
                                keyStore.load(fis,password);
                                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
                                keyManagerFactory.init(keyStore,password);
                                KeyManager[] localKeyManagers = keyManagerFactory.getKeyManagers();
                                for (KeyManager keyManager : localKeyManagers) keyManagerList.add(keyManager);
                            } finally {
                                fis.close();
                            }
                            // Success skips the password prompt and moves on to the next file.
                            continue;
                        } catch (IOException x) {
                            // An exception whose class name starts with java.i, such as a plain
                            // IOException, is taken as a wrong password and falls through to the
                            // prompt; any other IOException subclass marks the file as unusable
                            // and skips it.
                            if (x.getClass().getName().startsWith("java.i")) {
                                // can happen (when wrong password is used and the password check is reliable)
                            } else {
                                System.out.println(" - The file "+ keystorePath + " is not a valid PKCS#12 identity, it is ignored.");
                                continue;
                            }
                        } catch (Throwable x) {
                            // assume wrong password error -> try reading the file again below with a new password
                        }
                        // Counts failed prompted passwords for this file: 0, 1, then 2.
                        int attempt = 0;
                        while (true) {
                            String clientCertPW = Auth.getAuth().getCertPW(keystorePath);
                            // Cancelling returns from the whole method, so the remaining files in
                            // this folder are not loaded; key managers already added are kept.
                            if (clientCertPW == null) return;  // the user has cancelled the dialog
                            try {
                                FileInputStream fis = new FileInputStream(file);
                                try {
                                    keyStore.load(fis, clientCertPW.toCharArray());  // throws IOException at wrong passwords
                                    // e.g. success on the second prompt prints "new password:
                                    // reloaded identity" followed by the path.
                                    System.out.println(" - " + (attempt > 0 ? "new password: re" : "") + "loaded identity "+keystorePath);
                                    KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
                                    keyManagerFactory.init(keyStore,clientCertPW.toCharArray());
                                    KeyManager[] localKeyManagers = keyManagerFactory.getKeyManagers();
                                    for (KeyManager keyManager : localKeyManagers) keyManagerList.add(keyManager);
                                } finally {
                                    fis.close();
                                }
                                break;
                            } catch (IOException x) {
                                // Three wrong prompted passwords (attempt 0, 1 and 2) give up on
                                // this file only; the next file is still processed.
                                if (attempt == 2) {
                                    System.out.println(" - Ignoring SSL client certificate keystore "+keystorePath+": too many (3) invalid passwords");
                                    showSslError("You have specified 3 invalid passwords for the client certificate file "+
                                            keystorePath+".\n\nThe file is ignored.");
                                    break;
                                }
                                showSslError("Invalid password for client certificate file "+keystorePath+", please reenter.");
                                attempt++;
                            }
                        }
                    }
                }
            }
        } catch (CertificateException x) {
            // The four checked security exceptions are rethrown unchanged for createSocket to
            // wrap; everything else, including runtime errors, is printed and turned into an
            // IOException below.
            throw x; 
        } catch (KeyStoreException x) {
            throw x; 
        } catch (NoSuchAlgorithmException x) {
            throw x; 
        } catch (UnrecoverableKeyException x) {
            throw x; 
        } catch (Throwable x) {
            x.printStackTrace();
            throw new IOException("Load SSL client certificates error: "+x); 
        }
    }
    
    /** Loads all keys and certificates from a Java key store. */
    private void loadJavaKeyStore(boolean system,String clientKeyStorePath,ArrayList<KeyManager> keyManagerList) {
        // Opens a JKS key store, first with a fixed initial password and then with passwords asked
        // through Auth, and on success appends its key managers; a missing file, cancel or other
        // failure leaves the list unchanged.
        File file = new File(clientKeyStorePath);
        // A missing path or a directory means this control panel entry is ignored.
        if (!file.isFile()) return;
        boolean firstFound = true;
        int retries = 0;
        String javaKSDesc = system ? "System" : "User";
        String clientKeyStorePassword = "changeit";
        // Each pass reopens the file with the current password; break leaves on success or final
        // failure, and continue retries with a newly entered password.
        while (true) {
        try {
            FileInputStream fis = new FileInputStream(file);
            try {
                KeyStore keyStore = KeyStore.getInstance("JKS");
                char[] password = clientKeyStorePassword.toCharArray();
                keyStore.load(fis,password);
                // The loop only lists X.509 certificates on the console; every entry still reaches
                // the key manager factory below.
                for (Enumeration<String> e = keyStore.aliases(); e.hasMoreElements(); ) {
                    Certificate certificate = keyStore.getCertificate(e.nextElement());
                    if (certificate instanceof X509Certificate) {
                        X509Certificate x509Certificate = (X509Certificate)certificate;
                        if (firstFound) {
                            firstFound = false;
                            System.out.println("\nLoading Java Client Certificates from key store " + clientKeyStorePath);                          
                        }
                        System.out.println(" - Client Certificate - " + describeCertificate(x509Certificate));
                    }
                }
                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
                // The store password is also used for the private keys, so a key with a different
                // password fails here and is only printed by the Throwable branch, without a
                // retry.
                keyManagerFactory.init(keyStore,password);
                KeyManager[] localKeyManagers = keyManagerFactory.getKeyManagers();
                for (KeyManager keyManager : localKeyManagers) keyManagerList.add(keyManager);
            } finally {
                fis.close();
            }
            break;
        } catch (IOException x) {
            // The error counts as a wrong password only when its message contains both "password"
            // and "incorrect"; any other IOException ends the loop without a prompt.
            String exceptionMessage = x.getMessage();
            if (exceptionMessage.contains("password") && exceptionMessage.contains("incorrect")) {  // wrong password error -> try reading the file again
                // retries counts prompted passwords. The failure with the fixed password prompts
                // with no dialog, later failures show the invalid-password dialog first, and a
                // failure after the third prompted password gives up the store.
                if (retries == 3) {
                    showSslError("You have specified 3 invalid passwords for the client certificates in the " + javaKSDesc +
                                 " Java key store.\n\nThese certificates will be ignored.");
                    break;
                } else {
                    if (retries > 0) showSslError("Invalid password for client certificates in the "+javaKSDesc+" Java key store, please reenter.");
                    clientKeyStorePassword = Auth.getAuth().getCertPW(javaKSDesc + " Java key store");
                    // A null answer means the user cancelled, which reaches the break below.
                    if (clientKeyStorePassword != null) {
                        retries++;
                        continue;  // loop another time
                    }
                }
            }
            break;
        } catch (Throwable x) {
            System.out.println("Failed loading Client Certificates from "+clientKeyStorePath+": "+x);
            break;
        }
        }
    }
    
    /** @see se.zenmelia.phantom.client.SocketInterface#getInetAddress() */
    @Override
    public InetAddress getInetAddress() {
        // Requires createSocket to have run.
        return sslSocket.getInetAddress();
    }

    /** @see se.zenmelia.phantom.client.SocketInterface#getLocalAddress() */
    @Override
    public InetAddress getLocalAddress() {
        return sslSocket.getLocalAddress();
    }

    /** @see se.zenmelia.phantom.client.SocketInterface#getInputStream() */
    @Override
    public synchronized InputStream getInputStream() throws IOException {
        // Fetched once and cached under the lock, so every caller shares the same stream object.
        if (inputStream == null) inputStream = sslSocket.getInputStream();
        return inputStream;
    }
    
    /** @see se.zenmelia.phantom.client.SocketInterface#getOutputStream() */
    @Override
    public synchronized OutputStream getOutputStream() throws IOException {
        // Cached in the same way as the input stream.
        if (outputStream == null) outputStream = sslSocket.getOutputStream();
        return outputStream;
    }
    
    /** @see se.zenmelia.phantom.client.SocketInterface#close() */
    @Override
    public void close() throws IOException {
        sslSocket.close();
    	// Also wakes a thread still waiting in createSocket, which then returns even though
    	// handshakeDone was never set.
    	synchronized(this) { this.notifyAll(); }
    }

    /** Gets an SSL directory in the user's private directory, optionally creating it. */
    private String getSslDirectory(String dir,boolean create) {
        try {
            String s = Utilities.getUserPrivateDirectory();
            if (s == null) {
                throw new SecurityException("User's home directory couldn't be retrieved.");
            }
            // e.g. with dir "cacerts", the folder name plus a separator is appended to the private
            // directory path; an empty dir leaves the private directory itself.
            if (dir.length() > 0) s += dir + File.separator;
            // In this class only the cacerts lookups pass true; the clientcerts lookup never
            // creates its folder.
            if (create) {
                File file = new File(s);
                if (!file.exists()) {
                    if (!file.mkdirs()) {
                        showSslError("Creation of SSL directory " + s + " failed.");
                        return null;
                    }
                    System.out.println("User-local directory " + s + " created for accepted server certificates");
                }
            }
            // Also returns null when the path exists but is a plain file.
            if (!new File(s).isDirectory()) return null;
            return s;
        } catch (Throwable t) {
            // Any failure, including a missing home directory, is reported by dialog and yields
            // null, so callers skip the directory.
            showSslError("getSSLDirectory(" + dir + "," + create + ") failed: " + t);
        }
        return null;
    }

    /** Prints the message out at the console, and show an error dialog. */
    private void showSslError(String message) {
        // Printed first, so the message reaches the console even if the dialog call fails.
        System.out.println(message);
        phantom.showMessageDialog(phantom.getSessionManager().getRootFrame(),message,"SSL Error",JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Loads previously accepted certificates from the user's private directory.
     */
    private void loadAcceptedServerCertificates() throws IOException, CertificateException {
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        try {
            // Creates the cacerts folder if needed, so a later Permanently answer has somewhere to
            // write; null means it could not be made and nothing is loaded.
            String s = getSslDirectory("cacerts", true);
            if (s == null) return;
            boolean firstFound = true;
            File dir = new File(s);
            File[] filenames = dir.listFiles();
            if (filenames != null) {
                for (int i = 0; i < filenames.length; i++) {
                    File file = filenames[i];
                    // Only .cer files are read, which matches the accept_N.cer names written by
                    // checkServerTrusted.
                    if (file.isFile() && file.getName().toLowerCase().endsWith(".cer")) {
                        String path = file.getPath();
                        try {
                            FileInputStream fis = new FileInputStream(file);
                            try {
                                Certificate certificate = certificateFactory.generateCertificate(fis);
                                fis.close();
                                try {
                                    X509Certificate x509Certificate = (X509Certificate)certificate;
                                    // A certificate outside its validity dates is dropped here, so
                                    // a saved acceptance stops counting once the certificate
                                    // expires, even though its file remains.
                                    x509Certificate.checkValidity();
                                    acceptedServerCertificates.add(x509Certificate);
                                    if (firstFound) {
                                        firstFound = false;
                                        System.out.println("Loading accepted server certificates from " + s);
                                    }
                                    System.out.println(" - server certificate "+path);
                                } catch (Exception x) {
                                    // not an X509 certificate or expired: silently ignored
                                } 
                            } finally {
                                fis.close();
                            }
                        } catch (CertificateException x) {
                            System.out.println("Error loading server certificate "+path+": " + x);  // the format of the certificate is bad 
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Any other failure aborts loading with an IOException, which createSocket passes on
            // to its caller.
            throw new IOException("SSL Error: " + t);
        }
    }
    
    /** @see javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert.X509Certificate[], java.lang.String) */
    @Override
    public void checkClientTrusted(X509Certificate[] chain,String authType) throws CertificateException {
        throw new CertificateException("n/a");  // we don't send a certificate to the server for authentication
    }

    /**
     * Only builds the exception; callers throw it so the rejected certificate's details appear in
     * the handshake failure.
     */
    private CertificateException certificateRejected(X509Certificate certificate) {
        return new CertificateException("SSL server certificate rejected - " + describeCertificate(certificate));
    }
    
    /**
     * True only when ca's subject equals the certificate's issuer and the certificate's signature
     * verifies with ca's public key; any verification error counts as not issued.
     */
    private boolean isIssuedBy(X509Certificate certificate,X509Certificate ca) {
        // a quick precheck to determine if the certificate belongs
        if (!ca.getSubjectDN().equals(certificate.getIssuerDN())) return false;
        try {
            certificate.verify(ca.getPublicKey());
        } catch (Exception x) {
            return false;
        }
        return true;
    }
    
    /**
     * Finds the issuer of a certificate in the PHANTOM client's known (Java Runtime and Java-wide) CAs. */
    private Certificate findTrustedIssuer(X509Certificate x509certificate) {
        // Returns the first trusted CA, across all sets, that issued the certificate; an error
        // while scanning is swallowed and gives null.
        try {
            for (HashSet<X509Certificate> certificateHashSet : trustedCertificates) {
                for (X509Certificate x509ca : certificateHashSet) {
                    if (isIssuedBy(x509certificate,x509ca)) return x509ca;
                }
            }
        } catch (Throwable t) { }    
        return null;
    }
    
    /**
     * Checks if an individual certificate in the given chain has a Trusted CA in the client.
     */
    private boolean hasTrustedIssuer(X509Certificate[] chain) {
        // True as soon as one certificate in the chain has a trusted issuer; e.g. a chain ending
        // in a self-signed root held in a trusted set matches on that root, since the root issued
        // itself.
        for (X509Certificate x509Certificate : chain)
            if (findTrustedIssuer(x509Certificate) != null)
                return true;
        return false;
    }
    
	/**
	 * Checks that each certificate is within its dates and is issued by the certificate after it,
	 * so chain[0] must be signed by chain[1], and so on; the last certificate's own issuer is not
	 * checked. An empty chain counts as valid, while a non-X.509 entry or a date failure makes the
	 * chain invalid.
	 */
	private boolean isValidChain(Certificate[] chain) {
        try {
            X509Certificate issuerX509Certificate = null;
            for (Certificate certificate : chain) {
                X509Certificate x509Certificate = (X509Certificate)certificate;
                x509Certificate.checkValidity();
                if (issuerX509Certificate != null) {
                    // Argument order matters: the previous certificate is verified with the
                    // current one acting as its CA.
                    if (!isIssuedBy(issuerX509Certificate,x509Certificate)) {
                        return false;
                    }
                }
                issuerX509Certificate = x509Certificate;
            }
            return true;
        } catch (Exception x) { }
        // If it wasn't valid, we must have a problem
        return false;
    }
    
    /** Get host names specified by the SSL certificate. */
    static Set<String> getCommonNames(X509Certificate certificate) throws CertificateException {
        // The RFC 2253 name is parsed into RDNs, e.g. "CN=host.example.org,O=Org" gives the CN
        // value host.example.org.
        String subject = certificate.getSubjectX500Principal().getName();
        LdapName ln;
        try {
            ln = new LdapName(subject);
        } catch (InvalidNameException x) {
            throw new CertificateException("Cannot read certificate Common Name: " + subject, x);
        }
        LinkedHashSet<String> acceptedHosts = new LinkedHashSet<String>();
        for (Rdn rdn : ln.getRdns()) {
            if ("CN".equals(rdn.getType())) {                                    
                acceptedHosts.add(rdn.getValue().toString());
            }
        }
        // SAN Subject Alternative Names
        try {
            Collection<List<?>> subjectAlternativeNames = certificate.getSubjectAlternativeNames();
            if (subjectAlternativeNames!=null) {
                // The SAN type is identified by an integer: e.g. 0=otherName, 1=rfc822Name, 2=dNSName 
                for (List<?> sanItem : subjectAlternativeNames) {
                    // Only dNSName entries are kept, so IP address entries in the SAN never match;
                    // an IP can match only through a CN.
                    if (((Number)sanItem.get(0)).intValue()==2) {  // DNS Name
                    	String sanHost = sanItem.get(1).toString();
                    	if (sanHost!=null) acceptedHosts.add(sanHost);
                    }
                }
            }
        } catch (java.security.cert.CertificateParsingException x) {
            // NOP
        }
        // A malformed SAN extension is ignored and the CNs alone are used; finding no name at all
        // is an error, which checkServerTrusted turns into a warning and verify into a refusal.
        int nAcceptedHosts = acceptedHosts.size();
        if (nAcceptedHosts==0) throw new CertificateException("Cannot read certificate Common Name: "+subject);
        System.out.println(nAcceptedHosts == 1 ? "Host name accepted = "+acceptedHosts.iterator().next() :
                                                 "Host names accepted = "+String.join(", ",acceptedHosts));
        return acceptedHosts;
    }
    
    /** @see javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert.X509Certificate[], java.lang.String) */
    @Override
    public void checkServerTrusted(X509Certificate[] chain,String authType) throws CertificateException {
    	// chain[0] is the server's own certificate; the rest are its issuers in order.
    	X509Certificate x509cert0 = chain[0];
        String csd = describeCertificate(x509cert0);
        if (Phantom.isApplet) {  // applet sessions are checked like any other session
            System.out.println("Checking SSL server certificate for the applet session - " + csd);
        }
                  
        // If it's in the rejected list, fail it right away
        for (X509Certificate x509certificate : chain)
            if (rejectedCertificates.contains(x509certificate))
                throw certificateRejected(x509certificate);
        
        // A chain holding any rejected certificate has already failed above without a dialog;
        // verified now tracks whether acceptance without asking is still possible.
        boolean verified = false;
        try {
            x509cert0.checkValidity();  // date validity of the host certificate
            verified = true;
        } catch (Exception x) {}

        // If host cert or chain is not valid, questions could be asked in the next step
        if (verified) {                     
            // Reached only when the host certificate's dates are good.
            verified = isValidChain((Certificate[])chain);
        }
        
        if (verified) {
        	// Check that a cert has been accepted previously
            for (X509Certificate acceptedServerCertificate : chain) {
                // Any certificate in the chain found in the accepted list accepts the chain
                // without host name or CA checks, but only if the date and chain checks above
                // passed; an expired acceptance falls through to the dialog.
                if (acceptedServerCertificates.contains(acceptedServerCertificate)) {
                    System.out.println("SSL server certificate permanently accepted - " + csd + ", - by " + describeCertificate(acceptedServerCertificate));
                    return;
                }
            }
        }

        // step 2, any new cert that requires a verification question will continue and the trusted variable may be modified 

        String msg = null;  // warning message
        if (verified) {
            try {
            	// sslSocket is already assigned when the handshake calls back here; names are
            	// compared with the resolved peer address, not with the URI host.
            	InetAddress inetAddress = sslSocket.getInetAddress();
                String addr = Utilities.getHostName(inetAddress);  // hostname
                String ip = inetAddress.getHostAddress();
                Set<String> cns = getCommonNames(x509cert0);
                // Reset so that only a matching name sets it again.
                verified = false;
                String invalidHosts = "";
                for (String cn : cns) {
                	if (cn.startsWith("*.")) {  // wildcard
	                	// Only the suffix from the dot on is compared, e.g. *.example.org becomes
	                	// .example.org and accepts mail.example.org and also a.b.example.org, but
	                	// not example.org itself.
	                	cn = cn.substring(1).toLowerCase(java.util.Locale.ENGLISH);  // accept suffix
	                    if (addr.toLowerCase(java.util.Locale.ENGLISH).endsWith(cn) || ip.endsWith(cn)) {  // simple wildcard functionality, start with *. prefix
	                        verified = true;
	                        break;
	                    }
                	} else {  // not wildcard
						if (cn.equalsIgnoreCase(addr) || cn.equals(ip)) {
							verified = true;
							break;
						}
                    	// Only non-wildcard names are collected for the warning text.
                    	if (!invalidHosts.isEmpty()) invalidHosts += ", ";
                    	invalidHosts += "CN=\""+cn+'\"';
                	}
                }
                if (!verified) {
                	if (!addr.equals(ip)) addr = addr + '/' + ip;
                	msg = "Host name: \"" + addr + "\" does not match certificate common name(s) (domain): " + invalidHosts;
                }
            } catch (Exception x) {
                // Any failure, including a certificate with no readable names, sets this warning
                // and forces the dialog.
                msg = "Certificate common name (domain) cannot be found";
                verified = false;
            }   
            // With matching names the chain must still reach a trusted CA; otherwise the user is
            // asked with verified still true, so only the certificate details appear, with no
            // warning.
            if (verified) {
                // Cert checks out. Now check that it is issued by a CA we trust.
                if (hasTrustedIssuer(chain)) return;
            }
        }
        
        // If it wasn't valid, we must have a problem, we allow the user to override.
        String question = "Subject name:\n"+formatPrincipal(x509cert0.getSubjectDN())+
                "\n\nIssued by:\n"+formatPrincipal(x509cert0.getIssuerDN())+
                "\n\nValid from: " + x509cert0.getNotBefore()+
                "\nuntil: " + x509cert0.getNotAfter() + ".\n\n";
        // The checks run in order: not yet valid, expired, broken chain, then generic; e.g. a
        // certificate whose notAfter has passed reports "has expired" even if its host name also
        // fails.
        if (!verified) {
            String problem = "is not valid";
            Date now = new Date();
            if (!x509cert0.getNotBefore().before(now)) problem = "is not yet valid";
            else if (!x509cert0.getNotAfter().after(now)) problem = "has expired";
            else if (!isValidChain(chain)) problem = "chain is corrupt";  // first check the nested and expiration problems, then the verification and host name problems
            else {
                // Reached for host name problems, giving "is not valid for the selected host" when
                // a warning message exists.
                problem += msg != null ? " for the selected host" : "";
            }
            question += "Warning: the certificate " + problem + ".\n\n";
        }
        if (msg != null) question += "Warning: " + msg + "\n\n";
        // Index 0 is Yes, 1 is Permanently and 2 is No.
        Object[] options = { "   Yes   ", "   Permanently   ", "   No   " };
        int resp = phantom.showOptionDialog(phantom.getSessionManager().getRootFrame(),
                "The server \"" + uri.getHost() + "\" failed certificate verification.\n\n" + question +
                "Do you wish to accept the certificate and establish communication with this server?\n ",
                "SSL - Server Certificate Verification",
                JOptionPane.DEFAULT_OPTION,JOptionPane.WARNING_MESSAGE,
                null,options,options[0]);
        // Any other result, including No, adds the whole chain to the rejected list, so later
        // checks fail without asking again until createSocket recreates the list.
        if (resp != 0 && resp != 1) {  // neither "Yes" nor "Permanently"
            for (int i = 0; i < chain.length; i++) {
                rejectedCertificates.add(chain[i]);
            }
            throw certificateRejected(x509cert0);
        }
        // Only the host certificate is remembered, both for the session and in the saved file.
        acceptedServerCertificates.add(x509cert0);
        // YES_OPTION is 0, so resp is 1 here, meaning Permanently.
        if (resp != JOptionPane.YES_OPTION) {  // permanently
        	FileOutputStream fos = null;  // output file stream
        	try {
        		String path = getSslDirectory("cacerts", true);
        		if (path == null) throw new CertificateException("Create directory error:" + path);
        		File ssldir = new File(path);
        		File file = null;
        		// Picks the lowest free number, e.g. with accept_1.cer and accept_3.cer present it
        		// writes accept_2.cer.
        		for (int i = 1; i < 99999; i++) {
        			if (i == 99999) throw new CertificateException("Too many certificates");
        			file = new File(ssldir, "accept_" + i + ".cer");  // choose certificate file name, look for holes
        			if (!file.exists()) break;  // file does not exist
        		}
                System.out.println("SSL server certificate accepted permanently - " + csd);
        		fos = new FileOutputStream(file);
       			// Writes the DER encoding, which loadAcceptedServerCertificates reads back through
       			// CertificateFactory on the next createSocket.
       			fos.write(x509cert0.getEncoded());  // write certificate information
				fos.close();
				fos = null;
        	} catch (Throwable t) {
        		// A save failure is only reported; the certificate stays accepted for the current
        		// session.
        		if (fos != null) try { fos.close(); } catch (IOException e) { }  // close file stream
        		showSslError("SSL server certificate save error: " + t);
        	}
        } else {  // accepted for the session
            System.out.println("SSL server certificate accepted for the session - " + csd);
        }
    }
    
    /** @see javax.net.ssl.X509TrustManager#getAcceptedIssuers() */
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Only the first set of trusted certificates is offered as acceptable issuers.
        return trustedCertificates[0].toArray(new X509Certificate[0]);
    }
    
    /** @see javax.net.ssl.HostnameVerifier#verify(java.lang.String, javax.net.ssl.SSLSession) */
    @Override
    public boolean verify(String hostname,SSLSession session) {
        // When the control panel turns host name checks off, every host is accepted.
        if (!ControlPanel.doVerifyServerHostName()) {
            System.out.println("System settings always accepts with server (" + hostname + ')');
        } else {
            // Applets skip the check and are accepted at the end; elsewhere the checks below
            // decide.
            if (!Phantom.isApplet) {
                try {
                    // opposed to checkServerTrusted, here we may get a certificate chain of all certificates, bind the hostname with the certificate common name
                    Certificate[] certificate = session.getPeerCertificates();
                    // The following is to retrieve the peer's X.509 certificate chain.
                    X509Certificate cert = (X509Certificate)certificate[0];  // the server's own certificate, first in the chain
                    String subject = cert.getSubjectDN().toString();  // Get subject
                    Set<String> cns = getCommonNames(cert);  // subject and alternative names
                    String invalidHosts = "";
                    for (String commonName : cns) {
                        // Same rules as checkServerTrusted, but against the requested host name:
                        // an exact match ignoring case, or a *. name whose suffix ends the host,
                        // e.g. api.example.org against *.example.org.
                        if (hostname.equalsIgnoreCase(commonName) || (commonName.startsWith("*.") && hostname.toLowerCase(java.util.Locale.ENGLISH).endsWith(commonName.substring(1).toLowerCase(java.util.Locale.ENGLISH)))) {  // Check the server's hostname is among these
                            System.out.println("Accepted SSL communication with server " + hostname);
                            return true;
                        }
                        // Every name that does not match is listed in the console message,
                        // wildcard names included.
                        if (!invalidHosts.isEmpty()) invalidHosts += ", (CN): ";
                        invalidHosts += commonName;
                    }
                    // Check failed since the host names do not match
                    System.out.println("The host name \"" + hostname + "\" does not match the certificate Common Name(s) (CN): "+invalidHosts+", Subject: " + subject);
                    return false;
                } catch (Exception x) {
                    // Any error, such as no peer certificates or no readable names, refuses the
                    // connection.
                    System.out.println("The SSL host name verification failed: "+x);
                    return false;
                }
            }
            System.out.println("Applet: accepted SSL communication with server " + hostname);
        }
        return true;
    }
    
    /** Formats a certificate principal name out on several indented lines. */
    private static String formatPrincipal(Principal principal) {
        // Puts each attribute on its own line, e.g. "CN=Host, O=Org, C=SE" becomes "-   CN=Host,"
        // then "-   O=Org," then "-   C=SE".
        String text = principal.toString();
        int length = text.length();
        // The bound is length-2 because the loop reads one character ahead, and length is updated
        // as the text grows.
        for (int i = 0; i < length-2; i++) {
            if (text.charAt(i) == ',' && text.charAt(i+1) == ' ') {
                char c = ' ';
                // Scans the uppercase letters after ", "; only a following '=' marks a new
                // attribute, so a value such as "O=A, b" stays on one line.
                for (int j = i+2; j < length; j++) {
                    c = text.charAt(j);
                    if (c < 'A' || c > 'Z') break;
                }
                if (c == '=') {  // a new attribute follows: put it on its own line
                    text = text.substring(0,i+1) + "\n-   " + text.substring(i+2);
                    // The single space becomes five characters, a newline, a dash and three
                    // spaces, so the text grows by four.
                    length += 4;
                }
            }
        }
        return "-   " + text;
    }

    /** Returns a short description of a certificate. */
    private static String describeCertificate(X509Certificate x509certificate) {
        // Gives a single-line summary for console output and exception messages.
        return "Subject name: " + x509certificate.getSubjectDN() +
                ", Issued by: " + x509certificate.getIssuerDN() +
                ", Valid from: " + x509certificate.getNotBefore() + " until " + x509certificate.getNotAfter();
    }
    
}
