/*
 * Tests how AbstractPropertyWrap resolves a setting: the environment first, then the properties
 * file, then the caller's default. It also covers empty values, a missing file, required settings,
 * a null name, and logs that show a setting's name but never its value. Found values stay cached
 * across instances and so across tests, which is why each test uses property names of its own.
 */
package org.brivobex.utils.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.brivobex.utils.log.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AbstractPropertyWrapTest {

    /** A caller's settings class, as a user of the library writes it. */
    static final class Settings extends AbstractPropertyWrap {

        Settings(Path file){
            // The second argument is the path of the properties file to read.
            super(new Logger(){}, file.toString());
        }

        String get(String name, String defaultValue, boolean required){
            return resolveProperty(name, () -> defaultValue, required);
        }

    }

    private static Settings settings(Path file, String text) throws IOException {
        Files.write(file, text.getBytes("ISO-8859-1"));
        return new Settings(file);
    }

    @Test
    void readsTheEnvironmentThenTheFileThenTheDefault(@TempDir Path dir) throws IOException {
        Settings s = settings(dir.resolve("app.properties"), "job.file=from-file\nPATH=from-file\n");

        // job.file is only in the file, so the file value wins over the default.
        assertEquals("from-file", s.get("job.file", "default", true));
        // PATH is in both the environment and the file, and the environment value wins.
        assertEquals(System.getenv("PATH"), s.get("PATH", "default", false));
        // Required, with no value except the default; the default satisfies required.
        assertEquals("default", s.get("job.default", "default", true));
    }

    @Test
    void emptyValueOrMissingFileGiveTheDefault(@TempDir Path dir) throws IOException {
        Settings s = settings(dir.resolve("app.properties"), "empty.value=\n");

        // An empty value in the file counts as absent and falls through to the default.
        assertEquals("default", s.get("empty.value", "default", false));
        // A missing file is not an error, and the lookup goes on to the default.
        assertEquals("default", new Settings(dir.resolve("missing.properties")).get("missing.file", "default", false));
    }

    @Test
    void requiredWithoutValueAndNullNameAreRejected(@TempDir Path dir) throws IOException {
        Settings s = settings(dir.resolve("app.properties"), "");

        // Required, with no value anywhere and a null default, so it throws with the name in the
        // message.
        PropertyIsRequiredException e = assertThrows(PropertyIsRequiredException.class, () -> s.get("required.absent", null, true));
        assertTrue(e.getMessage().contains("required.absent"));
        // When the setting is not required, the same case returns null.
        assertNull(s.get("optional.absent", null, false));
        // A null name throws NullPointerException with exactly this message.
        assertEquals("property name is required .", assertThrows(NullPointerException.class, () -> s.get(null, "x", false)).getMessage());
    }

    @Test
    void foundValuesAreCachedForEveryInstanceAbsentOnesAreNot(@TempDir Path dir) throws IOException {
        // Both instances exist before any lookup, so only the shared cache can explain why second
        // sees first's value.
        Settings first = settings(dir.resolve("first.properties"), "cache.found=first\n");
        Settings second = settings(dir.resolve("second.properties"), "cache.found=second\ncache.late=late\n");

        assertEquals("first", first.get("cache.found", null, true));
        // second's file says "second", but it gets "first" from the cache that the call above
        // filled.
        assertEquals("first", second.get("cache.found", null, true));
        // An absent value is not cached, so second still reads cache.late from its own file after
        // first found nothing.
        assertNull(first.get("cache.late", null, false));
        assertEquals("late", second.get("cache.late", null, false));
    }

    @Test
    void resolvedValuesAreNotLogged(@TempDir Path dir) throws IOException {
        Path file = Files.write(dir.resolve("secret.properties"), "secret.file=s3cret-file\n".getBytes("ISO-8859-1"));
        StringBuilder log = new StringBuilder();
        // An anonymous subclass whose logger records info messages, so the log text can be
        // inspected.
        AbstractPropertyWrap s = new AbstractPropertyWrap(new Logger(){
            @Override
            public void info(String message) {
                log.append(message).append('\n');
            }
        }, file.toString()){};

        assertEquals("s3cret-file", s.resolveProperty("secret.file", () -> null, true));
        // The second call is answered from the cache, and its log output is checked too.
        assertEquals("s3cret-file", s.resolveProperty("secret.file", () -> null, true));
        assertEquals("s3cret-default", s.resolveProperty("secret.default", () -> "s3cret-default", true));
        assertEquals(System.getenv("PATH"), s.resolveProperty("PATH", () -> null, true));
        // No value from the file, the default or the environment appears in the log.
        assertFalse(log.toString().contains("s3cret") || log.toString().contains(System.getenv("PATH")), log.toString());
        // The name is logged with its value masked as six asterisks.
        assertTrue(log.toString().contains("secret.file=******"), log.toString());
    }

}
