/*
 * Loads an entire jar stream into memory and serves it through the JarFile API. The factory
 * methods can decrypt the whole stream first, then wrap it in a JarInputStream for the private
 * constructor. The constructor opens and at once closes a shared placeholder jar so the JarFile
 * superclass can be built, then copies each entry's bytes into a map, decrypting each entry if
 * asked. Lookups, streams and URLs are then answered from these maps. With ignoreCase, data and
 * lookup keys are upper-cased names, and lookups also turn backslashes into slashes.
 */
package com.zendatec.common;

import com.zendatec.common.memjar.Handler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import java.util.zip.ZipEntry;

public class MemoryJarFile extends JarFile implements IJarFile {
	/**
	 * Original entry names to entries, kept in stream order; a repeated name replaces the earlier
	 * entry.
	 */
	private final LinkedHashMap<String,JarEntry> entryMap = new LinkedHashMap<>();
	/**
	 * Filled only when ignoreCase is set; keys are the upper-cased names.
	 */
	private final HashMap<String,JarEntry> upperCaseEntries = new HashMap<>();
	/**
	 * Keyed by the original name, or by the upper-cased name when ignoreCase is set; directories
	 * have no entry here.
	 */
	private final HashMap<String,byte[]> entryData = new HashMap<>();
	private final boolean ignoreCase;
	private final Manifest manifest;
	private final long lastModifiedTime;
	private String jarName;
	private final String urlPrefix;
	private final Handler handler;
	private boolean closed;
	private URL url;

	/**
	 * One placeholder file shared by all instances; emptyJarTime is its recorded modification
	 * time, used to detect tampering or replacement.
	 */
	private static File emptyJarFile;
	private static long emptyJarTime;

	/**
	 * JarFile needs a real file to open, so all in-memory instances share a tiny placeholder jar.
	 */
	private static synchronized File getEmptyJarFile()  throws IOException {
		// The cached placeholder is reused only if it still exists, is readable and its timestamp
		// matches; otherwise a fresh temp file is written.
		if(MemoryJarFile.emptyJarFile != null && MemoryJarFile.emptyJarFile.isFile() && MemoryJarFile.emptyJarFile.canRead() && MemoryJarFile.emptyJarFile.lastModified() == MemoryJarFile.emptyJarTime)
			return MemoryJarFile.emptyJarFile;
		MemoryJarFile.emptyJarFile = File.createTempFile("ZendaTec-empty",".jar");
		MemoryJarFile.emptyJarFile.deleteOnExit();
		try(JarOutputStream jarOutputStream = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(MemoryJarFile.emptyJarFile)))) {
			// One zero-length entry makes the placeholder a valid jar that JarFile can open.
			ZipEntry zipEntry = new ZipEntry("a");
			zipEntry.setCompressedSize(0);
			zipEntry.setSize(0);
			zipEntry.setTime(System.currentTimeMillis());
			jarOutputStream.putNextEntry(zipEntry);
			jarOutputStream.closeEntry();
		}
		MemoryJarFile.emptyJarTime = MemoryJarFile.emptyJarFile.lastModified();
		return MemoryJarFile.emptyJarFile;
	}

	/**
	 * Delegates with case-sensitive names and no entry decrypter.
	 */
	public static MemoryJarFile createJarFile(JarInputStream jarStream, long lastModifiedTime) throws IOException {
		return MemoryJarFile.createJarFile(jarStream, false, null, lastModifiedTime);
	}

	public static MemoryJarFile createJarFile(JarInputStream jarStream, boolean verify, long lastModifiedTime) throws IOException {
		return MemoryJarFile.createJarFile(jarStream, false, null, lastModifiedTime);
	}

	/**
	 * jarStream is closed whether construction succeeds or throws; a negative lastModifiedTime
	 * falls back to the placeholder file's timestamp.
	 */
	public static MemoryJarFile createJarFile(JarInputStream jarStream, boolean ignoreCase, MemoryJarFileDecrypter entryDecrypter, long lastModifiedTime) throws IOException {
		File emptyJarFile = MemoryJarFile.getEmptyJarFile();
		if(lastModifiedTime < 0)
			lastModifiedTime = emptyJarFile.lastModified();
		try {
			return new MemoryJarFile(emptyJarFile, jarStream, ignoreCase, entryDecrypter, lastModifiedTime);
		}
		finally {
			try {
				jarStream.close();
			}
			catch(IOException ex) {
				/* ignore */
			}
		}
	}

	/**
	 * The caller's stream is always closed here. With a streamDecrypter, the whole archive is
	 * buffered and passed once to decryptEntry with a null name. The returned bytes are then
	 * parsed as the jar.
	 */
	public static MemoryJarFile createJarFile(InputStream jarFileStream, boolean verify, boolean ignoreCase, MemoryJarFileDecrypter streamDecrypter, MemoryJarFileDecrypter entryDecrypter, long lastModifiedTime) throws IOException {
		try {
			// ByteArrayInputStream is left unwrapped because it is already in memory.
			if(!(jarFileStream instanceof BufferedInputStream) && !(jarFileStream instanceof ByteArrayInputStream)) {
				jarFileStream = new BufferedInputStream(jarFileStream);
			}
			if(streamDecrypter != null) {
				ByteArrayOutputStream decryptBuffer = new ByteArrayOutputStream(8192);
				byte[] buffer = new byte[16384];
				int read;
				while((read = jarFileStream.read(buffer)) >= 0)
					decryptBuffer.write(buffer,0,read);
				try {
					jarFileStream.close();
				}
				catch(IOException ex) {
					/* ignore */
				}
				// Nulling the stream keeps the finally block from closing the stream that was just
				// closed; it is replaced by the decrypted byte stream below.
				jarFileStream = null;
				buffer = decryptBuffer.toByteArray();
				decryptBuffer = null;
				buffer = streamDecrypter.decryptEntry(null,buffer);
				jarFileStream = new ByteArrayInputStream(buffer);
				buffer = null;
			}

			// verify is handed to JarInputStream, which decides whether signatures are checked.
			try(JarInputStream jarStream = new JarInputStream(jarFileStream,verify)) {
				return MemoryJarFile.createJarFile(jarStream, ignoreCase, entryDecrypter, lastModifiedTime);
			}
		}
		finally {
			if(jarFileStream != null) {
				try {
					jarFileStream.close();
				}
				catch(IOException ex) {
					/* ignore */
				}
			}
		}
	}

	public static MemoryJarFile createJarFile(String jarFileName, boolean verify, boolean ignoreCase, MemoryJarFileDecrypter streamDecrypter, MemoryJarFileDecrypter entryDecrypter) throws IOException {
		return MemoryJarFile.createJarFile(new File(jarFileName),verify,ignoreCase,streamDecrypter,entryDecrypter);
	}

	/**
	 * The path is made canonical or absolute, and the instance is renamed to it, so getName
	 * reports the source file instead of the placeholder.
	 */
	public static MemoryJarFile createJarFile(File jarFile, boolean verify, boolean ignoreCase, MemoryJarFileDecrypter streamDecrypter, MemoryJarFileDecrypter entryDecrypter) throws IOException {
		jarFile = JarClassLoader.canonicalOrAbsolute(jarFile);
		try(FileInputStream fileInputStream = new FileInputStream(jarFile)) {
			MemoryJarFile jarFile2 = MemoryJarFile.createJarFile(fileInputStream, verify, ignoreCase, streamDecrypter, entryDecrypter, jarFile.lastModified());
			jarFile2.setName(jarFile.getPath());
			return jarFile2;
		}
	}

	/**
	 * The JarFile superclass is only given the placeholder; every entry comes from jarInputStream.
	 */
	private MemoryJarFile(File sampleJar, JarInputStream jarInputStream, boolean ignoreCase, MemoryJarFileDecrypter entryDecrypter, long lastModifiedTime) throws IOException {
		super(sampleJar,false);
		this.lastModifiedTime = lastModifiedTime;
		this.handler = new Handler(this);
		// The prefix is built from this instance's hashCode; entry URLs append the encoded entry
		// name after "!/".
		this.urlPrefix = "memjar:file:/" + this.hashCode() + ".jar!/";
		try {
			super.close();
		}
		catch(IOException ex) {
			/* ignore */
		}
		this.ignoreCase = ignoreCase;
		// Taken from JarInputStream; null if the archive has no manifest.
		this.manifest = jarInputStream.getManifest();

		byte[] buffer = new byte[16384];
		ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
		for(JarEntry jarEntry;!((jarEntry=jarInputStream.getNextJarEntry())==null);) {
			String entryName = jarEntry.getName();
			this.entryMap.put(entryName,jarEntry);
			if(ignoreCase) {
				// From here on entryName is the upper-cased key, used for the data map and passed
				// to the decrypter.
				entryName = entryName.toUpperCase();
				this.upperCaseEntries.put(entryName,jarEntry);
			}
			// Directories are listed but store no bytes, so getInputStream on one throws
			// FileNotFoundException.
			if(jarEntry.isDirectory())
				continue;
			int read;
			// read returns -1 at the end of the current entry, not the archive.
			while((read = jarInputStream.read(buffer)) >= 0)
				arrayOutputStream.write(buffer,0,read);
			jarInputStream.closeEntry();
			// The collected array becomes the stored data, so a fresh read buffer is allocated at
			// the end of each pass to avoid overwriting it.
			buffer = arrayOutputStream.toByteArray();
			arrayOutputStream.reset();
			if(entryDecrypter != null) {
				buffer = entryDecrypter.decryptEntry(entryName, buffer);
				// A null result from the decrypter aborts construction.
				if(buffer == null)
					throw new NullPointerException("data = null after call to decryptEntry");
			}
			this.entryData.put(entryName,buffer);
			buffer = new byte[16384];
		}
	}

	@Override
	public File getJarFile() {
		// No file backs this jar, so null is returned.
		return null;
	}

	@Override
	public long lastModified() {
		return this.lastModifiedTime;
	}

	@Override
	public Handler getHandler() {
		return this.handler;
	}

	@Override
	public URL getURL() {
		// Built once and then reused; the handler is passed directly, so no protocol lookup is
		// needed.
		if(this.url == null) {
			try {
				this.url = new URL(null,this.urlPrefix,this.handler);
			}
			catch(MalformedURLException ex) {
				throw new InternalError("Shouldn't be",ex);
			}
		}
		return this.url;
	}

	@Override
	public URL getURL(ZipEntry zipEntry) {
		return this.getURL(zipEntry.getName());
	}

	@Override
	public URL getURL(String entryName) {
		try {
			// Entry "a/b.class" yields the prefix followed by the encodePath result for
			// "a/b.class".
			return new URL(null,this.urlPrefix + JarClassLoader.encodePath(entryName),this.handler);
		}
		catch(MalformedURLException ex) {
			throw new InternalError("Shouldn't be",ex);
		}
	}

	@Override
	public Enumeration<JarEntry> entries() {
			return new MemoryJarEntryIterator();
	}

	@Override
	public Stream<JarEntry> stream() {
		// The size is known up front from entryMap, and iteration follows its insertion order.
		return StreamSupport.stream(Spliterators.spliterator(new MemoryJarEntryIterator(), this.entryMap.size(), Spliterator.DISTINCT | Spliterator.IMMUTABLE | Spliterator.NONNULL | Spliterator.ORDERED),false);
	}

	@Override
	public JarEntry[] getJarEntries() {
		// Returns the entries under their original names, in stream order.
		return this.entryMap.values().toArray(new JarEntry[this.entryMap.size()]);
	}

	/**
	 * Walks entryMap values in stream order and serves as both an Enumeration and an Iterator over
	 * one underlying iterator.
	 */
	private class MemoryJarEntryIterator implements Enumeration<JarEntry>, Iterator<JarEntry> {
		private final Iterator<JarEntry> entryIterator = MemoryJarFile.this.entryMap.values().iterator();

		@Override
		public boolean hasNext() {
			return this.entryIterator.hasNext();
		}

		@Override
		public boolean hasMoreElements() {
			return this.entryIterator.hasNext();
		}

		public JarEntry nextJarEntry() {
			return this.entryIterator.next();
		}

		public JarEntry nextEnumeratedEntry() {
			return this.entryIterator.next();
		}

		@Override
		public JarEntry next() {
			return this.nextJarEntry();
		}

		@Override
		public JarEntry nextElement() {
			return this.nextEnumeratedEntry();
		}
	}

	@Override
	public InputStream getInputStream(ZipEntry jarEntry) throws FileNotFoundException {
		// With ignoreCase, "META-INF\x.txt" is looked up as "META-INF/X.TXT"; a missing key throws
		// rather than returning null.
		final String jarEntryName = this.ignoreCase?jarEntry.getName().toUpperCase().replace('\\','/'):jarEntry.getName();
		final byte[] data = this.entryData.get(jarEntryName);
		if(data == null)
			throw new FileNotFoundException("Jar entry " + jarEntry.getName() + " is not found!");
		return new ByteArrayInputStream(data);
	}

	/**
	 * Returns the stored array itself, so writes by the caller change what later reads see.
	 */
	public byte[] getByteArray(ZipEntry jarEntry) throws FileNotFoundException {
		final String jarEntryName = this.ignoreCase?jarEntry.getName().toUpperCase().replace('\\','/'):jarEntry.getName();
		final byte[] data = this.entryData.get(jarEntryName);
		if(data == null) {
			throw new FileNotFoundException("Jar entry " + jarEntry.getName() + " is not found!");
		}
		return data;
	}

	@Override
	public JarEntry getJarEntry(String jarEntryName) {
		if(this.ignoreCase)
			jarEntryName = jarEntryName.toUpperCase().replace('\\', '/');
		// With ignoreCase, the entry comes from upperCaseEntries; its getName still gives the
		// original spelling.
		return this.ignoreCase?MemoryJarFile.this.upperCaseEntries.get(jarEntryName) : MemoryJarFile.this.entryMap.get(jarEntryName);
	}

	@Override
	public ZipEntry getEntry(String jarEntryName) {
		if(this.ignoreCase)
			jarEntryName = jarEntryName.toUpperCase().replace('\\','/');
		return this.ignoreCase?MemoryJarFile.this.upperCaseEntries.get(jarEntryName) : MemoryJarFile.this.entryMap.get(jarEntryName);
	}

	@Override
	public int size() {
		return this.entryMap.size();
	}

	@Override
	public Manifest getManifest() {
		return this.manifest;
	}

	@Override
	public String getName() {
		// A name set by setName wins; otherwise the superclass reports the placeholder's path.
		final String name = this.jarName;
		if (name != null) {
			return name;
		}
		return super.getName();
	}

	public void setName(String jarName) {
		this.jarName = jarName;
	}

	@Override
	public byte[] getEntryData(String jarEntryName) {
		ZipEntry jarEntry = this.getEntry(jarEntryName);
		return this.getEntryData(jarEntry);
	}

	@Override
	public byte[] getEntryData(ZipEntry jarEntry) {
		// A null entry or an absent key gives null, unlike getInputStream, which throws.
		if (jarEntry == null)
			return null;
		final String jarEntryName = this.ignoreCase?jarEntry.getName().toUpperCase().replace('\\','/'):jarEntry.getName();
		return this.entryData.get(jarEntryName);
	}

	@Override
	public void close() throws IOException {
		// A repeated close returns at once.
		if (this.closed) {
			return;
		}
		this.closed = true;
		try {
			super.close();
		}
		catch(IOException ex) {
			/* ignore */
		}
	}
}
