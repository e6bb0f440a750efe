/*
 * Tests JarClassLoader against jars built at run time from the class files of Logger and its
 * ConsoleLogger, plus a text entry and a module-info whose bytes cannot load. It checks listing,
 * lookup by name and by super type, finding the jar that a loaded class came from, and reading a
 * jar nested in another jar, which the loader copies out under tmp/nested-inner in the working
 * directory.
 */
package org.brivobex.utils.clazz;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.brivobex.utils.log.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JarClassLoaderTest {

    /**
     * The classes copied into each built jar; the assertions compare what the loader finds against
     * this array.
     */
    private static final Class[] jarClasses = { Logger.class, Logger.ConsoleLogger.class };

    /** Writes the class files of jarClasses, a text entry and a module-info that can't load. */
    private static byte[] jar() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (JarOutputStream j = new JarOutputStream(b)) {
            for (Class c : jarClasses) {
                // Gives entry names such as org/brivobex/utils/log/Logger$ConsoleLogger.class,
                // where the nested class keeps its $ name.
                String entry = ClassDefinition.resolveClassPath(c.getName()) + ".class";
                j.putNextEntry(new ZipEntry(entry));
                // The leading slash resolves the path from the class path root rather than from
                // c's package.
                try (InputStream in = c.getResourceAsStream("/" + entry)) {
                    byte[] buf = new byte[4096];
                    // Copies in 4096-byte chunks until read returns -1 at end of stream.
                    for (int n; (n = in.read(buf)) > 0; ) j.write(buf, 0, n);
                }
            }
            // Neither this entry nor the three-byte module-info may appear in any listing: the
            // first lacks the .class suffix and the second fails to load.
            j.putNextEntry(new ZipEntry("META-INF/notes.txt"));
            j.write("no class".getBytes("UTF-8"));
            j.putNextEntry(new ZipEntry("module-info.class"));
            j.write(new byte[] { 1, 2, 3 });
        }
        // Read after the try block, so the JarOutputStream has closed and finished the archive.
        return b.toByteArray();
    }

    @SafeVarargs
    private static <T> Set<T> set(T... items) {
        return new HashSet<>(Arrays.asList(items));
    }

    @Test
    void listsAndLoadsTheClassesOfAJarAndRejectsOtherNames(@TempDir Path dir) throws Exception {
        Path jar = Files.write(dir.resolve("plain.jar"), jar());
        JarClassLoader loader = JarClassLoader.getLoader(jar.toString());

        // Compared as sets, so the order of the listing is not asserted.
        assertEquals(set(jarClasses), set(loader.findClasses()));
        assertEquals(set("org/brivobex/utils/log/Logger", "org/brivobex/utils/log/Logger$ConsoleLogger"), set(loader.getClassPath()));
        assertEquals(set(Logger.class.getName(), Logger.ConsoleLogger.class.getName()), loader.getDefinitions().keySet());
        assertEquals(Logger.ConsoleLogger.class, loader.findClass("org.brivobex.utils.log.Logger$ConsoleLogger"));
        // Filtering by ConsoleLogger keeps only that class, while filtering by Logger keeps both,
        // because ConsoleLogger is assignable to Logger.
        assertArrayEquals(new Class[] { Logger.ConsoleLogger.class }, loader.findClasses(Logger.ConsoleLogger.class));
        assertEquals(set(jarClasses), set(loader.findClasses(Logger.class)));
        // An empty name and an unknown name both fail with ClassNotFoundException instead of
        // returning null.
        assertThrows(ClassNotFoundException.class, () -> loader.findClass(""));
        assertThrows(ClassNotFoundException.class, () -> loader.findClass("org.brivobex.utils.log.Missing"));
    }

    @Test
    void listsTheJarAClassWasLoadedFrom(@TempDir Path dir) throws Exception {
        // A loader built from a class on the test class path can find that class again by name.
        assertEquals(Test.class, JarClassLoader.getLoader(Test.class).findClass(Test.class.getName()));

        // The space in the directory name checks that the class's location, which the file URI
        // encodes as %20, turns back into a usable file path.
        Path jar = Files.write(Files.createDirectories(dir.resolve("with space")).resolve("plain.jar"), jar());
        // A null parent makes this loader define Logger from the built jar rather than from the
        // test class path.
        try (URLClassLoader l = new URLClassLoader(new URL[] { jar.toUri().toURL() }, null)) {
            assertEquals(set(jarClasses), set(JarClassLoader.getLoader(l.loadClass(Logger.class.getName())).findClasses()));
        }
    }

    @Test
    void copiesOutAndListsAJarInsideAJar(@TempDir Path dir) throws Exception {
        File outer = dir.resolve("outer.jar").toFile();
        try (JarOutputStream o = new JarOutputStream(Files.newOutputStream(outer.toPath()))) {
            // The inner jar is stored as an entry under lib/ in the outer jar.
            o.putNextEntry(new ZipEntry("lib/nested-inner.jar"));
            o.write(jar());
        }
        // Copies are written to a directory named after the inner jar, relative to the working
        // directory.
        File copies = new File("tmp/nested-inner");
        // The directory may be absent or may already hold copies from earlier runs, so only the
        // growth is checked.
        int before = copies.exists() ? copies.list().length : 0;

        // The location is the outer jar's path, then ! and the inner jar's entry name, closed by a
        // final !.
        JarClassLoader loader = JarClassLoader.getLoader("file:" + outer.getAbsolutePath() + "!/lib/nested-inner.jar!");

        assertEquals(set(jarClasses), set(loader.findClasses()));
        // Exactly one new copy is written by this getLoader call.
        assertEquals(before + 1, copies.list().length);
    }

}
