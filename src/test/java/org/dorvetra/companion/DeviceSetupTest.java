/*
 * Exercises first-time setup end to end under Robolectric: DeviceSetup.prepare turns a ROM file
 * into a native module under the app's no-backup directory, LocalGameModule.verify checks that
 * module and its marker, and GameActivity decides what to load from whether verification passes.
 * Each test starts from installLauncher, which points nativeLibraryDir at the stubs/native folder
 * so prepare can find its launcher. Tests that read the module run prepare first, because both
 * verify and the game read only what prepare installed.
 */
package org.dorvetra.companion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * First-time setup through the packaged stand-in capsule and launcher, the module it installs, and
 * the game start that checks that module. No ROM passes RomImport here, so a made-up one is used.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSetupTest {
    /**
     * Collects every progress report as one string of text, done and total, so a test can compare
     * the whole sequence in order.
     */
    private final List<String> shown = new ArrayList<>();
    private final DeviceSetup.Progress progress =
        (text, done, total) -> shown.add(text + " " + done + "/" + total);
    private Application app;
    /**
     * Paths under the no-backup files directory; module and marker are the two files verify reads,
     * both in native-game.
     */
    private Path privateRoot, module, marker;

    @Before
    public void installLauncher() {
        app = RuntimeEnvironment.getApplication();
        // Android's installer fills nativeLibraryDir; Robolectric leaves it null.
        app.getApplicationInfo().nativeLibraryDir = new File("stubs/native").getAbsolutePath();
        privateRoot = app.getNoBackupFilesDir().toPath();
        module = privateRoot.resolve("native-game/libmain.so");
        marker = privateRoot.resolve("native-game/module.ready");
    }

    /**
     * Writes size bytes, each the low eight bits of index times 7, so the content is fixed and
     * repeats every 256 bytes; for example index 37 gives 259, stored as 3. A size of 0 gives an
     * empty file, which the refusal test uses.
     */
    private Path madeUpRom(int size) throws IOException {
        byte[] bytes = new byte[size];
        for (int index = 0; index < size; index++) bytes[index] = (byte) (index * 7);
        return Files.write(privateRoot.resolve("made-up.sfc"), bytes);
    }

    @Test
    public void prepareInstallsAVerifiedModuleWithProgressThenReturnsAtOnce() throws IOException {
        // A 70,000-byte file goes through every stage, as the expected list below shows.
        Path rom = madeUpRom(70_000);
        DeviceSetup.prepare(app, rom, progress);
        assertEquals(module, LocalGameModule.verify(privateRoot));
        // The stages arrive in this fixed order; only the compile step reports counts, 1/3 to 3/3
        // for three source files, while every other stage reports 0/0.
        assertEquals(List.of(
            "Preparing first-time setup... 0/0",
            "Verifying the packaged tools... 0/0",
            "Checking the runtime sources... 0/0",
            "Checking the generator inputs... 0/0",
            "Generating game code from the ROM... 0/0",
            "Compiling the native game. Keep this screen open. 0/0",
            "Compiling the native game. 1 of 3 source files compiled. 1/3",
            "Compiling the native game. 2 of 3 source files compiled. 2/3",
            "Compiling the native game. 3 of 3 source files compiled. 3/3",
            "Linking the native game... 0/0",
            "Installing the compiled game... 0/0"), shown);
        // The temporary build folder is gone once the module is installed.
        assertFalse(Files.exists(privateRoot.resolve("phone-setup/build")));

        // A second call with the same ROM finds the verified module and reports nothing, so the
        // installed-module check comes before the first progress report.
        shown.clear();
        DeviceSetup.prepare(app, rom, progress);
        assertEquals(List.of(), shown);
    }

    @Test
    public void refusedRomEndsInTheToolsErrorAndLeavesNothingBehind() throws IOException {
        // An empty ROM gets as far as the generator-input stage, whose failure is reported with
        // its exit code and then the tool's own message after a blank line.
        Path empty = madeUpRom(0);
        IOException error = assertThrows(IOException.class,
            () -> DeviceSetup.prepare(app, empty, progress));
        assertEquals("Setup stopped while checking the generator inputs (code 1).\n\n"
            + "The ROM is empty.", error.getMessage());
        // Failure leaves neither a module nor the build folder behind.
        assertFalse(Files.exists(module));
        assertFalse(Files.exists(privateRoot.resolve("phone-setup/build")));
    }

    @Test
    public void setupWithoutTheInstalledLauncherStops() throws IOException {
        // Pointing nativeLibraryDir at a directory without the launcher makes prepare stop with
        // this message.
        app.getApplicationInfo().nativeLibraryDir = privateRoot.toString();
        IOException error = assertThrows(IOException.class,
            () -> DeviceSetup.prepare(app, madeUpRom(70_000), progress));
        assertEquals("Android could not find the installed setup launcher.", error.getMessage());
    }

    /**
     * Asserts that verify throws an IOException with exactly this message.
     */
    private void assertRefused(String reason) {
        assertEquals(reason, assertThrows(IOException.class,
            () -> LocalGameModule.verify(privateRoot)).getMessage());
    }

    /**
     * The installed module is read-only, so it is made writable just long enough to rewrite it and
     * then locked again; verify refuses a writable module, as checked below.
     */
    private void replaceModule(byte[] bytes) throws IOException {
        assertTrue(module.toFile().setWritable(true));
        Files.write(module, bytes);
        assertTrue(module.toFile().setReadOnly());
    }

    @Test
    public void verifyRefusesAChangedOrWritableModuleAndAChangedMarker() throws IOException {
        DeviceSetup.prepare(app, madeUpRom(70_000), progress);
        // built holds the verified bytes; each change below is undone before the next, so only one
        // check fails at a time.
        byte[] built = Files.readAllBytes(module);

        // Flipping the low bit of byte 100 breaks the integrity check.
        built[100] ^= 1;
        replaceModule(built);
        assertRefused("The private native module did not pass its integrity check.");
        built[100] ^= 1;
        // Byte 18 is set to a value verify rejects with the ARM64 message, then restored to 0xb7,
        // after which the bytes equal the built ones and verify passes again.
        built[18] = 0x3e;
        replaceModule(built);
        assertRefused("The private native module must be an ARM64 shared library.");
        built[18] = (byte) 0xb7;
        replaceModule(built);
        LocalGameModule.verify(privateRoot);

        // Even with unchanged bytes a writable module is refused; read-only is restored before the
        // marker check.
        assertTrue(module.toFile().setWritable(true));
        assertRefused("The private native module is incomplete or writable.");
        assertTrue(module.toFile().setReadOnly());

        // The marker's fourth line is replaced with 64 '0' characters, and verify then reports a
        // setup-version mismatch.
        List<String> lines = Files.readAllLines(marker);
        lines.set(3, "0".repeat(64));
        Files.write(marker, lines);
        assertRefused("The private native module does not match this setup version.");
    }

    @Test
    public void gameWithoutAModuleReportsBrokenLibrariesAndAddsNoControls() {
        // Nothing was prepared, so the library step in onCreate fails and SDLActivity shows only
        // its error TextView, ending with GameActivity's waiting message; no touch controls are
        // added.
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        ViewGroup content = game.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        assertTrue(((TextView) content.getChildAt(0)).getText().toString()
            .endsWith("The native game is waiting for first-time setup."));
    }

    @Test
    public void gameLoadsTheInstalledModuleWithTheRomOnceSetupHasRun() throws IOException {
        DeviceSetup.prepare(app, madeUpRom(70_000), progress);
        // The ROM path comes in as the rom extra and is passed on after --no-launcher and --rom.
        Intent start = new Intent(app, GameActivity.class).putExtra("rom", "/data/game.sfc");
        GameActivity game = Robolectric.buildActivity(GameActivity.class, start).setup().get();
        // Verification passed; loading an ARM64 Android module fails on this JVM: the device's part.
        assertEquals(module.toString(), game.getMainSharedObject());
        assertArrayEquals(new String[]{"--no-launcher", "--rom", "/data/game.sfc"},
            game.getArguments());
    }
}
