package org.brivobex.utils.clazz.finder.sub;

/** A class of a sub-package, found by ClassFinder only when it searches children. */
public class Child implements Runnable {

    @Override
    public void run() {
    }

}
