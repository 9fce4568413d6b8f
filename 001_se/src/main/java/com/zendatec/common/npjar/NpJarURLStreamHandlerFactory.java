/*
 * Puts the package of NpJarFile at the front of java.protocol.handler.pkgs, so that the JDK maps
 * the npjar protocol to <package>.npjar.Handler. As a URLStreamHandlerFactory it returns a
 * no-argument Handler for npjar, leaving the jar lookup to the connection. The singleton is built
 * while the class loads, and its constructor does the registration.
 */
package com.zendatec.common.npjar;

import com.zendatec.common.NpJarFile;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Properties;

public class NpJarURLStreamHandlerFactory implements URLStreamHandlerFactory {

    private static final String packageName = NpJarFile.class.getPackage().getName();

    private static final NpJarURLStreamHandlerFactory instance = new NpJarURLStreamHandlerFactory();

    /**
     * Logging switch for this factory alone, separate from Handler.DEBUG.
     */
    public static boolean DEBUG = false;

    public static NpJarURLStreamHandlerFactory getInstance() {
        return instance;
    }

    private NpJarURLStreamHandlerFactory() {
        installSupport();
    }

    public static void installSupport() {

        String handlers = System.getProperty("java.protocol.handler.pkgs", "");
        int idx = handlers.indexOf(packageName + "|");
        if (idx < 0) {
            idx = handlers.indexOf("|" + packageName);
        }
        if (idx >= 0) { // exists already
            handlers = handlers.substring(0, idx) + handlers.substring(idx + packageName.length() + 1); // +1 is for "|" char between package names
        }

        // An emptied or single-entry property ends up as just packageName, so no stray "|" is
        // left. Otherwise the package goes first and is searched before the others.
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
        if (DEBUG) {
            System.out.println("NpJarURLStreamHandlerFactory: createURLStreamHandler " + protocol);
        }
        return protocol.equalsIgnoreCase("npjar") ? new Handler() : null;
    }
}
