/*
 * Loads classes and resources from an ordered list of JarFilePath roots, each either a directory
 * inside an IJarFile or a directory on disk. Roots are added through the constructors and add
 * methods, then initialize defines a Package for every jar directory entry from its manifest
 * attributes and locks the list. Every lookup calls ensureInitialized first and then walks the
 * roots in insertion order, with the first hit winning. close marks the loader closed, closes the
 * streams it handed out and closes every jar, after which lookups return nothing. The static
 * helpers canonicalize files and decode or encode URL paths for sibling classes.
 */
package com.zendatec.common;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Principal;
import java.security.ProtectionDomain;
import java.security.SecureClassLoader;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.Manifest;

public class JarClassLoader extends SecureClassLoader implements Closeable {

    /**
     * Holds the ASCII characters that encodePath percent-escapes; letters and digits are always
     * copied as they are, whatever this set holds.
     */
    private static final BitSet ESCAPED_CHARS = new BitSet(256);
    
    static {
		ESCAPED_CHARS.set('=');
		ESCAPED_CHARS.set(';');
		ESCAPED_CHARS.set('?');
		ESCAPED_CHARS.set('/');
		ESCAPED_CHARS.set('#');
		ESCAPED_CHARS.set(' ');
		ESCAPED_CHARS.set('<');
		ESCAPED_CHARS.set('>');
		ESCAPED_CHARS.set('%');
		ESCAPED_CHARS.set('"');
		ESCAPED_CHARS.set('{');
		ESCAPED_CHARS.set('}');
		ESCAPED_CHARS.set('|');
		ESCAPED_CHARS.set('\\');
		ESCAPED_CHARS.set('^');
		ESCAPED_CHARS.set('[');
		ESCAPED_CHARS.set(']');
		ESCAPED_CHARS.set('`');
    	
    	// Marks control characters 0 to 31, and then 127, as characters to escape.
    	for (int i=0; i<32; i++) {// 控制字符需要转义
    		ESCAPED_CHARS.set(i);
    	}
		ESCAPED_CHARS.set(127);
    }
	/**
	 * Signed classes defined by findClass get these permissions, taken from this class's own
	 * protection domain.
	 */
	private static final PermissionCollection permissions;
	
    static {
    	// Registers this loader class as parallel capable, so the JDK locks class loading per
    	// class name rather than on the whole loader.
    	ClassLoader.registerAsParallelCapable();
        // 签名类的ProtectionDomain使用本类的权限
        permissions = JarClassLoader.class.getProtectionDomain().getPermissions();
    }

    /**
     * Falls back to the absolute file when canonical resolution throws, so callers always get some
     * absolute path.
     */
    static File canonicalOrAbsolute(File file) {
		try {
			return file.getCanonicalFile();
		} catch (IOException e) {
			return file.getAbsoluteFile();
		}
	}

    /**
     * Decodes %XX sequences as UTF-8 and, as URLDecoder does, turns '+' into a space; UTF-8 is
     * always supported, so the catch is not expected to run.
     */
    static final String urlDecode(String str) {
    	try {
			return URLDecoder.decode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new InternalError("Should not be!");
		}
    }
    
	/**
	 * Turns a path into a URL-safe form: either slash becomes '/', characters above 127 are
	 * encoded to UTF-8 bytes and each byte is escaped, and any character in ESCAPED_CHARS is
	 * escaped. For example, 'é' (0xE9) gives the bytes 0xC3 and 0xA9, written "%c3%a9", and a
	 * space gives "%20".
	 */
	static String encodePath (String path) {
		// A doubled length plus slack covers most inputs without growing the buffer.
		char [] buf = new char [path.length() * 2 + 16];
		int indx = 0;
		for (char ch : path.toCharArray()) {
			if (ch == '/' || ch == '\\') {
				buf[indx++] = '/';
			}
			else if (ch > 0x07FF) {
				indx = appendEscape (buf, (char) ((ch>>12) & 0xF | 0xE0), indx);
				indx = appendEscape (buf, (char) ((ch>>6) & 0x3F | 0x80), indx);
				indx = appendEscape (buf, (char) ((ch>>0) & 0x3F | 0x80), indx);
			}
			else if (ch > 127) {
				indx = appendEscape (buf, (char) ((ch>>6) & 0x1F | 0xC0), indx);
				indx = appendEscape (buf, (char) ((ch>>0) & 0x3F | 0x80), indx);
			} else if (ch >= 'a' && ch <= 'z' ||
				   	   ch >= 'A' && ch <= 'Z' ||
				   	   ch >= '0' && ch <= '9' ||
				   	   !ESCAPED_CHARS.get(ch)) {
				buf[indx++] = ch;
			} else {
				indx = appendEscape (buf, ch, indx);
			}
			// One input character writes at most nine output characters (three escapes), so
			// keeping nine free slots before the next character prevents overflow. A doubled
			// length that wraps negative is capped at Integer.MAX_VALUE.
			if (indx + 9 > buf.length) {
				int newLength = buf.length * 2 + 16;
				if (newLength <= 0) newLength = Integer.MAX_VALUE;
				char [] newBuf = new char [newLength];
				System.arraycopy(buf, 0, newBuf, 0, indx);
				buf = newBuf;
			}
		}
		return new String (buf, 0, indx);
	}

    /**
     * Writes '%' and two lowercase hex digits for the low eight bits of ch, and returns the next
     * free index.
     */
    private static int appendEscape (char [] buf, char ch, int indx) {
		buf[indx++] = '%';
		buf[indx++] = Character.forDigit((ch >>4) & 0xF, 16);
		buf[indx++] = Character.forDigit(ch & 0xF, 16);
		return indx;
	}
    
    
    // 所有填入数据的jar包路径
    private final ArrayList<JarFilePath> jarFilePaths = new ArrayList<>();
    // 需要撤销资源
    private final WeakHashMap<Closeable, Void> closeables = new WeakHashMap<>();
    /**
     * Set only at the end of a successful initialize; from then on add and initialize throw, and
     * lookups are allowed.
     */
    private boolean initialized;
    /**
     * Set as the first step of close, before anything is released, so a lookup that runs
     * concurrently sees the loader as closed.
     */
    private boolean closed;
    // 描述信息
    private String loaderDescription;

    /**
	 * @param jarFile 被运行Jar文件(OS文件系统中一个文件)
	 */
	public JarClassLoader (IJarFile jarFile) {
		this (jarFile, null, null);
	}

	/**
	 * 指定父类加载器
	 * 
	 * @param jarFile 被运行Jar文件(OS文件系统中一个文件)
	 * @param parent 父类加载器
	 */
	public JarClassLoader (IJarFile jarFile, ClassLoader parent) {
		this (jarFile, null, parent);
	}

	/**
	 * 从Jar包的相对路径加载
	 * 
	 * @param jarFile 被运行Jar文件(OS文件系统中一个文件)
	 * @param dirPath 指明加载Jar的根目录从Jar中的相对路径, 形如"libs"或"data"
	 * @param parent 父类加载器
	 * @exception IllegalArgumentException 相对路径非法(例如不存在的时候, 或者不存在目录条目)
	 */
	public JarClassLoader (IJarFile jarFile, String dirPath, ClassLoader parent) 
	throws IllegalArgumentException {
		// The JarFilePath constructor checks that dirPath names a directory entry, throwing
		// IllegalArgumentException otherwise.
		this (parent, new JarFilePath (jarFile, dirPath));
	}

	/**
	 * 从多个Jar包以及相关的相对路径加载
	 * 
	 * @param parent 父类加载器
	 * @param jarFilePaths Jar包以及相关的相对路径
	 * @exception IllegalArgumentException 相对路径非法(例如不存在的时候, 或者不存在目录条目)
	 */
	public JarClassLoader (ClassLoader parent, JarFilePath ...jarFilePaths) 
	throws IllegalArgumentException {
		// A null parent is replaced by the system class loader. The varargs order becomes the
		// search order.
		super (parent != null? parent : getSystemClassLoader());
		this.jarFilePaths.addAll (Arrays.asList (jarFilePaths));
	}

	/**
	 * 必需在此类初始化(initialize)之前调用
	 * 
	 * @param jarFile 增添要查找的Jar包
	 */
	public final void add (IJarFile jarFile) {
		add (jarFile, null);
	}

	/**
	 * 必需在此类初始化(initialize)之前调用
	 * 
	 * @param jarFile 增添要查找的Jar包
	 * @param dirPath 将其中的节点(entry)作为该类加载器的根目录
	 */
	public final void add (IJarFile jarFile, String dirPath) {
		// Throws IllegalStateException once the loader is initialized or closed, so the root list
		// never changes under lookups.
		ensureMutable ();
		jarFilePaths.add (new JarFilePath (jarFile, dirPath));
	}

	/**
	 * 必需在此类初始化(initialize)之前调用
	 * 
	 * @param jarPath 增添要查找的Jar包以及其中的节点路径
	 */
	public final void add (JarFilePath jarPath) {
		ensureMutable ();
		jarFilePaths.add (jarPath);
	}

	/**
	 * 必需在此类初始化(initialize)之前调用
	 * 
	 * @param file ".../《目录》"项
	 * @throws IOException 所填path不存在之类导致的错误
	 */
	public final void add (File file) throws IOException {
		ensureMutable ();
		// The JarFilePath constructor throws FileNotFoundException unless the file is an existing
		// directory.
		jarFilePaths.add (new JarFilePath (file));
	}

	/**
	 * 初始化, 在进行资源读取(getResourceAsStream, getResource, getResources)的时候
	 * 以及在进行类加载(loadClass)的时候必需初始化完毕
	 * 
	 * @throws IOException 所填path不存在之类导致的错误
	 */
	public final void initialize () throws IOException {
		// Because of ensureMutable, a second call throws; a failure partway leaves initialized
		// false, but any packages already defined stay defined.
		ensureMutable ();

	    for (JarFilePath jfp : jarFilePaths) {
	    	IJarFile jarFile = jfp.jarFile;
	    	// Disk roots carry no manifest, so no packages are defined for them.
	    	if (jarFile == null) {
	    		// 磁盘目录不需要定义包
	    		continue;
	    	}
	        // Manifest main attributes
	        String manSpecTitle = null, manSpecVersion = null, manSpecVendor = null;
	        String manImplTitle = null, manImplVersion = null, manImplVendor = null;
	        String manSealed = null;
	        boolean sealed = false;
	        Manifest man = null;

	        // An unreadable manifest is treated like a missing one: every main attribute stays
	        // null and the jar counts as unsealed.
	        try {
				man = jarFile.getManifest();
				if (man != null) {
					Attributes attr = man.getMainAttributes();
					if (attr != null) {
						manSpecTitle = attr.getValue(Attributes.Name.SPECIFICATION_TITLE);
						manSpecVersion = attr.getValue(Attributes.Name.SPECIFICATION_VERSION);
						manSpecVendor = attr.getValue(Attributes.Name.SPECIFICATION_VENDOR);
						manImplTitle = attr.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
						manImplVersion = attr.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
						manImplVendor = attr.getValue(Attributes.Name.IMPLEMENTATION_VENDOR);
						manSealed = attr.getValue(Attributes.Name.SEALED);
						sealed = "true".equalsIgnoreCase(manSealed);
					}
				}
			} catch (IOException e) {
				// ignore
			}

	        String dirPath = jfp.dirPath;
	        // Only directory entries define packages; class entries inside them are not needed for
	        // this.
	        for (Enumeration<JarEntry> enu = jarFile.entries(); enu.hasMoreElements();) {
	            final JarEntry entry = enu.nextElement();
	            String entryPath = entry.getName();

	            // Check if a subdirectory of the JarEntries
	            if (entry.isDirectory()) {
	                // Adds the trailing slash when it is missing, so the prefix test against
	                // dirPath (which always ends in '/') and the slash-stripping substring both
	                // work.
	                entryPath = entryPath.endsWith("/") ? entryPath : entryPath + '/';

	                String pkgName;
	                if (dirPath != null) {
	                    if (!entryPath.startsWith(dirPath)) {
	                        continue;
	                    }
	                    // The package name is the part below dirPath with slashes turned to dots.
	                    // With dirPath "libs/", the entry "libs/com/foo/" gives "com.foo", and
	                    // "libs/" itself gives the unnamed package "". Entries outside dirPath are
	                    // skipped.
	                    pkgName = entryPath.equals(dirPath) ? "" :
	                    	entryPath.substring(dirPath.length(), entryPath.length()-1)
	                    	.replace('/', '.');
	                } else {
	                    pkgName = entryPath.substring(0, entryPath.length()-1).replace('/', '.');
	                }

	                // Define Package
	                if (findDefinedPackage(pkgName) == null) {// 必需考虑别的类加载器是否定义过了
		                String specTitle = null, specVersion = null, specVendor = null;
		                String implTitle = null, implVersion = null, implVendor = null;
		                String sealedString = null;
		                URL sealBase = null;

		                if (man != null) {
		                    Attributes attr;
		
		                    // Per-directory manifest sections are keyed by the entry path with its
		                    // trailing slash; each value missing there falls back to the jar's
		                    // main attribute.
		                    attr = man.getAttributes(entryPath);
		                    if (attr != null) {
		                        specTitle = attr.getValue(Attributes.Name.SPECIFICATION_TITLE);
		                        specVersion = attr.getValue(Attributes.Name.SPECIFICATION_VERSION);
		                        specVendor = attr.getValue(Attributes.Name.SPECIFICATION_VENDOR);
		                        implTitle = attr.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
		                        implVersion = attr.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
		                        implVendor = attr.getValue(Attributes.Name.IMPLEMENTATION_VENDOR);
		                        sealedString = attr.getValue(Attributes.Name.SEALED);
		                    }
		
		                    if (specTitle == null) specTitle = manSpecTitle;
		                    if (specVersion == null) specVersion = manSpecVersion;
		                    if (specVendor == null) specVendor = manSpecVendor;
		                    if (implTitle == null) implTitle = manImplTitle;
		                    if (implVersion == null) implVersion = manImplVersion;
		                    if (implVendor == null) implVendor = manImplVendor;
		                    if (sealedString == null) sealedString = manSealed;
		                }
		
		                // Because sealedString falls back to the main Sealed value, a sealed jar
		                // only throws when a directory's own section sets Sealed to something
		                // other than "true". With Sealed: true in the main section, a section with
		                // no Sealed gets sealBase, and one with Sealed: false throws.
		                boolean sealedPackage = "true".equalsIgnoreCase(sealedString);
		                if (sealed) {
		                	if (sealedPackage) {
		                		// The sealing URL is the directory entry's URL from the jar, so
		                		// classes in this package must later be defined from a matching
		                		// URL.
		                		sealBase = jfp.jarFile.getURL(entry);
		                	} else {
		                		throw new IOException("Classpath entry " + entryPath + " is not sealed while Jar file is sealed");
		                	}
		                }
		                
		                super.definePackage(pkgName, specTitle, specVersion, specVendor, implTitle, implVersion, implVendor, sealBase);
	                }
	            }
	        }
	    }
	    
	    // Reached only after every root is processed, which unlocks the lookups that call
	    // ensureInitialized.
	    initialized = true;
	}
	
	/**
	 * Calls getDefinedPackage through reflection when the runtime has it, which checks only this
	 * loader; any failure, including its absence, falls back to getPackage, which also searches
	 * ancestors.
	 */
	private Package findDefinedPackage (String pkgName) {
		try {
			Method mtd = ClassLoader.class.getMethod("getDefinedPackage", String.class);
			return (Package) mtd.invoke(this, pkgName);
		} catch (Exception e) {
			return this.getPackage(pkgName);
		}
	}

	@Override
	public void close() throws IOException {
    	closed = true;
    	IOException ioe = null;
    	
    	synchronized (closeables) {
	    	// Keys are weak, so streams that have already been garbage collected are no longer
	    	// present and are not closed here.
	    	for (Closeable c : closeables.keySet()) {
				try {
					c.close();
				} catch (IOException e) {
	            	if (ioe == null) {
	            		// The first IOException is kept as the one thrown and later ones are
	            		// attached as suppressed, so every resource is still attempted.
	            		ioe = e;  // assume the first exception thrown will be the root cause
	            	} else {
	            		ioe.addSuppressed(e);
	            	}
				}
			}
	    	closeables.clear();
    	}
    	for (JarFilePath jfp : jarFilePaths) {
    		IJarFile jarFile = jfp.jarFile;
    		// Disk roots have nothing to close.
    		if (jarFile == null) continue;
            try {
                jarFile.close();
            } catch (IOException e) {
            	if (ioe == null) {
            		ioe = e;  // assume the first exception thrown will be the root cause
            	} else {
            		ioe.addSuppressed(e);
            	}
            }
        }
        if (ioe != null) throw ioe;
    }

    /**
     * 先从父类加载器中进行查找, 找不到再从各个jar包以及磁盘目录中查找
     * @param name the binary name of the class, 使用"."连接包名, 而不是"/"
     * @return the resulting <tt>Class</tt> object
     * @exception ClassNotFoundException 类没找到, 此时需在所有的jar包以及相关跟路径中的查找了
     */
    @Override
    public final Class<?> findClass(String name) throws ClassNotFoundException {
    	// Throws IllegalStateException before initialize. After close, the search is skipped and
    	// ClassNotFoundException is thrown.
    	ensureInitialized ();
    	if (!closed) {
	    	// 先询找父加载器
    		try {
    			// The parent is asked again here, even though loadClass normally does this before
    			// calling findClass; not finding the class there only moves the search on to the
    			// roots.
    			Class<?> clz = getParent().loadClass(name);
    			if (clz != null) {
    				return clz;
    			}
    		}
    		catch (ClassNotFoundException cnfe) {
    			// ignore
    		}
	    	// 询找jar包
	        String entryName = name.replace('.', '/') + ".class";
	        
	        for (JarFilePath jfp : jarFilePaths) {
	        	if (jfp.jarFile != null) {
		        	// The name is resolved under the root's dirPath, so "a.b.C" with dirPath
		        	// "libs/" looks up "libs/a/b/C.class".
		        	JarEntry jarEntry = jfp.findEntry (entryName);
		            if (jarEntry == null || jarEntry.isDirectory()) {
		                continue;
		            }
		            final byte[] data = jfp.jarFile.getEntryData(jarEntry);
		            // Null data means the entry could not be read; the search then stops with an
		            // error rather than trying later roots.
		            if (data == null) {
		            	throw new ClassNotFoundException ("Class " + name + " does not contain Jar file data");
		            }
		            ProtectionDomain pd = null;
		            // Signed entries get a ProtectionDomain whose CodeSource is the whole jar URL
		            // with the entry's certificates, and whose principals are the X.509 subjects.
		            // The cast assumes every certificate is X.509.
		            Certificate[] certs = jarEntry.getCertificates();
		            if (certs != null) {
		                int len = certs.length;
		                if (len > 0) {
		                    Principal[] principals = new Principal[len];
		                    while (--len >= 0)
		                        principals[len] = ((X509Certificate) certs[len])
		                                .getSubjectX500Principal();

		                    CodeSource cs = new CodeSource(jfp.jarFile.getURL(),
		                                                   certs);
		                    pd = new ProtectionDomain(cs, permissions, this,
		                                              principals);
		                }
		            }
		            // With pd still null, an unsigned entry is defined in the default protection
		            // domain.
		            return defineClass(name, data, 0, data.length, pd);
	        	}
	        	// 询找磁盘目录
	        	else {
	        		// Only regular files inside the root directory are accepted; a read failure
	        		// ends the search with ClassNotFoundException instead of trying later roots.
	        		final File f = jfp.findFile(entryName);
	        		if (f != null) {// 类必需是个文件
	                    try {
							byte[] data = Files.readAllBytes(f.toPath());
							return defineClass (name, data, 0, data.length);
						} catch (IOException e) {
							 throw new ClassNotFoundException (name + describe(), e);
						}
	        		}
	        	}
	        }
    	}
        // The message names every root through describe.
        throw new ClassNotFoundException(name + describe());
    }

    @Override
    public final URL findResource(String name) {
    	// The parent is not consulted here, since the inherited getResource does that before
    	// calling findResource. Unlike class lookup, directory entries and directories on disk
    	// also match.
    	ensureInitialized ();
    	if (closed) {
    		return null;
    	}
        
        for (JarFilePath jfp : jarFilePaths) {
        	if (jfp.jarFile != null) {
	        	JarEntry jarEntry = jfp.findEntry (name);
	            if (jarEntry == null) {
	                continue;
	            }
	            return jfp.jarFile.getURL(jarEntry);
        	}
        	else {
        		File file = jfp.findExistingFile(name);
        		if (file != null) {
        			try {
						return file.toURI().toURL();
					} catch (MalformedURLException e) {
						// ignore this exception and try to find in other places
					}
        		}
        	}
        }
        
        return null;
    }

    @Override
    public final Enumeration<URL> findResources (String name) {
    	ensureInitialized ();
    	if (closed) {
    		return Collections.emptyEnumeration();
    	}
	    // Collects one URL from each root that has the name, in root order; a root whose URL
	    // cannot be formed is skipped.
	    Vector<URL> result = new Vector<>();
	 
	    for (JarFilePath jfp : jarFilePaths) {
	    	if (jfp.jarFile != null) {
		    	JarEntry jarEntry = jfp.findEntry (name);
		        if (jarEntry == null) {
		            continue;
		        }
		 
		        result.add(jfp.jarFile.getURL(jarEntry));
	    	}
	    	else {
	    		File f = jfp.findExistingFile(name);
	    		if (f != null) {
	    			try {
						result.add(f.toURI().toURL());
					} catch (MalformedURLException e) {
						// try to add other location for searching
					}
	    		}
	    	}
	    }
	 
	    return result.isEmpty()? Collections.emptyEnumeration() : result.elements();
    }

    @Override
    public final InputStream getResourceAsStream(String name) {
    	// Overrides the whole lookup: it asks the parent first, then the roots in order, skipping
    	// directories. An IOException while opening moves on to the next root.
    	ensureInitialized ();
    	if (closed) {
    		return null;
    	}
    	// 先询找父加载器
    	InputStream parentStream = getParent().getResourceAsStream(name);
    	if (parentStream != null) {
    		return parentStream;
    	}
        
        for (JarFilePath jfp : jarFilePaths) {
        	if (jfp.jarFile != null) {
	        	JarEntry jarEntry = jfp.findEntry (name);
	            if (jarEntry == null || jarEntry.isDirectory()) {
	                continue;
	            }
	            try {
					// Streams are registered so close can release them later.
					return track (jfp.jarFile.getInputStream(jarEntry));
				} catch (IOException e) {
					// ignore
				}
        	}
        	else {
        		// The file must lie inside the root directory, as findFile checks.
        		File file = jfp.findFile(name);
        		if (file != null) {
        			try {
						return track (new FileInputStream (file));
					} catch (IOException e) {
						// ignore
					}
        		}
        	}
        }
        
        return null;
    }

	/**
	 * Add and initialize call this to reject changes once the loader is initialized or closed.
	 */
	private void ensureMutable() {
		if (initialized) {
			throw new IllegalStateException ("Class loader is already initialized" + describe());
		}
		if (closed) {
			throw new IllegalStateException ("Class loader is closed" + describe());
		}
	}

	private void ensureInitialized() {
		if (!initialized) {
			throw new IllegalStateException ("Class loader is not yet initialized" + describe());
		}
	}
	
	/**
	 * ByteArrayInputStreams hold no resources, so they are not tracked; other streams are held
	 * weakly until close.
	 */
	private InputStream track (InputStream is) {
		if (!(is instanceof ByteArrayInputStream)) {
			// 非内存流需在类加载器关闭时一并关闭
			synchronized (closeables) {
				closeables.put (is, null);
			}
		}
		return is;
	}
	
	private String describe() {
		// The text is built once, from the roots, and cached for every later error message.
		if (loaderDescription == null) {
			StringBuilder sb = new StringBuilder (", in [");
			
			boolean middle = false;
			for (JarFilePath jfp : jarFilePaths) {
				if (middle) sb.append (", ");
				else middle = true;
				jfp.describe (sb);
			}
			sb.append (']');
			loaderDescription = sb.toString();
			if (closed) {
				sb.append (" - class loader CLOSED");
			}
			else if (!initialized) {
				sb.append (" - class loader NOT INITIALIZED");
			}
		}
		
		return loaderDescription;
	}
	
}
