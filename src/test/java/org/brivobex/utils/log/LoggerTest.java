/*
 * Checks that a Logger with no overrides writes nothing, and that ConsoleLogger prints each level
 * to standard output as "[level]   --> message". For a Throwable it prints the exception's message
 * there and its stack trace to standard error.
 */
package org.brivobex.utils.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class LoggerTest {

    @Test
    void consoleLoggerWritesEveryLevelAndABareLoggerDropsThem() {
        // The real streams are saved and put back in finally, so a failure here cannot leave later
        // tests writing into these buffers.
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ByteArrayOutputStream e = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(o, true));
            System.setErr(new PrintStream(e, true));
            // All five calls on the bare logger must print nothing, or the exact comparison and
            // the startsWith check below would fail.
            Logger bare = new Logger(){};
            bare.info("dropped");
            bare.warn("dropped");
            bare.debug("dropped");
            bare.error("dropped");
            bare.error(new IllegalStateException("dropped"));

            Logger l = Logger.ConsoleLogger.logger;
            l.info("a");
            l.warn("b");
            l.debug("c");
            l.error("d");
            l.error(new IllegalStateException("boom"));
        } finally {
            System.setOut(out);
            System.setErr(err);
        }

        // Each console line ends with the platform line separator.
        String n = System.lineSeparator();
        assertEquals("[info]   --> a" + n + "[warn]   --> b" + n + "[debug]   --> c" + n
                + "[error]   --> d" + n + "[error]   --> boom" + n, o.toString());
        assertTrue(e.toString().startsWith("java.lang.IllegalStateException: boom"), e.toString());
    }

}
