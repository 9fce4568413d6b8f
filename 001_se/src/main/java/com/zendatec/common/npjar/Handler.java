/*
 * Opens an NpJarURLConnection for each URL, passing it the NpJarFile given at construction and
 * returning that jar from getJarFile(). Unlike the memjar handler, a null jar from the no-argument
 * constructor is accepted; the connection then finds the jar file from the URL itself when first
 * asked for it.
 */
package com.zendatec.common.npjar;

import com.zendatec.common.IJarFile;
import com.zendatec.common.IJarURLStreamHandler;
import com.zendatec.common.NpJarFile;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler implements IJarURLStreamHandler {

    public static boolean DEBUG = false;

    private NpJarFile jarFile = null;

    public Handler() {
    }

    public Handler(NpJarFile jarFile) {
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
        NpJarURLConnection connection = new NpJarURLConnection(url, jarFile);
        if (DEBUG) {
            System.out.println(getClass().getName() + " openConnection: " + url + " OK");
        }
        return connection;
    }
}
