package com.zendatec.common;

import com.zendatec.common.npjar.Handler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import java.util.zip.ZipEntry;

/**
 * A JarFile that can copy all entry data into memory, plus a shared cache of loaded instances
 * keyed by resolved file.
 */
public class NpJarFile extends JarFile implements IJarFile {
	/**
	 * Guarded by its own monitor; each value is locked on its own so one file's load does not
	 * block others.
	 */
	private static final HashMap<File,JarLoadState> loadedFiles = new HashMap<>();
	private final HashMap<String,JarEntry> entriesByName = new HashMap<>();
	private final HashMap<String,JarEntry> upperCaseEntries = new HashMap<>();
	private final HashMap<String,byte[]> entryData = new HashMap<>();
	private final boolean ignoreCase;
	private final boolean cached;
	private final FileChangedChecker changeChecker;
	private final Manifest manifest;
	private final File jarFile;
	private final String urlPrefix;
	private final Handler handler;
	private boolean closed;
	private URL url;

	public static void clearLoadedFilesList() {
		NpJarFile.loadedFiles.clear();
	}

	/**
	 * @param fileName A path to the JAR file
	 * @return Instance of loaded JAR
	 * @throws IOException
	 */
	public static NpJarFile getJarFile(String fileName) throws IOException {
		return NpJarFile.getJarFile(new File(fileName));
	}

	/**
	 * Returns a cached {@link NpJarFile} with all entries held in memory.
	 * An already loaded instance is reused as long as the file has not changed;
	 * otherwise a new instance is created and remembered.
	 * @param jarPath A path to {@link JarFile}
	 * @return Instance of loaded {@link NpJarFile}
	 * @throws IOException if the named {@link JarFile} does not exist, is a directory, or cannot be opened for any reason
	 */
	public static NpJarFile getJarFile(File jarPath) throws IOException {
		jarPath = JarClassLoader.canonicalOrAbsolute(jarPath);
		if(!jarPath.exists())
			throw new FileNotFoundException(jarPath.getPath() + " doesn't exist");
		if(!jarPath.isFile())
			throw new FileNotFoundException(jarPath.getPath() + " is not a file");
		if(!jarPath.canRead())
			throw new IOException(jarPath.getPath() + " is not readable");
		JarLoadState loadState=null;
		boolean needsLoading = false;
		// Only the thread that puts a new state here loads the file; other threads wait on that
		// state's monitor.
		synchronized(NpJarFile.loadedFiles) {
			loadState = NpJarFile.loadedFiles.get(jarPath);
			if(loadState == null) {
				loadState = new JarLoadState();
				loadState.loading = true;
				needsLoading = true;
				NpJarFile.loadedFiles.put(jarPath,loadState);
			}
		}
		Throwable t = null;
		synchronized(loadState) {
			if(!needsLoading) {
				// wait() gives up the state's monitor until the loading thread calls notifyAll in
				// its finally block.
				if(loadState.loading) {
					try {
						loadState.wait();
					}
					catch(Exception ex) {
						throw new IOException("Wait for load interrupted",ex);
					}
				}
				// A failed load gives each waiting thread its own wrapped exception.
				t = loadState.loadError;
				if(t != null) {
					if(t instanceof IOException)
						throw new IOException(t.getMessage(),t);
					throw new IOException("Fatal error loading file " + jarPath.getPath() + ": " + t,t);
				}
				if(loadState.loadedJar != null) {
					NpJarFile jarFile = loadState.loadedJar.get();
					// The weak reference lets an unused jar be collected; a collected or changed
					// jar is loaded again in the code below.
					if(jarFile != null && !jarFile.hasChanged())
						return jarFile;
				}
				loadState.loadedJar=null;
			}
			try {
				loadState.loading = true;
				// Cached, case-sensitive and verified, so the file is closed after entries are
				// read.
				NpJarFile jarFile = new NpJarFile(jarPath,true,false,true);
				loadState.loadedJar = new WeakReference<>(jarFile);
				return jarFile;
			}
			catch(IOException ex) {
				t = loadState.loadError = ex;
				throw ex;
			}
			catch(Error ex) {
				t = loadState.loadError = ex;
				throw ex;
			}
			finally {
				loadState.loading = false;
				loadState.notifyAll();
				// On failure the state is removed, so a later call tries again and does not see
				// the old error.
				if(t != null) {
					/* load error */
					synchronized(NpJarFile.loadedFiles) {
						NpJarFile.loadedFiles.remove(jarPath);
					}
				}
			}
		}
	}

	/**
	 * Opens the file with all entries cached in memory, case-sensitive names and verification.
	 * @param fileName A path to {@link NpJarFile}
	 * @throws IOException if the named {@link JarFile} does not exist, is a directory, or cannot be opened for any reason
	 */
	public NpJarFile(String fileName) throws IOException {
		this(new File(fileName),true,false,true);
	}

	/**
	 * Opens the file with all entries cached in memory, case-sensitive names and verification.
	 * @param jarFile
	 * @throws IOException if the named {@link JarFile} does not exist, is a directory, or cannot be opened for any reason
	 */
	public NpJarFile(File jarFile) throws IOException {
		this(jarFile,true,false,true);
	}
	/**
	 * {@link JarFile#JarFile(java.io.File, boolean)}
	 * @param fileName A path to {@link NpJarFile}
	 * @param cached
	 * @param ignoreCase
	 * @param verify
	 * @throws IOException if the named {@link JarFile} does not exist, is a directory, or cannot be opened for any reason
	 */
	public NpJarFile(String fileName, boolean cached, boolean ignoreCase, boolean verify) throws IOException {
		this(new File(fileName),cached,ignoreCase,verify);
	}

	/**
	 * {@link JarFile#JarFile(java.io.File, boolean)}
	 * @param jarFile
	 * @param cached
	 * @param ignoreCase
	 * @param verify
	 * @throws IOException if the named {@link JarFile} does not exist, is a directory, or cannot be opened for any reason
	 */
	public NpJarFile(File jarFile, boolean cached, boolean ignoreCase, boolean verify) throws IOException {
		// The resolved file is assigned back to the parameter, so every later line uses the
		// resolved path.
		super(jarFile = JarClassLoader.canonicalOrAbsolute(jarFile),verify);
		this.jarFile = jarFile;
		this.urlPrefix = "npjar:file:" + jarFile.toURI().toURL().getPath() + "!/";
		this.handler = new Handler(this);
		this.changeChecker = new FileChangedChecker(jarFile);
		this.ignoreCase = ignoreCase;
		this.cached = cached;
		try {
			// Entries are indexed when ignoreCase is set even if caching is off, so that lookups
			// can fall back on the upper-case map.
			if(ignoreCase || cached) {
				Enumeration<JarEntry> entries = super.entries();
				while(entries.hasMoreElements()) {
					JarEntry entry = entries.nextElement();
					String entryName = entry.getName();
					this.entriesByName.put(entryName,entry);
					if(ignoreCase) {
						// Data is stored under the upper-cased name here too, matching how lookups
						// build their keys.
						entryName = entryName.toUpperCase();
						this.upperCaseEntries.put(entryName,entry);
					}
					if(entry.isDirectory())
						continue;
					try(InputStream inp = super.getInputStream(entry)) {
						long elen = entry.getSize();
						// An unknown size of -1, or one over Integer.MAX_VALUE, cannot be read
						// into one array and fails the whole load.
						if(elen>Integer.MAX_VALUE || elen < 0)
							throw new IOException(this.getName() + "!" + entry.getName() + ": size invalid: " + elen);
						int len = (int)elen;
						byte[] dataByte = new byte[len];
						int r,i=0;
						// The loop stops early at end of stream; the check after it turns a short
						// read into an error.
						while(i<len && (r=inp.read(dataByte,i,len-i))>=0)
							i+=r;
						if(i<len)
							throw new IOException("Error reading Zip entry " + entry.getName() + " from " + this.getName());
						else if(i>len)
							throw new IOException("Error reading Zip entry " + entry.getName() + " from " + this.getName() + ": size " + len + " but only read " + i);

						this.entryData.put(entryName,dataByte);
					}
					catch(Throwable ex) {
						String strTrace;
						try {
							StringWriter strWriter = new StringWriter();
							ex.printStackTrace(new PrintWriter(strWriter));
							strTrace = strWriter.toString();
						}
						catch(Throwable ex2) {
							strTrace = ex.toString();
						}
						// The full stack trace is put in the message, so it stays visible where
						// only messages are logged.
						throw new IOException(strTrace,ex);
					}
				}
			}
			this.manifest = super.getManifest();
		}
		finally {
			// A cached jar closes its file even if loading failed; an uncached one stays open for
			// reads through super.
			if(cached)
				this.close();
		}
	}

	@Override
	public long lastModified() {
		return this.jarFile.lastModified();
	}

	@Override
	public File getJarFile() {
		return this.jarFile;
	}

	@Override
	public Handler getHandler() {
		return this.handler;
	}

	@Override
	public URL getURL() {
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
			return new URL(null,this.urlPrefix + JarClassLoader.encodePath(entryName),this.handler);
		}
		catch(MalformedURLException ex) {
			throw new InternalError("Shouldn't be",ex);
		}
	}

	/**
	 * @return If the file has changed
	 */
	@Override
	public boolean hasChanged() {
		return this.changeChecker.hasChanged();
	}

	@Override
	public Enumeration<JarEntry> entries() {
		if(!this.cached)
			return super.entries();
		return new NpJarEntryIterator();
	}

	@Override
	public Stream<JarEntry> stream() {
		if(!this.cached)
			return super.stream();
		return StreamSupport.stream(Spliterators.spliterator(new NpJarEntryIterator(), this.entriesByName.size(), Spliterator.DISTINCT | Spliterator.IMMUTABLE | Spliterator.NONNULL | Spliterator.ORDERED),false);
	}

	@Override
	public JarEntry[] getJarEntries() {
		return this.entriesByName.values().toArray(new JarEntry[this.entriesByName.size()]);
	}

	private class NpJarEntryIterator implements Enumeration<JarEntry>, Iterator<JarEntry> {
		private final Iterator<JarEntry> entryIterator = NpJarFile.this.entriesByName.values().iterator();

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
	public synchronized InputStream getInputStream(ZipEntry jarEntry) throws IOException {
		if(!this.cached)
			return super.getInputStream(jarEntry);
		final String jarEntryName = this.ignoreCase?jarEntry.getName().toUpperCase().replace('\\','/'):jarEntry.getName();
		final byte[] data = this.entryData.get(jarEntryName);
		if(data == null)
			throw new FileNotFoundException("Jar entry " + jarEntry.getName() + " is not found!");
		return new ByteArrayInputStream(data);
	}

	@Override
	public JarEntry getJarEntry(String jarEntryName) {
		String lookupName = this.ignoreCase?jarEntryName.toUpperCase().replace('\\','/'):jarEntryName;
		JarEntry entry;
		// Uncached lookups first try the exact name in the file, then fall back on the upper-case
		// map.
		if(!this.cached) {
			entry = super.getJarEntry(jarEntryName);
			if(entry==null && this.ignoreCase)
				entry = this.upperCaseEntries.get(lookupName);
			return entry;
		}
		return this.ignoreCase?this.upperCaseEntries.get(lookupName):this.entriesByName.get(lookupName);
	}

	@Override
	public ZipEntry getEntry(String jarEntryName) {
		String lookupName = this.ignoreCase?jarEntryName.toUpperCase().replace('\\','/'):jarEntryName;
		ZipEntry entry;
		if(!this.cached) {
			entry = super.getEntry(jarEntryName);
			if(entry==null && this.ignoreCase)
				entry = this.upperCaseEntries.get(lookupName);
			return entry;
		}
		return this.ignoreCase?this.upperCaseEntries.get(lookupName):this.entriesByName.get(lookupName);
	}

	@Override
	public int size() {
		return this.cached?this.entriesByName.size():super.size();
	}

	@Override
	public Manifest getManifest() throws IOException {
		return this.cached?this.manifest:super.getManifest();
	}

	@Override
	public byte[] getEntryData(String jarEntryName) {
		ZipEntry jarEntry = this.getEntry(jarEntryName);
		return this.getEntryData(jarEntry);
	}

	@Override
	public byte[] getEntryData(ZipEntry jarEntry) {
		// Uncached jars keep no data, so null here does not mean the entry is missing.
		if(jarEntry == null || !this.cached)
			return null;
		final String jarEntryName = this.ignoreCase?jarEntry.getName().toUpperCase().replace('\\','/'):jarEntry.getName();
		return this.entryData.get(jarEntryName);
	}

	@Override
	public void close() throws IOException {
		if(this.closed) {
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
