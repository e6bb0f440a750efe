/*
 * Static checks that treat null and the empty string alike; whitespace alone counts as not empty.
 */
package org.brivobex.utils;

public final class StringUtils {

    private StringUtils(){}

    public static boolean isNullOrEmpty(String s){

        return ObjectUtils.isNull(s) || s.isEmpty();

    }

    public static boolean isNotNullOrEmpty(String s){

        return !isNullOrEmpty(s);

    }

}
