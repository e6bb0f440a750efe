package org.brivobex.utils.config;

/**
 * Thrown when a required setting has no value from the cache, the environment, the file or the
 * default.
 */
public class PropertyIsRequiredException extends RuntimeException {

    public PropertyIsRequiredException(String propertyName){

        super("property is required : " + propertyName);

    }

}
