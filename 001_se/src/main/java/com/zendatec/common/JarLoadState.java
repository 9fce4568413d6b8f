/*
 * Per-file load bookkeeping for NpJarFile.getJarFile: in-progress flag, failure, weakly held jar.
 */
package com.zendatec.common;

import java.lang.ref.WeakReference;

class JarLoadState {
	Throwable loadError;
	boolean loading;
	WeakReference<NpJarFile> loadedJar;
}
