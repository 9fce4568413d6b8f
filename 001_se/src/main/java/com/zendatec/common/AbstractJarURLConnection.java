package com.zendatec.common;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.Certificate;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.Manifest;

/**
 * Base for connections to "jar-file!/entry" URLs; subclasses supply the IJarFile through
 * getJarFile, and every accessor here reads through it.
 */
public abstract class AbstractJarURLConnection extends URLConnection
{
    private URL jarFileUrl;
    private String entryName;
    protected URLConnection jarFileURLConnection;

    protected AbstractJarURLConnection(URL url) throws MalformedURLException {
        super(url);
        parse(url);
    }

    /**
     * Splits the URL file part at the first "!/": the text before it becomes the jar URL, the
     * decoded text after it becomes the entry name.
     */
    private void parse(URL url) throws MalformedURLException {
        String spec = url.getFile();
        int separator = spec.indexOf("!/");
        if (separator < 0) {
            throw new MalformedURLException("no !/ found in url spec:" + spec);
        }
        /*
         * The jar file name is the url up to but not including the !/
         */
        jarFileUrl = new URL(spec.substring(0, separator++));
        // 引用为"runtime"时, 将该引用带到Jar文件的url上
        if ("runtime".equals(url.getRef())) {
            // Resolving "#runtime" against the jar URL keeps its path and only sets the reference,
            // so the jar URL carries the same marker as the full URL.
            jarFileUrl = new URL(jarFileUrl, "#runtime");
        }

        // The separator index was already bumped once past '!', so the pre-increment here points
        // past '/'; a URL ending in "!/" leaves entryName null, meaning the whole jar.
        entryName = null;
        int length = spec.length();
        if (++separator != length) {
            /* there is an entry name after the !/ */
            entryName = JarClassLoader.urlDecode(spec.substring(separator, length));
        }
    }

    /**
     * Returns the URL for the Jar file for this connection.
     * 
     * @return the URL for the Jar file for this connection.
     */
    public final URL getJarFileURL() {
        return jarFileUrl;
    }

    /**
     * Returns the entry name for this connection, or null if the URL for this
     * connection specifies an entire Jar file rather than a subentry in the Jar
     * file.
     * 
     * @return the entry name for this connection, or null.
     */
    public final String getEntryName() {
        return entryName;
    }

    /**
     * Return the Jar file for this connection.
     * 
     * @return the Jar file for this connection.
     */
    public abstract IJarFile getJarFile() throws IOException;

    /**
     * Returns the Manifest for this connection, or null if none.
     * 
     * @return the manifest object corresponding to the JarFile object for this
     *          connection.
     */
    public final Manifest getManifest() throws IOException {
        return getJarFile().getManifest();
    }

    /**
     * Returns the JarEntry for this connection, or null if the URL for this
     * connection specifies an entire Jar file rather than a specific entry in
     * the Jar file.
     * 
     * @return the Jar entry object for this connection.
     */
    public final JarEntry getJarEntry() throws IOException {
        // With a null entryName this passes null to the jar file, so the result for a whole-jar
        // URL depends on the IJarFile implementation.
        return getJarFile().getJarEntry(entryName);
    }

    /**
     * Returns the Attributes object for the Jar file entry indicated by the
     * URL for this connection.
     * 
     * @return the Attributes object for the Jar file entry indicated by the
     *          URL for this connection, or null if not applicable.
     */
    public final Attributes getAttributes() throws IOException {
        JarEntry jarEntry = getJarEntry();
        return jarEntry != null ? jarEntry.getAttributes() : null;
    }

    /**
     * Returns the main Attributes for the Jar file indicated by the URL for
     * this connection.
     * 
     * @return the main Attributes for the Jar file indicated by the URL for
     *      this connection, or null if the Manifest is null.
     */
    public final Attributes getMainAttributes() throws IOException {
        Manifest manifest = getManifest();
        return manifest != null ? manifest.getMainAttributes() : null;
    }

    /**
     * Returns the certificate chains for the Jar file entry indicated by the
     * URL for this connection.
     * 
     * @return the certificate chains for the Jar file entry indicated by the URL
     *      for this connection, or null if the connection is not to a Jar entry
     *      or no certificate chains exist for this connection.
     */
    public final Certificate[] getCertificates() throws IOException {
        JarEntry jarEntry = getJarEntry();
        return jarEntry != null ? jarEntry.getCertificates() : null;
    }
}
