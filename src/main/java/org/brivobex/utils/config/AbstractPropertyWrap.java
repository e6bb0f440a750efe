/*
 * Serves as a base for settings readers, whose subclasses call resolveProperty. A name is looked
 * up, in this order, in a cache shared by all instances, then in the process environment, then in
 * a properties file, and finally in the caller's default. The file is fixed at construction: the
 * explicit name, else the propertiesFileName environment variable, else a default path. Values
 * found are cached for the life of the JVM and logged only in masked form.
 */
package org.brivobex.utils.config;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.brivobex.utils.StringUtils;
import org.brivobex.utils.log.Logger;

public abstract class AbstractPropertyWrap {

    private static final String defaultPropertiesFileName = "/usr/local/config/application.properties";
    private static final String propertiesFileEnvName = "propertiesFileName";

    /**
     * Static, so it is shared by every subclass and instance. The first value found for a name
     * wins, even if another instance reads a different file.
     */
    private static final PropertyCache propertyCache = new PropertyCache();

    private final Logger logger;

    private final PropertiesConfigurationWrap extProperties;

    /**
     * The properties file is read once here; an unnamed, missing or unreadable file leaves every
     * lookup to the environment or the default.
     */
    public AbstractPropertyWrap(Logger logger, String propertiesFileName){

        this.logger = logger;
        this.extProperties = PropertiesConfigurationWrap.load(
                resolvePropertiesFileName(propertiesFileName),
                logger
        );

    }

    public AbstractPropertyWrap(Logger logger){

        this(logger, null);

    }

    public AbstractPropertyWrap(){

        this(Logger.ConsoleLogger.logger);

    }

    private String resolvePropertiesFileName(String propertiesFileName){

        if (StringUtils.isNotNullOrEmpty(propertiesFileName)){

            return propertiesFileName;

        }

        String env = resolveEnvProperty(propertiesFileEnvName);

        if (StringUtils.isNotNullOrEmpty(env)){

            return env;

        }

        return defaultPropertiesFileName;

    }

    /**
     * A SecurityException or any other failure reading the environment is treated as the variable
     * being unset.
     */
    private String resolveEnvProperty(String propertyName) {

        try{

            return System.getenv(propertyName);

        }catch (Exception ignored){

            return null;

        }

    }

    protected final String resolveProperty(
            String propertyName,
            Supplier<String> defaultValue,
            boolean isRequired
    ) {

       Objects.requireNonNull(propertyName, "property name is required .");

       return resolveValue(propertyName, defaultValue, isRequired);

    }

    /**
     * An empty environment value counts as found and stops the search. A default returned by the
     * file wrapper is cached too, so later callers get it even if they pass a different default.
     */
    private String resolveValue(
            String propertyName,
            Supplier<String> defaultValue,
            boolean isRequired
    ) {

        String v = propertyCache.get(propertyName);

        logger.info("[property.cache]    --> " + PropertiesConfigurationWrap.mask(v));

        if (Objects.nonNull(v)){

            return v;

        }

        v = resolveEnvProperty(propertyName);

        logger.info("[property.env]    --> " + PropertiesConfigurationWrap.mask(v));

        if (Objects.isNull(v)){

            v = extProperties.getProperty(propertyName, defaultValue);

        }

        logger.info("[property]    --> " + propertyName + "=" + PropertiesConfigurationWrap.mask(v));

        // Only null fails a required property: with a null default, both a missing file value and
        // an empty one end up here.
        if (isRequired && Objects.isNull(v)){

            throw new PropertyIsRequiredException(propertyName);

        }

        // ConcurrentHashMap does not accept null values
        if (Objects.nonNull(v)){

            propertyCache.put(propertyName, v);

        }

        return v;

    }

    private static final class PropertyCache{

        private final Map<String, String> values;

        PropertyCache(){

            values = new ConcurrentHashMap<>();

        }

        void put(
                String propertyName,
                String propertyValue
        ){

            values.put(propertyName, propertyValue);

        }

        String get(String propertyName){

            return values.get(propertyName);

        }

    }

}
