/*
 * JUnit tests that build a Config through SteamExplorerConfigFactory on files in a per-test
 * temporary directory, call read with a chosen decrypt flag, and check the resulting property set
 * and values. They cover parsing of plain text, lookup and editing, and saving, which writes
 * encrypted output that reads back with decryption on. They also cover edge cases: empty or plain
 * files read with decryption, saves with no properties left, and a missing file.
 */
package csci320;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SteamExplorerConfigFactoryTest {

    /**
     * JUnit injects a fresh directory for each test, so files never leak between tests.
     */
    @TempDir
    Path dir;

    /**
     * Every call writes the same test.cfg, so a second call replaces the content of the first.
     */
    private Path write(String text) throws Exception {
        return Files.writeString(dir.resolve("test.cfg"), text);
    }

    private Config read(Path file, boolean decrypt) throws Exception {
        Config config = new SteamExplorerConfigFactory(file.toString(), decrypt).getConfig();
        config.read();
        return config;
    }

    @Test
    public void readsEncryptedFile() throws Exception {
        Path file = dir.resolve("encrypted.cfg");
        // encrypted.cfg is loaded from the classpath next to this class and copied out, because
        // read works on a file path.
        try (InputStream in = getClass().getResourceAsStream("encrypted.cfg")) {
            Files.copy(in, file);
        }
        Config config = read(file, true);
        assertEquals(Set.of("host", "port"), config.getPropertySet());
        assertEquals("8080", config.getPropertyVal("port"));
    }

    @Test
    public void readsPlainFileDroppingWhiteSpaceAndSkippingLinesWithoutOneEquals() throws Exception {
        // Traced: " a = 1 \r" gives a=1 with all white space removed, "b=2=3" and "noequals" lack
        // exactly one '=' and are skipped, "c=" is absent from the expected set, and "\td =x y"
        // gives d=xy.
        Config config = read(write(" a = 1 \r\nb=2=3\nnoequals\nc=\n\td =x y\n"), false);
        assertEquals(Set.of("a", "d"), config.getPropertySet());
        assertEquals("1", config.getPropertyVal("a"));
        assertEquals("xy", config.getPropertyVal("d"));
    }

    @Test
    public void listsAndLooksUpProperties() throws Exception {
        Config config = read(write("host=localhost\nport=8080\n"), false);
        assertEquals(Set.of("host", "port"), config.getPropertySet());
        assertEquals("localhost", config.getPropertyVal("host"));
        // An unknown key yields null rather than an exception, which is the check ConfigExample
        // uses to choose between create and set.
        assertNull(config.getPropertyVal("user"));
    }

    @Test
    public void createsSetsAndRemovesProperties() throws Exception {
        Config config = read(write("host=localhost\nport=80\n"), false);
        config.createProperty("user", "admin");
        config.setPropertyVal("port", "8080");
        config.removeProperty("host");
        assertEquals(Set.of("port", "user"), config.getPropertySet());
        assertEquals("8080", config.getPropertyVal("port"));
        assertEquals("admin", config.getPropertyVal("user"));
    }

    @Test
    public void savesEncryptedAndReadsBack() throws Exception {
        Path file = write("host=localhost\n");
        Config config = read(file, false);
        config.createProperty("port", "8080");
        config.save();
        // ISO_8859_1 decodes any byte, so this proves the saved bytes no longer hold the key as
        // plain text.
        assertFalse(Files.readString(file, StandardCharsets.ISO_8859_1).contains("host"));
        Config again = read(file, true);
        assertEquals(Set.of("host", "port"), again.getPropertySet());
        assertEquals("8080", again.getPropertyVal("port"));
        // A Config that was never read can still take new properties and save, creating the file.
        Config fresh = new SteamExplorerConfigFactory(dir.resolve("new.cfg").toString()).getConfig();
        fresh.createProperty("user", "admin");
        fresh.save();
        assertEquals("admin", read(dir.resolve("new.cfg"), true).getPropertyVal("user"));
    }

    @Test
    public void emptyOrUndecryptableFileReadsAsNoProperties() throws Exception {
        assertTrue(read(write(""), true).getPropertySet().isEmpty());
        // Plain text read with decryption on gives an empty set instead of an exception.
        assertTrue(read(write("host=localhost\n"), true).getPropertySet().isEmpty());
    }

    @Test
    public void saveWithNoPropertiesWritesNothing() throws Exception {
        Path file = write("host=localhost\n");
        Config config = read(file, false);
        config.removeProperty("host");
        config.save();
        // Saving with every property removed leaves the existing file byte for byte unchanged.
        assertArrayEquals("host=localhost\n".getBytes(), Files.readAllBytes(file));
    }

    @Test
    public void missingFileThrowsFileNotFoundException() {
        Config config = new SteamExplorerConfigFactory(dir.resolve("missing.cfg").toString()).getConfig();
        // read on an absent path throws FileNotFoundException, the case ConfigExample catches and
        // exits on.
        assertThrows(FileNotFoundException.class, config::read);
    }
}
