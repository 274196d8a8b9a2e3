/*
 * Drives the launcher activity, SetupActivity, through its screen under Robolectric: start finds
 * the six views by position, clicks start jobs on a worker thread, and awaitJob idles the main
 * looper until Choose ROM is enabled again, which marks the job's end. Every ROM written here is
 * refused, so the tests cover the refusal path, the button states around a running job, and that
 * no game is launched.
 */
package org.dorvetra.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    /**
     * The refusal text from RomImport, which the screen shows as its status.
     */
    private static final String REFUSAL = "Choose the clean, unheadered USA ROM.";

    private SetupActivity activity;
    private TextView title, status, elapsed;
    private View progress, choose, play;

    @Before
    public void freshProcess() throws ReflectiveOperationException {
        // The status lives in a static field, as in one app process; each test starts a new one.
        Field message = SetupActivity.class.getDeclaredField("message");
        // setAccessible lets the test write the field whatever its access; clearing it keeps one
        // test's status from showing up in the next.
        message.setAccessible(true);
        message.set(null, null);
    }

    /** Starts the manifest's launcher activity, as the home screen does. */
    private void start() {
        Context app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest, so this also checks that SetupActivity is the
        // launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SetupActivity.class.getName(), launch.getComponent().getClassName());
        activity = Robolectric.buildActivity(SetupActivity.class, launch).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The screen is the first child of the content's first child; the indexes below follow the
        // order in which SetupActivity adds its views.
        ViewGroup screen = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        title = (TextView) screen.getChildAt(0);
        status = (TextView) screen.getChildAt(1);
        elapsed = (TextView) screen.getChildAt(2);
        progress = screen.getChildAt(3);
        choose = screen.getChildAt(4);
        play = screen.getChildAt(5);
    }

    /** Lets the worker thread finish and runs its posts on the main thread. */
    private void awaitJob() throws InterruptedException {
        // Up to 1000 tries of 10 ms, about ten seconds, each running whatever the worker has
        // posted; choose stays disabled while a job runs.
        for (int tries = 0; tries < 1000 && !choose.isEnabled(); tries++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("the setup job did not finish", choose.isEnabled());
    }

    @Test
    public void startsWithTitlePromptAndOnlyChooseRomEnabled() {
        start();
        assertEquals("Dorvetra Companion", title.getText().toString());
        assertEquals("Choose your clean USA ROM. First-time setup builds the game on your phone.",
            status.getText().toString());
        assertEquals("Choose ROM", ((TextView) choose).getText().toString());
        assertTrue(choose.isEnabled());
        assertFalse(play.isEnabled());
    }

    @Test
    public void chosenRomIsImportedOnAWorkerAndRefused() throws Exception {
        start();
        choose.performClick();
        ShadowActivity shadow = shadowOf(activity);
        // The Choose ROM click starts a document picker for a result; its intent is reused below
        // so the result matches that request.
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        File rom = new File(activity.getCacheDir(), "made-up.sfc");
        // A 4096-byte file, which RomImport refuses.
        Files.write(rom.toPath(), new byte[4096]);

        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(rom)));
        awaitJob();
        assertEquals(REFUSAL, status.getText().toString());
        // A refused import leaves no game.sfc in the no-backup directory, and Play stays off.
        assertFalse(new File(activity.getNoBackupFilesDir(), "game.sfc").exists());
        assertFalse(play.isEnabled());
    }

    @Test
    public void cancelledPickChangesNothing() {
        start();
        choose.performClick();
        ShadowActivity shadow = shadowOf(activity);
        // RESULT_CANCELED with no data leaves the status, the button and the progress view as they
        // were.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent,
            Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(status.getText().toString().startsWith("Choose your clean USA ROM."));
        assertTrue(choose.isEnabled());
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void playRechecksTheStoredRomAndShowsTheJobWhileItRuns() throws Exception {
        // A stored game.sfc, even a wrong one, is enough for Play to be enabled at start; its
        // content is checked only when Play is pressed.
        Files.write(RuntimeEnvironment.getApplication().getNoBackupFilesDir().toPath()
            .resolve("game.sfc"), new byte[4096]);
        start();
        assertTrue(play.isEnabled());

        // Right after the click, before the worker ends, both buttons are off and the progress and
        // elapsed views show.
        play.performClick();
        assertFalse(choose.isEnabled());
        assertFalse(play.isEnabled());
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.VISIBLE, elapsed.getVisibility());

        // After the refusal Play is enabled again, the job views hide, and no activity is started.
        awaitJob();
        assertEquals(REFUSAL, status.getText().toString());
        assertTrue(play.isEnabled());
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.GONE, elapsed.getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
