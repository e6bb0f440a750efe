/*
 * Defines a logging interface whose default methods discard every message, plus a singleton
 * console implementation that prints each level with a tag to standard output.
 */
package org.brivobex.utils.log;

public interface Logger {

    default void info(String message) {
    }

    default void warn(String message) {
    }

    default void debug(String message) {
    }

    default void error(String message) {
    }

    default void error(Throwable cause) {
    }

    final class ConsoleLogger implements Logger {
        /**
         * Shared instance; the private constructor stops any other from being created.
         */
        public static final ConsoleLogger logger = new ConsoleLogger();
        private ConsoleLogger(){}

        @Override
        public void info(String message) {
            System.out.println("[info]   --> " + message);
        }

        @Override
        public void warn(String message) {
            System.out.println("[warn]   --> " + message);
        }

        @Override
        public void debug(String message) {
            System.out.println("[debug]   --> " + message);
        }

        @Override
        public void error(String message) {
            System.out.println("[error]   --> " + message);
        }

        @Override
        public void error(Throwable cause) {
            // A null message is printed as "[error]   --> null"; the stack trace then goes to
            // standard error, unlike the tagged lines.
            this.error(cause.getMessage());
            cause.printStackTrace();
        }
    }

}
