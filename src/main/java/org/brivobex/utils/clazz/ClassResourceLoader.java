package org.brivobex.utils.clazz;

import org.brivobex.utils.ObjectUtils;

/**
 * Loads a class found as a resource through the thread's context class loader.
 */
public final class ClassResourceLoader {

    private ClassResourceLoader(){}

    /**
     * The class is not initialised. Null when it cannot be loaded.
     */
    public static Class getClass(String className, String resource){

        ClassDefinition d = ClassDefinition.newInstance(
                className,
                Thread.currentThread().getContextClassLoader()
        );

        return ObjectUtils.isNull(d) ? null : d.getClazz();

    }

}
