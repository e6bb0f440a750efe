package org.brivobex.utils.clazz.finder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.brivobex.utils.clazz.ClassFinder;
import org.brivobex.utils.clazz.finder.sub.Child;
import org.junit.jupiter.api.Test;

/** This package, with its sub-package, is held by the test classes alone. */
class ClassFinderTest {

    @Test
    void findsThePackageClassesAndThoseOfItsSubPackages() {
        ClassFinder finder = new ClassFinder(ClassFinderTest.class);

        assertArrayEquals(new Class[] { ClassFinderTest.class }, finder.find(false));
        assertEquals(new HashSet<>(Arrays.asList(ClassFinderTest.class, Child.class)), new HashSet<>(Arrays.asList(finder.find())));
        assertArrayEquals(new Class[] { Child.class }, finder.find(Runnable.class, true));
        assertArrayEquals(new Class[0], finder.find(Runnable.class, false));
    }

}
