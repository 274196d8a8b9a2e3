/*
 * Guards the single installed module under native-game. install writes the module next to a
 * four-line module.ready marker holding a format tag, RomImport.SHA256, the module's own hash and
 * the capsule digest. verify accepts the pair only when the module is read-only, every marker line
 * matches this build, the ELF header is an ARM64 shared object and the module's hash equals the
 * recorded one. Any mismatch throws, and DeviceSetup treats that as "setup still needed".
 */
package org.dorvetra.companion;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;

final class LocalGameModule {
    static final String FORMAT = "sots-android-arm64-native-module-v1";
    private static final String PHONE_FORMAT =
        "sots-android-first-run-v1";
    /**
     * Largest accepted module, 256 MiB.
     */
    private static final long MAX_BYTES = 256L * 1024L * 1024L;

    private LocalGameModule() {}

    static Path verify(Path privateRoot) throws IOException {
        Path directory = privateRoot.resolve("native-game");
        Path marker = directory.resolve("module.ready");
        Path module = directory.resolve("libmain.so");
        if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)
            || !Files.isRegularFile(marker, LinkOption.NOFOLLOW_LINKS)
            || !Files.isRegularFile(module, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("The native game is waiting for first-time setup.");
        }
        // A marker over 256 bytes is rejected before it is read, and a module this process can
        // still write to is rejected.
        if (Files.size(marker) > 256
            || Files.isWritable(module)) {
            throw new IOException("The private native module is incomplete or writable.");
        }
        List<String> lines = Files.readAllLines(marker);
        // The marker must have exactly four lines, and the third must be 64 lowercase hex digits.
        if (lines.size() != 4
            || !PHONE_FORMAT.equals(lines.get(0))
            || !RomImport.SHA256.equals(lines.get(1))
            || !lines.get(2).matches("[0-9a-f]{64}")
            || !BuildConfig.SETUP_CAPSULE_SHA256.equals(lines.get(3))) {
            throw new IOException("The private native module does not match this setup version.");
        }
        // The header and size are checked before hashing, so a non-ELF or oversized file is
        // rejected without reading it all.
        validateElf(module);
        if (!lines.get(2).equals(RomImport.hash(module))) {
            throw new IOException("The private native module did not pass its integrity check.");
        }
        return module;
    }

    static void install(Path privateRoot, Path builtModule) throws IOException {
        validateElf(builtModule);
        try (FileChannel channel = FileChannel.open(builtModule, StandardOpenOption.WRITE)) {
            // force(true) flushes the module's data and metadata to storage before it is made
            // read-only and moved.
            channel.force(true);
        }
        // The verifier rejects writable modules, so the compiled game must
        // be read-only before it is installed.
        if (!builtModule.toFile().setReadOnly() || Files.isWritable(builtModule)) {
            throw new IOException("Android could not make the compiled game read-only.");
        }
        Path directory = privateRoot.resolve("native-game");
        Files.createDirectories(directory);
        if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("The private native game directory is unavailable.");
        }
        Path marker = directory.resolve("module.ready");
        // The new marker is staged next to the built module, so it can be moved into place last.
        // CREATE_NEW fails if a marker is already there.
        Path temporary = builtModule.resolveSibling("module.ready");
        Files.write(temporary, Arrays.asList(
            PHONE_FORMAT, RomImport.SHA256,
            RomImport.hash(builtModule),
            BuildConfig.SETUP_CAPSULE_SHA256),
            StandardOpenOption.CREATE_NEW,
            StandardOpenOption.WRITE);
        try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.WRITE)) {
            channel.force(true);
        }
        // Deleting the old ready marker first ensures an interruption leaves
        // setup incomplete rather than pairing the new module with a stale hash.
        Files.deleteIfExists(marker);
        // The order is: delete the marker, move the module, move the marker. If this is
        // interrupted partway, no marker exists, verify fails and setup runs again.
        Files.move(builtModule, directory.resolve("libmain.so"),
            StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        Files.move(temporary, marker, StandardCopyOption.ATOMIC_MOVE);
    }

    private static void validateElf(Path path) throws IOException {
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("The setup tools did not produce a native game module.");
        }
        long size = Files.size(path);
        // Must hold at least the 64-byte ELF64 header and at most MAX_BYTES.
        if (size < 64 || size > MAX_BYTES) {
            throw new IOException("The private native module is incomplete.");
        }
        byte[] header = new byte[64];
        try (InputStream input = Files.newInputStream(path)) {
            int offset = 0;
            // Loops because a single read may return fewer bytes than asked for.
            while (offset < header.length) {
                int read = input.read(header, offset, header.length - offset);
                if (read < 0) throw new IOException("Truncated native module.");
                offset += read;
            }
        }
        ByteBuffer image = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        // ELF magic with 64-bit class, little-endian data and version 1, then e_type 3 (shared
        // object) and e_machine 0xB7 (AArch64), read as little-endian shorts.
        if (header[0] != 0x7f || header[1] != 'E' || header[2] != 'L'
            || header[3] != 'F' || header[4] != 2 || header[5] != 1
            || header[6] != 1 || image.getShort(16) != 3
            || image.getShort(18) != 0xB7) {
            throw new IOException("The private native module must be an ARM64 shared library.");
        }
    }
}
