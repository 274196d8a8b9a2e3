/*
 * Builds the native game module on the device, once, from a zip packaged in the app's assets, then
 * installs it. prepare takes a non-blocking file lock under the no-backup directory. If
 * LocalGameModule.verify already accepts an installed module, it returns at once. Otherwise it
 * recreates an empty "build" staging directory, checks the asset's digest, unpacks the asset with
 * path, count and size limits, and runs the packaged tool through a launcher process. Last, it
 * hands the tool's output file to LocalGameModule.install. Marker lines from the tool become
 * Progress callbacks, and the staging directory is deleted once the build steps end, whether they
 * succeed or fail.
 */
package org.dorvetra.companion;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class DeviceSetup {
    /**
     * Receives user-visible status: update carries a message with a done and total count, and
     * phase reports a step by passing 0 and 0 as the counts.
     */
    interface Progress {
        void update(String message, int current, int total);

        default void phase(String message) {
            update(message, 0, 0);
        }
    }

    private static final String TAG = "DorveTraSetup";
    private static final String ASSET = "ondevice.zip";
    /**
     * Cap on raw asset bytes read while hashing, 512 MiB; reading stops with an error once it is
     * passed.
     */
    private static final long MAX_ARCHIVE = 512L * 1024L * 1024L;
    /**
     * Cap on uncompressed bytes summed over every file entry, 1 GiB; directory entries add
     * nothing.
     */
    private static final long MAX_UNPACKED = 1024L * 1024L * 1024L;
    /**
     * Cap on distinct destination paths taken from the archive, directories included.
     */
    private static final int MAX_ENTRIES = 40_000;
    /**
     * Must match the whole line, such as "SOTS_UNITS:12/40"; each count has at most six digits, so
     * Integer.parseInt cannot overflow.
     */
    private static final Pattern COMPILE_COUNTS =
            Pattern.compile("SOTS_UNITS:([0-9]{1,6})/([0-9]{1,6})");

    private DeviceSetup() {}

    /**
     * Makes sure a verified module is installed, building one if needed. Every failure surfaces as
     * an IOException whose message is worded for the user, including a second caller arriving
     * while the lock is held.
     */
    static void prepare(
        Context context,
        Path selectedRom,
        Progress progress
    ) throws IOException {
        Path privateRoot = context.getNoBackupFilesDir().toPath();
        Path setupRoot = privateRoot.resolve("phone-setup");
        Files.createDirectories(setupRoot);
        // The NOFOLLOW_LINKS check rejects a symlink or a plain file sitting where phone-setup
        // should be.
        if (!Files.isDirectory(setupRoot, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Android could not open its private setup directory.");
        }
        // Refuse to follow a symlink placed where the lock file should be.
        try (FileChannel channel = FileChannel.open(
                setupRoot.resolve("setup.lock"), StandardOpenOption.CREATE,
                StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
             FileLock lock = channel.tryLock()) {
            // tryLock does not wait: it returns null when another process holds the lock, so a
            // concurrent setup fails at once.
            if (lock == null) {
                throw new IOException("First-time setup is already running.");
            }

            Path work = setupRoot.resolve("build");
            try {
                // Fast path: with a valid module already installed, only leftovers from an earlier
                // run are removed, and a failure to remove them is only logged.
                LocalGameModule.verify(privateRoot);
                removeTemporaryFiles(work);
                return;
            } catch (IOException ignored) {
                // A missing or half-finished previous build is an expected
                // first-run or retry state. Erase only the sandbox-owned
                // staging directory, never anything outside phone-setup.
                deleteTree(work);
            }
            // createDirectory, unlike createDirectories, fails if "build" still exists, so every
            // build starts in an empty directory.
            Files.createDirectory(work);
            try {
            progress.phase("Preparing first-time setup...");
            // The asset is opened twice: here to hash all of it, then again in unpack to extract
            // it.
            verifyArchive(context.getAssets());
            Path capsule = Files.createDirectory(work.resolve("capsule"));
            unpack(context.getAssets(), capsule);
            // The tool writes the module here through --output; install validates it and moves it
            // out of staging.
            Path built = work.resolve("libmain.so");
            runTools(context, selectedRom, work, capsule, built, progress);
            progress.phase("Installing the compiled game...");
            LocalGameModule.install(privateRoot, built);
            } finally {
                removeTemporaryFiles(work);
            }
        }
    }

    /**
     * Cleanup is best-effort: a delete failure is logged and swallowed, so it never hides the
     * build's own result or exception.
     */
    private static void removeTemporaryFiles(Path work) {
        try {
            deleteTree(work);
        } catch (IOException error) {
            Log.w(TAG, "Could not remove temporary build files", error);
        }
    }

    /**
     * Hashes the asset in 64 KiB chunks, then compares the hex form of the digest with
     * BuildConfig.SETUP_CAPSULE_SHA256 by exact, case-sensitive string equality.
     */
    private static void verifyArchive(AssetManager assets) throws IOException {
        MessageDigest digest = RomImport.newDigest();
        long total = 0;
        try (InputStream input = assets.open(ASSET, AssetManager.ACCESS_STREAMING)) {
            byte[] buffer = new byte[64 * 1024];
            for (int read; (read = input.read(buffer)) != -1;) {
                total += read;
                if (total > MAX_ARCHIVE) {
                    throw new IOException("The packaged setup tools are too large.");
                }
                digest.update(buffer, 0, read);
            }
        }
        if (!BuildConfig.SETUP_CAPSULE_SHA256.equals(
                RomImport.hex(digest.digest()))) {
            throw new IOException("The packaged setup tools did not pass their integrity check.");
        }
    }

    private static void unpack(AssetManager assets, Path root) throws IOException {
        long total = 0;
        Set<Path> seen = new HashSet<>();
        byte[] buffer = new byte[64 * 1024];
        try (ZipInputStream input = new ZipInputStream(
                assets.open(ASSET, AssetManager.ACCESS_STREAMING))) {
            for (ZipEntry entry; (entry = input.getNextEntry()) != null;) {
                String name = entry.getName();
                boolean expectedDirectory = entry.isDirectory();
                if (expectedDirectory) {
                    // Directory entry names end in '/', so "tools/" becomes "tools" before the
                    // checks below.
                    name = name.substring(0, name.length() - 1);
                }
                if (name.length() > 512 || name.indexOf('\\') >= 0 || name.indexOf('\0') >= 0) {
                    throw new IOException("The packaged setup tools have an invalid entry.");
                }
                // split with limit -1 keeps empty pieces, so "/a", "a//b", "a/" and the empty name
                // (for example from a bare "/") all yield an empty component and are rejected.
                for (String component : name.split("/", -1)) {
                    if (component.isEmpty() || component.equals(".") || component.equals("..")) {
                        throw new IOException("The packaged setup tools have an invalid path.");
                    }
                }
                Path destination = root.resolve(name);
                // startsWith guards a second time against leaving root. seen.add rejects a
                // repeated entry name, and the size check fails on the 40,001st distinct path.
                if (!destination.startsWith(root) || !seen.add(destination) || seen.size() > MAX_ENTRIES) {
                    throw new IOException("The packaged setup tools have an invalid file list.");
                }
                // A directory entry has no contents. Refuse a payload hidden
                // behind a directory entry.
                if (expectedDirectory) {
                    // A directory entry with no data returns -1 on its first read.
                    if (input.read() != -1) {
                        throw new IOException("The packaged setup directory contains data.");
                    }
                    Files.createDirectories(destination);
                } else {
                    // Parent directories are created even when the archive lists no entry for
                    // them.
                    Files.createDirectories(destination.getParent());
                    // CREATE_NEW fails if the path already exists. For example, a file "a/b"
                    // followed by a file "a" fails, because "a" was created as a parent directory.
                    try (OutputStream output = Files.newOutputStream(destination, StandardOpenOption.CREATE_NEW)) {
                        for (int read; (read = input.read(buffer)) != -1;) {
                            total += read;
                            if (total > MAX_UNPACKED) {
                                throw new IOException("The setup tools exceed their storage limit.");
                            }
                            output.write(buffer, 0, read);
                        }
                    }
                }
                input.closeEntry();
            }
        }
        // Requires the three items the tool run depends on: pyhome becomes SOTS_PYTHON_HOME, and
        // build_on_phone.py is the script that is launched.
        if (!Files.isDirectory(root.resolve("pyhome"))
            || !Files.isRegularFile(root.resolve("bundle.json"))
            || !Files.isRegularFile(root.resolve("build_on_phone.py"))) {
            throw new IOException("The packaged setup tools are incomplete.");
        }
    }

    /**
     * Starts the launcher from the app's native library directory on the packaged script, reads
     * its merged output to end of stream, then waits for it to exit. A non-zero exit becomes an
     * IOException that names the last phase seen.
     */
    private static void runTools(
        Context context,
        Path selectedRom,
        Path work,
        Path capsule,
        Path built,
        Progress progress
    ) throws IOException {
        String nativeDir = context.getApplicationInfo().nativeLibraryDir;
        Path launcher = new File(nativeDir, "libpython-launcher.so").toPath();
        // The launcher must exist as a regular file and be executable by this process.
        if (!Files.isRegularFile(launcher) || !Files.isExecutable(launcher)) {
            throw new IOException("Android could not find the installed setup launcher.");
        }
        Path home = capsule.resolve("pyhome");
        Path temporary = Files.createDirectory(work.resolve("tmp"));
        ProcessBuilder builder = new ProcessBuilder(
            launcher.toString(), "-I", capsule.resolve("build_on_phone.py").toString(),
            "--capsule", capsule.toString(),
            "--rom", selectedRom.toString(),
            "--output", built.toString(), "--native-lib-dir", nativeDir);
        builder.directory(work.toFile());
        // With stderr merged into stdout, the single reader below drains both, so the tool cannot
        // stall on a full, unread error pipe.
        builder.redirectErrorStream(true);
        Map<String, String> environment = builder.environment();
        // Library lookups go to the native library directory, while TMPDIR and HOME point inside
        // staging, so the tool's scratch files are deleted with it.
        environment.put("SOTS_PYTHON_HOME", home.toString());
        environment.put("LD_LIBRARY_PATH", nativeDir);
        environment.put("TMPDIR", temporary.toString());
        environment.put("HOME", work.toString());
        Process process = builder.start();
        try {
            // Closing stdin gives the tool end of input at once if it ever reads from it.
            process.getOutputStream().close();
            String failure = "";
            String diagnostics = "";
            // Holds the last phase marker seen, so an error names the step that was running.
            String phase = "starting Python";
            // Read the tool's output once: phase markers become progress
            // updates, and error details are kept, truncated, for the report.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null;) {
                    if (line.equals("SOTS_SETUP:verify")) {
                        phase = "verifying the packaged tools";
                        progress.phase("Verifying the packaged tools...");
                    } else if (line.equals("SOTS_SETUP:runtime")) {
                        phase = "checking the runtime sources";
                        progress.phase("Checking the runtime sources...");
                    } else if (line.equals("SOTS_SETUP:preflight")) {
                        phase = "checking the generator inputs";
                        progress.phase("Checking the generator inputs...");
                    } else if (line.equals("SOTS_SETUP:generate")) {
                        phase = "generating code from the ROM";
                        progress.phase("Generating game code from the ROM...");
                    } else if (line.equals("SOTS_SETUP:headers")) {
                        phase = "preparing the generated headers";
                        progress.phase("Preparing the generated headers...");
                    } else if (line.equals("SOTS_SETUP:validate")) {
                        phase = "checking the generated code";
                        progress.phase("Checking the generated code against the ROM...");
                    } else if (line.equals("SOTS_SETUP:cpu")) {
                        phase = "generating native CPU code";
                        progress.phase("Generating native CPU code...");
                    } else if (line.equals("SOTS_SETUP:compile")) {
                        phase = "compiling the native game";
                        progress.phase("Compiling the native game. Keep this screen open.");
                    } else if (line.equals("Linking game")) {
                        phase = "linking the native game";
                        progress.phase("Linking the native game...");
                    } else if (line.startsWith("SOTS_UNITS:")) {
                        Matcher count = COMPILE_COUNTS.matcher(line);
                        if (count.matches()) {
                            int done = Integer.parseInt(count.group(1));
                            int total = Integer.parseInt(count.group(2));
                            // Only consistent counts are shown: "12/40" reports 12 of 40, while
                            // "5/0" and "41/40" are ignored.
                            if (total > 0 && done <= total) {
                                progress.update(
                                    "Compiling the native game. " + done
                                        + " of " + total + " source files compiled.",
                                    done, total);
                            }
                        }
                    } else if (line.startsWith("SOTS_ERROR:")) {
                        // Keeps at most 600 characters after the prefix; a later SOTS_ERROR line
                        // replaces an earlier one.
                        diagnostics = line.substring(
                            "SOTS_ERROR:".length(),
                            Math.min("SOTS_ERROR:".length() + 600, line.length()));
                    } else if (!line.trim().isEmpty()) {
                        // Keep the last ordinary output line as a fallback
                        // diagnostic, truncated.
                        failure = line.substring(0, Math.min(800, line.length()));
                    }
                }
            }
            // Called only after output reaches end of stream, which normally happens when the tool
            // exits.
            int result = process.waitFor();
            if (result != 0) {
                // A SOTS_ERROR detail wins; failing that, the last non-blank ordinary line is
                // used.
                if (diagnostics.isEmpty()) {
                    diagnostics = failure;
                }
                Log.w(TAG, "Setup failed while " + phase + " (exit " + result
                    + "): " + diagnostics);
                throw new IOException("Setup stopped while " + phase
                    + " (code " + result + ")."
                    + (diagnostics.isEmpty()
                    ? " The setup tool returned no diagnostic output."
                    : "\n\n" + diagnostics));
            }
        } catch (InterruptedException error) {
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
            throw new IOException("Setup was interrupted. Tap Play to retry.", error);
        } finally {
            // Kills the tool if it is still running, for example after reading fails or the wait
            // is interrupted.
            if (process.isAlive()) {
                process.destroyForcibly();
            }
        }
    }

    /**
     * Does nothing when nothing exists at root. Without FOLLOW_LINKS, walkFileTree passes symlinks
     * to visitFile, so a link is deleted itself and its target is left alone.
     */
    private static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) return;
        Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes)
                throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path directory, IOException error)
                throws IOException {
                // Rethrows a failure to list the directory instead of trying to delete a directory
                // that may still hold entries.
                if (error != null) throw error;
                Files.delete(directory);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
