/*
 * Checks RomImport's two entry points on files in a temporary folder: save writes a stream to a
 * destination only when it passes the checks, and verify rechecks a stored file.
 */
package org.dorvetra.companion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RomImportTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void saveRefusesWrongLengthOrDigestAndKeepsTheEarlierFile() throws IOException {
        Path destination = folder.getRoot().toPath().resolve("game.sfc");
        byte[] earlier = {1, 2, 3};
        Files.write(destination, earlier);
        // The lengths bracket 0x180000 (1,572,864 bytes) by one on each side; all three, including
        // the exact length with zero-filled content, get the same refusal.
        for (int length : new int[]{0x180000 - 1, 0x180000, 0x180000 + 1}) {
            IOException error = assertThrows(IOException.class, () -> RomImport.save(
                new ByteArrayInputStream(new byte[length]), destination));
            assertEquals("Choose the clean, unheadered USA ROM.", error.getMessage());
        }
        // The earlier file keeps its bytes and no other file is left in the folder, so a refused
        // save writes nothing over or beside the destination.
        assertArrayEquals(earlier, Files.readAllBytes(destination));
        try (var files = Files.list(folder.getRoot().toPath())) {
            assertEquals(1, files.count());
        }
    }

    @Test
    public void verifyAsksForAMissingRomAndRefusesAWrongOne() throws IOException {
        Path rom = folder.getRoot().toPath().resolve("game.sfc");
        // A missing file and a wrong one give different messages.
        assertEquals("Choose a ROM first.",
            assertThrows(IOException.class, () -> RomImport.verify(rom)).getMessage());
        Files.write(rom, new byte[0x180000]);
        assertEquals("Choose the clean, unheadered USA ROM.",
            assertThrows(IOException.class, () -> RomImport.verify(rom)).getMessage());
    }
}
