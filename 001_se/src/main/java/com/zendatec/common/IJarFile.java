/*
 * Describes a jar archive that can be read entry by entry, as a list or a stream, as raw bytes or
 * an input stream, and as URLs built from its own stream handler; it also exposes the backing
 * file, its modification time and its manifest, and it must be closed.
 */
package com.zendatec.common;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

public interface IJarFile extends Closeable {

	public static final String MANIFEST_ENTRY = "META-INF/MANIFEST.MF";
	
	String getName();
	File getJarFile();
	
	/**
	 * @see File#lastModified()
	 */
	long lastModified();

	/**
	 * By default an implementation reports that it has not changed; an implementation that tracks
	 * its file can override this.
	 */
	default boolean hasChanged() {
		return false;
	}
	
	/**
	 * Looks up the manifest entry by its fixed path through getJarEntry.
	 */
	default JarEntry getJarManifestEntry() throws IOException {
		return getJarEntry(MANIFEST_ENTRY);
	}
	Manifest getManifest() throws IOException;
	
	Enumeration<JarEntry> entries();
	Stream<JarEntry> stream();
	ZipEntry getEntry(String name);
	JarEntry getJarEntry(String name);
	InputStream getInputStream(ZipEntry ze) throws IOException;
	
	URL getURL();
	URL getURL(ZipEntry ze);
	URL getURL(String entryName);
	URLStreamHandler getHandler();
	
	byte[] getEntryData(String entryName);
	byte[] getEntryData(ZipEntry ze);
	JarEntry[] getJarEntries();

	@Override
	void close() throws IOException;
	
}
