/*
 * Tests ClassFinder on the package of this test and its sub-package, which hold only
 * ClassFinderTest and Child. It checks searches with and without sub-packages, filtering by an
 * interface, and finding a class in a directory whose path contains a space.
 */
package org.brivobex.utils.clazz.finder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;

import org.brivobex.utils.clazz.ClassFinder;
import org.brivobex.utils.clazz.finder.sub.Child;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** This package, with its sub-package, is held by the test classes alone. */
class ClassFinderTest {

    @Test
    void findsThePackageClassesAndThoseOfItsSubPackages() {
        ClassFinder finder = new ClassFinder(ClassFinderTest.class);

        // false leaves out sub-packages, so only this class is found.
        assertArrayEquals(new Class[] { ClassFinderTest.class }, finder.find(false));
        // With no argument, sub-packages are searched as well, which adds Child.
        assertEquals(new HashSet<>(Arrays.asList(ClassFinderTest.class, Child.class)), new HashSet<>(Arrays.asList(finder.find())));
        // Child is the only Runnable here and lives in the sub-package, so the search that leaves
        // out sub-packages finds none.
        assertArrayEquals(new Class[] { Child.class }, finder.find(Runnable.class, true));
        assertArrayEquals(new Class[0], finder.find(Runnable.class, false));
    }

    @Test
    void findsThePackageClassesInADirectoryWhosePathHasASpace(@TempDir Path dir) throws Exception {
        Path classes = dir.resolve("with space");
        // The class file keeps its package path under the new root, so the finder can rebuild the
        // class name from the file path.
        Path file = classes.resolve("org/brivobex/utils/clazz/finder/sub/Child.class");
        Files.createDirectories(file.getParent());
        try (InputStream in = Child.class.getResourceAsStream("Child.class")) {
            Files.copy(in, file);
        }

        // A null parent makes this loader define Child from the directory with the space, and the
        // finder starts from that class.
        try (URLClassLoader l = new URLClassLoader(new URL[] { classes.toUri().toURL() }, null)) {
            assertArrayEquals(new Class[] { Child.class }, new ClassFinder(l.loadClass(Child.class.getName())).find());
        }
    }

}
