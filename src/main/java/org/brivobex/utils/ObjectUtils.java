/*
 * Static null checks that delegate to java.util.Objects; the class cannot be instantiated.
 */
package org.brivobex.utils;

import java.util.Objects;

public final class ObjectUtils {

    private ObjectUtils(){}

    public static boolean isNull(Object o){

        return Objects.isNull(o);

    }

    public static boolean isNotNull(Object o){

        return Objects.nonNull(o);

    }

}
