/*
 * Puts the MemoryJarFile package at the front of the java.protocol.handler.pkgs property, where
 * the JDK looks for <package>.memjar.Handler, so that the JVM resolves the memjar protocol. As a
 * URLStreamHandlerFactory it also returns a plain Handler for memjar. Loading the class builds the
 * singleton, and its constructor runs installSupport().
 */
package com.zendatec.common.memjar;

import com.zendatec.common.MemoryJarFile;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Properties;

public class MemoryJarURLStreamHandlerFactory implements URLStreamHandlerFactory {

    /**
     * Declared before instance, so it is already set when the static initializer's constructor
     * call reaches installSupport.
     */
    private static final String packageName = MemoryJarFile.class.getPackage().getName();

    private static final MemoryJarURLStreamHandlerFactory instance = new MemoryJarURLStreamHandlerFactory();

    public static MemoryJarURLStreamHandlerFactory getInstance() {
        return instance;
    }

    private MemoryJarURLStreamHandlerFactory() {
        installSupport();
    }

    public static void installSupport() {

        String handlers = System.getProperty("java.protocol.handler.pkgs", "");
        // An existing entry is removed before prepending. With P standing for packageName,
        // "a.b|P|c.d" matches at index 4, the cut removes "P|" to give "a.b|c.d", and the result
        // is "P|a.b|c.d".
        int idx = handlers.indexOf(packageName + "|");
        if (idx < 0) {
            idx = handlers.indexOf("|" + packageName);
        }
        if (idx >= 0) { // exists already
            handlers = handlers.substring(0, idx) + handlers.substring(idx + packageName.length() + 1); // +1 is for "|" char between package names
        }

        if (!handlers.equals(packageName) && !handlers.isEmpty()) {
            handlers = packageName + "|" + handlers;
        } else {
            handlers = packageName;
        }

        Properties props = System.getProperties();
        props.put("java.protocol.handler.pkgs", handlers);
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (Handler.DEBUG) {
            System.out.println("MemoryJarURLStreamHandlerFactory: createURLStreamHandler " + protocol);
        }
        return protocol.equalsIgnoreCase("memjar") ? new Handler() : null;
    }
}
