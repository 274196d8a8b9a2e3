/*
 * Setup screen that lets the user pick a ROM, imports and checks it, runs device setup on a worker
 * thread, and then starts the game. Setup state lives in static fields, so a running job keeps
 * reporting across activity recreation. Only the main thread changes that state, through update,
 * which redraws whichever instance is currently resumed. refresh applies the state to the views,
 * and when a finished Play run has left a ROM path in launchRom, it starts GameActivity once.
 */
package org.dorvetra.companion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

public final class SetupActivity extends Activity {
    /**
     * Main-looper handler; worker threads post every state change through it.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    private static final int PICK_ROM = 1;

    /**
     * The instance between onResume and onPause, or null when none is in front. In that case
     * updates only store state, and the next onResume picks it up.
     */
    private static SetupActivity resumed;
    /**
     * True from the start of runSetup until its completion post. It blocks a second job and drives
     * the progress bar, buttons and screen-on flag.
     */
    private static boolean running;
    /**
     * Latest status text; while null, the screen shows prompt instead.
     */
    private static String message;
    /**
     * Set by a finished job and consumed once by refresh.
     */
    private static String launchRom;
    /**
     * A totalUnits value of 0 means no unit count is known, so the bar stays indeterminate.
     */
    private static int completedUnits;
    private static int totalUnits;
    /**
     * Uses elapsedRealtime so the displayed time is unaffected by wall-clock changes.
     */
    private static long setupStarted;

    private TextView status;
    private TextView elapsed;
    private ProgressBar progress;
    private Button choose;
    private Button play;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 20 dp to pixels; for example, density 2.75 gives 55 px.
        int pad = Math.round(getResources().getDisplayMetrics().density * 20);
        root.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(this);
        title.setText(getTitle());
        title.setTextAppearance(android.R.style.TextAppearance_Material_Title);
        title.setPadding(0, 0, 0, pad);
        root.addView(title);
        status = new TextView(this);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setTextIsSelectable(true);
        root.addView(status);
        elapsed = new TextView(this);
        root.addView(elapsed);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true);
        root.addView(progress);

        choose = new Button(this);
        choose.setText("Choose ROM");
        // Any file type is offered, because the content is checked later by length and digest; the
        // result returns through onActivityResult with PICK_ROM.
        choose.setOnClickListener(control -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(intent, PICK_ROM);
        });
        root.addView(choose);

        play = new Button(this);
        play.setText("Play");
        play.setOnClickListener(control -> play());
        root.addView(play);

        scroll.addView(root);
        // On API 35 and above, pads the scroll view by system-bar and cutout insets so content is
        // not drawn under them.
        if (Build.VERSION.SDK_INT >= 35) {
            scroll.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return insets;
            });
        }
        setContentView(scroll);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this instance for updates, and refresh catches up on anything that changed
        // while paused.
        resumed = this;
        refresh();
    }

    @Override
    protected void onPause() {
        // Clears the field only if it still points here, since another instance may have
        // registered since.
        if (resumed == this) resumed = null;
        // Stops the clock so it does not keep ticking for a hidden screen.
        UI.removeCallbacks(clock);
        super.onPause();
    }

    /**
     * Runs on the worker thread and returns a ROM path to launch, or null to stay on this screen.
     */
    private interface SetupTask {
        String run(Context context, DeviceSetup.Progress progress) throws IOException;
    }

    private static boolean buildsOnPhone() {
        return true;
    }

    private String prompt(boolean ready) {
        if (!buildsOnPhone()) return "Developer setup shell. Choose your clean USA ROM to try local import.";
        return ready
                ? "Tap Play to start. The phone will finish setup first if needed."
                : "Choose your clean USA ROM. First-time setup builds the game on your phone.";
    }

    private void refresh() {
        progress.setVisibility(running ? View.VISIBLE : View.GONE);
        progress.setIndeterminate(totalUnits == 0);
        if (totalUnits > 0) {
            progress.setMax(totalUnits);
            progress.setProgress(completedUnits);
        }
        elapsed.setVisibility(running ? View.VISIBLE : View.GONE);
        // Removes the clock before restarting it, so repeated refresh calls never leave two
        // self-posting chains.
        UI.removeCallbacks(clock);
        if (running) clock.run();
        choose.setEnabled(!running);
        boolean ready = false;
        try {
            // A storage failure counts as not ready, which keeps Play disabled.
            ready = Files.isRegularFile(romPath(this));
        } catch (IOException ignored) {
        }
        status.setText(message != null ? message : prompt(ready));
        play.setEnabled(!running && ready);
        // Keeps the display awake only while a setup job runs.
        if (running) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (launchRom != null) {
            Intent game = new Intent(this, GameActivity.class).putExtra("rom", launchRom);
            // Cleared before launching so a later refresh cannot start the game a second time.
            launchRom = null;
            startActivity(game);
        }
    }

    // Ticks the elapsed-time label once a second while setup runs and this activity is in front.
    private final Runnable clock = new Runnable() {
        @Override
        public void run() {
            // The chain stops posting itself once this instance pauses or setup finishes.
            if (resumed == SetupActivity.this && running) {
                updateElapsed();
                UI.postDelayed(this, 1000);
            }
        }
    };

    private void updateElapsed() {
        // For example, 125000 ms gives 125 s, which displays as "2:05".
        long seconds = (SystemClock.elapsedRealtime() - setupStarted) / 1000;
        elapsed.setText(String.format(Locale.ROOT, "Setup time %d:%02d",
                seconds / 60, seconds % 60));
    }

    private static Path directory(Context context) throws IOException {
        File folder = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable.
        if (folder == null) throw new IOException("App storage is unavailable.");
        return folder.toPath();
    }

    private static Path romPath(Context context) throws IOException {
        Path directory = buildsOnPhone()
                ? context.getNoBackupFilesDir().toPath()
                : directory(context);
        return directory.resolve("game.sfc");
    }

    private static void writeDefault(Path directory, String name, String text) throws IOException {
        Path file = directory.resolve(name);
        // Creates the file only when missing, so values the user has edited are never overwritten.
        if (!Files.exists(file)) Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Must run on the main thread; runSetup reaches it directly or through UI.post.
     */
    private static void update(String text, int finished, int total) {
        message = text;
        completedUnits = finished;
        totalUnits = total;
        SetupActivity activity = resumed;
        if (activity != null) activity.refresh();
    }

    private void runSetup(String start, String done, SetupTask task) {
        if (running) return;
        // Uses the application context so the worker thread does not hold this activity.
        Context context = getApplicationContext();
        running = true;
        setupStarted = SystemClock.elapsedRealtime();
        // A total of 0 shows an indeterminate bar until the task reports unit counts.
        update(start, 0, 0);
        new Thread(() -> {
            String outcome = done;
            String nextRom = null;
            try {
                // Each progress report is posted to the main thread. Posts from this one thread
                // run in order, so the completion post below always lands after the last report.
                nextRom = task.run(context, (text, finished, total) -> UI.post(() -> update(text, finished, total)));
            } catch (IOException | RuntimeException error) {
                Log.w("DorveTraSetup", "Could not complete setup", error);
                // The exception's message becomes the status text, so messages such as those
                // thrown by RomImport are shown to the user.
                outcome = error.getMessage() != null ? error.getMessage() : "Setup stopped. Try again.";
            }
            String finishedText = outcome;
            String finishedRom = nextRom;
            // Clears running and sets launchRom in one main-thread step. update then refreshes the
            // resumed instance, which starts the game; if none is resumed, the next onResume does
            // it.
            UI.post(() -> {
                running = false;
                launchRom = finishedRom;
                update(finishedText, 0, 0);
            });
        }, "SOTS-ROM-setup").start();
    }

    private void play() {
        runSetup("Checking local game files...", "Ready to play.",
                (context, show) -> {
                    Path rom = romPath(context);
                    // Rereads and re-hashes the stored ROM on every Play tap before continuing.
                    RomImport.verify(rom);
                    if (buildsOnPhone()) {
                        DeviceSetup.prepare(context, rom, show);
                    } else {
                        LocalGameModule.verify(context.getNoBackupFilesDir().toPath());
                    }
                    // The config files go in external app storage, separate from the ROM in the
                    // no-backup folder.
                    Path directory = directory(context);
                    writeDefault(directory, "config.ini",
                            "[Graphics]\nRenderer=opengles2\nFullscreen=0\nVSync=1\nNewRenderer=1\nWidescreen=0\n"
                                    + "[Sound]\nEnableAudio=1\nAudioFreq=32040\n"
                                    + "[General]\nAutosave=0\nSkipLauncher=1\n");
                    writeDefault(directory, "foundation.ini",
                            "EnhancedPixels=1\nExperimentalFieldWide=1\nExperimentalFieldActors=1\nJournal=1\nNavigationMap=1\nMovementSpeedPercent=200\n");
                    // Returning the path makes refresh launch GameActivity when the job completes.
                    return rom.toString();
                });
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Ignores other requests, cancelled picks and results without a URI.
        if (request != PICK_ROM || result != RESULT_OK || data == null
                || data.getData() == null) return;
        Uri rom = data.getData();
        runSetup("Checking the ROM...",
                buildsOnPhone() ? "Setup complete. Tap Play to start."
                : "ROM verified. This developer shell does not include a phone compiler.",
                (context, show) -> {
            Path destination = romPath(context);
            try (InputStream input = context.getContentResolver().openInputStream(rom)) {
                // openInputStream can return null; this turns that case into a user-facing error
                // instead of a NullPointerException.
                if (input == null) throw new IOException("Android could not open the selected ROM.");
                RomImport.save(input, destination);
            }
            if (buildsOnPhone()) DeviceSetup.prepare(context, destination, show);
            // Returns null, so import never launches the game; the user taps Play afterwards.
            return null;
        });
    }
}
