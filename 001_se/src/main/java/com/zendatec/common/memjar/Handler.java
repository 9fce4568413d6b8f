/*
 * Opens a MemoryJarURLConnection for each URL, handing it the MemoryJarFile given at construction,
 * and returns that same jar from getJarFile(). A handler made with the no-argument constructor
 * holds a null jar, so every openConnection on it ends in the MalformedURLException thrown by the
 * connection's constructor.
 */
package com.zendatec.common.memjar;

import com.zendatec.common.IJarFile;
import com.zendatec.common.IJarURLStreamHandler;
import com.zendatec.common.MemoryJarFile;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler implements IJarURLStreamHandler {

    /**
     * Shared by all instances; MemoryJarURLStreamHandlerFactory reads it too.
     */
    public static boolean DEBUG = false;

    private MemoryJarFile jarFile = null;

    public Handler() {
    }

    public Handler(MemoryJarFile jarFile) {
        this.jarFile = jarFile;
    }

    @Override
    public IJarFile getJarFile() {
        return jarFile;
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        if (DEBUG) {
            System.out.println(getClass().getName() + " openConnection: " + url);
        }
        MemoryJarURLConnection connection = new MemoryJarURLConnection(url, jarFile);
        if (DEBUG) {
            System.out.println(getClass().getName() + " openConnection: " + url + " OK");
        }
        return connection;
    }
}
