/*
 * Names one search root for JarClassLoader: either a directory inside an IJarFile, given as
 * dirPath (null for the jar root), or a directory on disk, given as rootDir. Each constructor
 * fills one form and leaves the other fields null, and the loader checks jarFile for null to
 * choose which lookup methods to use. The jar constructor normalizes and checks dirPath; the file
 * constructor canonicalizes the directory and checks that it exists.
 */
package com.zendatec.common;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.jar.JarEntry;

public final class JarFilePath {

	/**
	 * 该类绑定的Jar包
	 */
	final IJarFile jarFile;

	/**
	 * 从该Jar包中提取的目录路径, 需要以尾斜杠结尾
	 */
	final String dirPath;
	
	/**
	 * 磁盘根目录, 资源根目录
	 */
	final File rootDir;
	/**
	 * The canonical path of rootDir, used as the prefix that accepted files must start with.
	 */
	final private String rootPath;	// 供加速用
	
	/** 
	 * 判等优化字段
	 */
	private int hashCodeCache;
	
	/**
	 * 
	 * @param jarFile 该类绑定的Jar包
	 * @param path 从该Jar包中提取的目录路径, 需要以尾斜杠结尾
	 */
	public JarFilePath (IJarFile jarFile, String path) {
		// Empty and "/" both mean the jar root (null); otherwise a trailing slash is added and a
		// leading one is removed, so "/libs" becomes "libs/".
		if (path != null) {
			if (path.isEmpty () || path.equals ("/")) {
				path = null;
			}
			else {
				if (!path.endsWith ("/")) {
					path += '/';
				}
				if (path.charAt(0) == '/') {
					path = path.substring (1);// 规范化.jar内的目录, 除非是基于.jar包的根目录
				}
			}
		}
		
		if (path != null) {// 如果是非jar内的根目录, 应该要校验其是否存在(该目录存在, 即:具有Directory类型的节点)
			// The jar must have a directory entry at exactly this path, or
			// IllegalArgumentException is thrown.
			JarEntry entry = jarFile.getJarEntry (path);
			if (entry == null || !entry.isDirectory()) {
				throw new IllegalArgumentException ("Directory entry '" + path + "' not found in Jar file " + jarFile.getName());
			}
		}
		
		this.jarFile = jarFile;
		this.dirPath = path;
		this.rootDir = null;
		this.rootPath = null;
	}
	
	public JarFilePath (File path) throws IOException {
		path = JarClassLoader.canonicalOrAbsolute (path);
		if (!path.exists()) {
			throw new FileNotFoundException ("Directory '" + path.getPath() + "' does not exist");
		}
		if (!path.isDirectory()) {
			throw new FileNotFoundException ("Directory '" + path.getPath() + "' is not a directory but probably a file");
		}
		this.rootDir = path;
		this.rootPath = path.getPath();
		this.jarFile = null;
		this.dirPath = null;
	}
	
	/**
	 * Prefixes the name with dirPath when there is one; used only for jar roots.
	 */
	String resolve (String entryName) {
		return dirPath != null? dirPath + entryName : entryName;
	}

	JarEntry findEntry (String entryName) {
		return jarFile.getJarEntry (resolve (entryName));
	}
	
	File findFile (String entryName) {
		// Canonicalizes the file and returns only regular files whose path starts with rootPath,
		// so a name like "../x" that resolves above the root yields null.
		File file = JarClassLoader.canonicalOrAbsolute (new File (rootDir, entryName));
		return file.isFile() && file.getPath().startsWith(rootPath)? file : null;
	}
	
	File findExistingFile (String entryName) {
		File file = JarClassLoader.canonicalOrAbsolute (new File (rootDir, entryName));
		return file.exists() && file.getPath().startsWith (rootPath)? file : null;
	}
	
	void describe (StringBuilder sb) {
		if (rootDir != null) {
			sb.append (rootDir.getPath());
		}
		else {
			sb.append (jarFile.getName())
			  .append (' ');
			  
			if (dirPath != null) {
				sb.append (dirPath);
			}
			else {
				sb.append ("<root>");
			}
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		
		if (obj instanceof JarFilePath) {
			JarFilePath that = (JarFilePath) obj;
			
			// Jars are compared by identity, so two IJarFile objects for the same file give
			// unequal paths.
			if (this.jarFile != that.jarFile) {
				return false;
			}

			if (this.rootDir != null) return this.rootDir.equals (that.rootDir);
			return this.dirPath != null? this.dirPath.equals(that.dirPath) : that.dirPath == null;
		}
		return false;
	}

	@Override
	public int hashCode() {
		int hashCode = hashCodeCache;
		// Zero marks that no hash is cached yet, so a hash that really is zero is recomputed on
		// each call.
		if (hashCode == 0) {
			if (rootPath != null) {
				hashCode = rootPath.hashCode();
			}
			else {
				hashCode = jarFile.hashCode();
				
				if (dirPath != null) {
					hashCode ^= dirPath.hashCode() * 7;
				}
			}
			hashCodeCache = hashCode;
		}
		
		return hashCode;
	}
	
}
