/*
 * Gives a caller the IJarFile behind the implementing object.
 */
package com.zendatec.common;

public interface IJarURLStreamHandler {
	
	public IJarFile getJarFile();
	
}
