/*
 * An SDL activity that runs the phone-built game module. loadLibraries verifies the module before
 * any native code loads, loads SDL3 and then that module, and getMainSharedObject points SDL at
 * the same path. onCreate lays a touch-control overlay over the SDL layout and saves its shown or
 * hidden state in the activity's preferences. Pausing or losing focus releases any held buttons.
 */
package org.dorvetra.companion;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;

import java.io.IOException;

import org.libsdl.app.SDLActivity;

public final class GameActivity extends SDLActivity {
    private TouchControls controls;
    private String localModule;

    @Override
    protected String[] getLibraries() {
        return new String[]{"SDL3"};
    }

    @Override
    public void loadLibraries() {
        try {
            // A failed verification becomes an IllegalStateException, so no unverified module is
            // ever passed to System.load.
            localModule = LocalGameModule
                .verify(getNoBackupFilesDir().toPath()).toString();
        } catch (IOException wrongModule) {
            // Without a verified phone-built module the game cannot start.
            throw new IllegalStateException(wrongModule.getMessage(), wrongModule);
        }
        // Load SDL first, then the verified game module.
        super.loadLibraries();
        if (localModule != null) {
            System.load(localModule);
        }
    }

    @Override
    protected String getMainSharedObject() {
        return localModule == null ? super.getMainSharedObject() : localModule;
    }

    @Override
    protected String[] getArguments() {
        // The ROM path comes from the launching intent's "rom" extra.
        return new String[]{"--no-launcher", "--rom",
            getIntent().getStringExtra("rom")};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Hide the title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // When SDL reports that library loading failed, the overlay is never built, which is why
        // the handlers below check controls for null.
        if (mBrokenLibraries) return;

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        controls = new TouchControls(this,
            preferences.getBoolean("showTouchControls", true),
            SDLActivity::onNativeKeyDown, SDLActivity::onNativeKeyUp,
            enabled -> preferences.edit().putBoolean(
                "showTouchControls", enabled).apply());
        mLayout.addView(controls,
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
        // Requests insets so the newly added overlay receives the window's insets.
        controls.requestApplyInsets();
    }

    @Override
    protected void onPause() {
        // Release all held touch buttons so none stay pressed after the
        // game is interrupted.
        if (controls != null) controls.releaseAll();
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus && controls != null) controls.releaseAll();
    }
}
