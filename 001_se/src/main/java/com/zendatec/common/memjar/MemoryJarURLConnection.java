/*
 * Resolves a URL to one non-directory entry of a MemoryJarFile and streams that entry's bytes. The
 * constructor requires a jar. connect() looks up the entry name that the base class derives from
 * the URL and keeps the ZipEntry. getInputStream() runs connect() itself, so callers may skip it.
 */
package com.zendatec.common.memjar;

import com.zendatec.common.AbstractJarURLConnection;
import com.zendatec.common.IJarFile;
import com.zendatec.common.MemoryJarFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipEntry;

public class MemoryJarURLConnection extends AbstractJarURLConnection {

    private MemoryJarFile jarFile;
    private ZipEntry entry;

    /**
     * Always throws, since it passes a null jar to the two-argument constructor.
     */
    protected MemoryJarURLConnection(URL url) throws MalformedURLException {
        this(url, null);
    }

    protected MemoryJarURLConnection(URL url, MemoryJarFile jarFile) throws MalformedURLException {
        super(url);
        if (jarFile == null) {
            throw new MalformedURLException("Invalid MemoryJarFile URL: " + url + " ,jarFile not specified in constructor");
        }
        this.jarFile = jarFile;
    }

    @Override
    public IJarFile getJarFile() {
        return jarFile;
    }

    @Override
    public void connect() throws IOException {

        // Repeat calls do nothing, which lets getInputStream call connect every time.
        if (connected) {
            return;
        }

        String entryName = getEntryName();
        if (entryName == null || entryName.isEmpty()) {
            throw new FileNotFoundException("No entryName for Jar " + jarFile.getName() + " is set");
        }

        entry = jarFile.getEntry(entryName);
        if (entry == null) {
            throw new FileNotFoundException(entryName + " not found in Jar " + jarFile.getName());
        }

        if (entry.isDirectory()) {
            throw new FileNotFoundException(entryName + " is a directory in Jar " + jarFile.getName());
        }

        // Reached only after every check passes, so a failed lookup leaves connected false and a
        // later call retries.
        this.jarFileURLConnection = this;
        connected = true;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        connect();
        return jarFile.getInputStream(entry);
    }
}
