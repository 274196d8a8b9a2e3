/*
 * Accepts a ROM only when it has one exact byte length and one exact SHA-256 digest. verify checks
 * a file already on disk by hashing it through hash. save hashes an incoming stream while copying
 * it into a temporary file in the destination's folder. It moves that file over the destination
 * only after both checks pass, so a rejected or interrupted import leaves any earlier file
 * untouched.
 */
package org.dorvetra.companion;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class RomImport {
    /**
     * Expected digest as lowercase hex; it is compared with String.equals against hex output, so
     * letter case must match.
     */
    static final String SHA256 = "7da4a3cfa5de4bb4722a6e2a42c26aae322b5e668f1645d8c870fb99e6080600";
    /**
     * Required length in bytes (0x180000 = 1,572,864); a stream or file of any other length is
     * rejected.
     */
    private static final int SIZE = 0x180000;

    private RomImport() {}

    /**
     * SHA-256 is an algorithm every Java platform must provide, so the checked exception is
     * wrapped in an AssertionError instead of being declared.
     */
    static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new AssertionError(error);
        }
    }

    /**
     * Emits two lowercase characters per byte, high nibble first. For example, byte 0xA7 gives
     * value 167, 167 >>> 4 = 10 gives 'a', and 167 & 15 = 7 gives '7'. An empty array yields "".
     */
    static String hex(byte[] bytes) {
        char[] characters = new char[bytes.length * 2];
        for (int index = 0; index < bytes.length; ++index) {
            // The mask stops sign extension; without it a negative byte would shift to a negative,
            // out-of-range index.
            int value = bytes[index] & 0xff;
            characters[index * 2] = "0123456789abcdef".charAt(value >>> 4);
            characters[index * 2 + 1] = "0123456789abcdef".charAt(value & 15);
        }
        return new String(characters);
    }

    static String hash(Path rom) throws IOException {
        MessageDigest digest = newDigest();
        try (InputStream input = Files.newInputStream(rom)) {
            byte[] buffer = new byte[32 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        return hex(digest.digest());
    }

    static void verify(Path rom) throws IOException {
        if (!Files.isRegularFile(rom)) throw new IOException("Choose a ROM first.");
        // The size test runs first and || short-circuits, so a wrong-sized file is rejected
        // without reading its contents.
        if (Files.size(rom) != SIZE || !SHA256.equals(hash(rom)))
            throw new IOException("Choose the clean, unheadered USA ROM.");
    }

    static void save(InputStream input, Path destination) throws IOException {
        MessageDigest digest = newDigest();
        Path temporary = Files.createTempFile(destination.getParent(), "rom-import-", ".tmp");
        try {
            int copied = 0;
            try (OutputStream output = Files.newOutputStream(temporary)) {
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Fails as soon as this chunk would pass SIZE, so an oversized stream never
                    // writes more than SIZE bytes to disk.
                    if (read > SIZE - copied) throw new IOException("Choose the clean, unheadered USA ROM.");
                    copied += read;
                    digest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                }
            }
            // Catches streams that end short, as well as right-sized data with the wrong digest.
            if (copied != SIZE || !SHA256.equals(hex(digest.digest())))
                throw new IOException("Choose the clean, unheadered USA ROM.");
            // The temporary file sits in the same folder as the destination, and REPLACE_EXISTING
            // lets a new import overwrite an earlier one.
            Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary path no longer exists and this does nothing;
            // on any failure it removes the partial copy.
            Files.deleteIfExists(temporary);
        }
    }
}
