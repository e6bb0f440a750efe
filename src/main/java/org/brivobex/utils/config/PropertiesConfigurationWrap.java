/*
 * Reads one properties file once at construction and answers lookups from it, falling back to a
 * caller's default. An empty name, a missing file or any read error leaves properties null, so
 * every lookup then goes to the default. load is the package's factory, called by
 * AbstractPropertyWrap.
 */
package org.brivobex.utils.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Supplier;

import org.brivobex.utils.StringUtils;
import org.brivobex.utils.log.Logger;

public final class PropertiesConfigurationWrap {

    private final Properties properties;

    private final Logger logger;

    private PropertiesConfigurationWrap(String propertiesFileName, Logger logger){

        this.properties = resolveProperties(propertiesFileName);
        this.logger = logger;

    }

    /**
     * Any exception while reading, such as a malformed escape that Properties.load rejects, yields
     * null instead of failing construction. The stream is closed in finally whether or not loading
     * worked.
     */
    private Properties resolveProperties(String propertiesFileName){

        if (StringUtils.isNullOrEmpty(propertiesFileName)){

            return null;

        }

        InputStream s = null;

        try{

            File f = new File(propertiesFileName);

            if (!f.exists()){

                return null;

            }

            s = new FileInputStream(f);
            Properties p = new Properties();
            p.load(s);

            return p;

        }catch (Exception ignored){

            return null;

        }finally {

            if (Objects.nonNull(s)){
                try{
                    s.close();
                }catch (Exception ignored){}
            }

        }

    }

    public String getProperty(String propertyName){

        return getProperty(propertyName, () -> null);

    }

    public String getProperty(String propertyName, String defaultValue){

        return getProperty(propertyName, () -> defaultValue);

    }

    /**
     * An empty or null name returns null without calling the default. A key present with an empty
     * value, such as "key=", counts as missing and falls through to the default, which is only
     * computed when needed.
     */
    public String getProperty(
            String propertyName,
            Supplier<String> defaultValue
    ){

        if (StringUtils.isNullOrEmpty(propertyName)){

            return null;

        }

        if (Objects.nonNull(properties)){

            String v = properties.getProperty(propertyName);

            logger.info("[property.ext]    --> " + mask(v));

            if (StringUtils.isNotNullOrEmpty(v)){

                return v;

            }

        }

        String dv = ensureDefaultValue(defaultValue);

        logger.info("[property.def]    --> " + mask(dv));

        return dv;

    }

    /**
     * A null supplier gives a null default rather than throwing.
     */
    private String ensureDefaultValue(Supplier<String> defaultValue){

        if (Objects.nonNull(defaultValue)){

            return defaultValue.get();

        }

        return null;

    }

    /**
     * A setting may hold a password or key, so the log shows only whether a value was found.
     */
    static String mask(String value){

        // For example, null stays null, "" stays "", and "abc" becomes "******", so the log tells
        // absent from present without revealing length or content.
        return StringUtils.isNullOrEmpty(value) ? value : "******";

    }

    static PropertiesConfigurationWrap load(
            String propertiesFileName,
            Logger logger
    ){

        return new PropertiesConfigurationWrap(propertiesFileName, logger);

    }

}
