/*
 * Callback returning plain bytes; name null for whole-stream decryption.
 */
package com.zendatec.common;

import java.io.IOException;

@FunctionalInterface
public interface MemoryJarFileDecrypter {
	byte[] decryptEntry(String name, byte[] data) throws IOException;
}
