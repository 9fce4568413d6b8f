/*
 * Serves the bytes of one entry inside an NpJarFile named by a URL. The handler either hands the
 * jar in, or, when it is null, getInputStream opens it on first use from the base class's jar file
 * URL. connect() then finds and checks the entry, and getInputStream() connects before streaming
 * it. Failures come out as IOException, with FileNotFoundException for a missing or directory
 * entry.
 */
package com.zendatec.common.npjar;

import com.zendatec.common.AbstractJarURLConnection;
import com.zendatec.common.IJarFile;
import com.zendatec.common.NpJarFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.jar.JarEntry;

public class NpJarURLConnection extends AbstractJarURLConnection {

    private NpJarFile jarFile;
    private JarEntry jarEntry;

    protected NpJarURLConnection(URL url) throws MalformedURLException {
        this(url, null);
    }

    protected NpJarURLConnection(URL url, NpJarFile jarFile) throws MalformedURLException {
        super(url);
        this.jarFile = jarFile;
    }

    @Override
    public IJarFile getJarFile() throws IOException {

        // The resolved jar is cached in the field, so later calls skip this lookup.
        if (jarFile == null) {

            URL jarFileUrl = getJarFileURL();
            String file = null;
            try {
                // Going through the URI decodes escapes such as %20 in the file path; a URL that
                // is not a valid URI falls back to its raw, still-encoded path.
                file = jarFileUrl.toURI().getPath();
                jarFile = NpJarFile.getJarFile(file);
            } catch (URISyntaxException ex) {
                // fall back to the path from the URL
                try {
                    file = jarFileUrl.getPath();
                    jarFile = NpJarFile.getJarFile(file);
                } catch (IOException e) {
                    if (Handler.DEBUG) {
                        System.out.println("NpJarURLConnection (inner): URL " + file + " (" + jarFileUrl + "): " + e);
                    }
                    throw e;
                }
            } catch (IOException ex) {
                if (Handler.DEBUG) {
                    System.out.println("NpJarURLConnection: URL " + file + " (" + jarFileUrl + "): " + ex);
                }
                throw ex;
            }
        }
        return jarFile;
    }

    @Override
    public void connect() throws IOException {

        if (connected) {
            return;
        }

        // Called for its side effect of filling jarFile, which the checks below dereference.
        getJarFile();

        String entryName = getEntryName();
        if (entryName == null || entryName.isEmpty()) {
            throw new FileNotFoundException("No entryName for Jar " + jarFile.getName() + " is set");
        }

        jarEntry = jarFile.getJarEntry(entryName);
        if (jarEntry == null) {
            if (Handler.DEBUG) {
                System.out.println("NpJarURLConnection: " + entryName + " not found in Jar " + jarFile.getName());
            }
            throw new FileNotFoundException(entryName + " not found in Jar " + jarFile.getName());
        }

        if (jarEntry.isDirectory()) {
            if (Handler.DEBUG) {
                System.out.println("NpJarURLConnection: " + entryName + " is a directory in Jar " + jarFile.getName());
            }
            throw new FileNotFoundException(entryName + " is a directory in Jar " + jarFile.getName());
        }

        // Set last, so any failure above leaves connected false and a later connect retries the
        // lookup.
        this.jarFileURLConnection = this;
        connected = true;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // connect() returns at once if already connected, so repeated calls reuse jarEntry.
        connect();
        if (Handler.DEBUG) {
            System.out.println("NpJarURLConnection: class " + jarEntry + " in NpJarFile " + jarFile.getName() + ": getting class data");
        }
        return jarFile.getInputStream(jarEntry);
    }
}
