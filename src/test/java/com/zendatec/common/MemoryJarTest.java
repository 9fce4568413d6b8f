package com.zendatec.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Test;

/**
 * The jar library on its own: a class and a resource loaded from a jar held in memory, through
 * the memjar URL handler; the entries pass the caller's decrypter.
 */
public class MemoryJarTest {
    public static class Greeter implements Supplier<String> {
        @Override
        public String get() {
            return "hello from memory";
        }
    }

    @Test
    public void loadsClassAndResourceFromJarInMemory() throws Exception {
        String classFile = Greeter.class.getName().replace('.', '/') + ".class";
        byte[] classBytes;
        try (InputStream in = Greeter.class.getClassLoader().getResourceAsStream(classFile)) {
            classBytes = in.readAllBytes();
        }
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(jar)) {
            out.putNextEntry(new JarEntry(classFile));
            out.write(classBytes);
            out.putNextEntry(new JarEntry("text/greeting.txt"));
            // Stored "encrypted": each byte plus one, which the decrypter undoes
            for (byte b : "hi there".getBytes(StandardCharsets.UTF_8)) {
                out.write(b + 1);
            }
        }
        MemoryJarFileDecrypter decrypter = (name, data) -> {
            if (name.endsWith(".txt")) {
                for (int i = 0; i < data.length; i++) {
                    data[i]--;
                }
            }
            return data;
        };
        MemoryJarFile jarFile = MemoryJarFile.createJarFile(new ByteArrayInputStream(jar.toByteArray()), false, false,
                null, decrypter, 0);
        JarClassLoader loader = new JarClassLoader(jarFile, ClassLoader.getPlatformClassLoader());
        loader.initialize();

        Class<?> c = loader.loadClass(Greeter.class.getName());
        assertSame(loader, c.getClassLoader());
        assertEquals("hello from memory", ((Supplier<?>) c.getDeclaredConstructor().newInstance()).get());

        URL url = loader.getResource("text/greeting.txt");
        assertEquals("memjar", url.getProtocol());
        try (InputStream in = url.openStream()) {
            assertEquals("hi there", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
