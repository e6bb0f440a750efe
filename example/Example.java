/*
 * Logs one setting read through a settings wrapper, then every class under Logger's package and
 * its sub-packages, then the class paths of the jar whose location is args[0].
 */
import org.brivobex.utils.clazz.ClassFinder;
import org.brivobex.utils.clazz.JarClassLoader;
import org.brivobex.utils.config.AbstractPropertyWrap;
import org.brivobex.utils.log.Logger;

/**
 * The README's example: prints one setting, the classes of a package and those of the jar in
 * args[0].
 */
public class Example {

    static final class Settings extends AbstractPropertyWrap {

        Settings(){

            // A logger with no overrides, so any messages the wrapper logs are dropped.
            super(new Logger(){});

        }

        String greeting(){

            // Not required, so "hello" comes back when no other source has a value.
            return resolveProperty("greeting", () -> "hello", false);

        }

    }

    public static void main(String[] args) throws Exception {

        Logger logger = Logger.ConsoleLogger.logger;

        logger.info("greeting = " + new Settings().greeting());

        for (Class c : new ClassFinder(Logger.class).find()){
            logger.info("package class " + c.getName());
        }

        for (String p : JarClassLoader.getLoader(args[0]).getClassPath()){
            logger.info("jar class " + p);
        }

    }

}
