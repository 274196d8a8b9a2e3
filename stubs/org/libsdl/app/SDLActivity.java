/*
 * Stand-in for SDL's Java layer and its native library, an engine and renderer that is not rebuilt
 * here. It holds only the members GameActivity uses. onCreate loads the libraries; when that fails
 * it sets mBrokenLibraries and tells the user, otherwise it shows mLayout, where SDL would draw.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SDLActivity extends Activity {
    protected boolean mBrokenLibraries;
    protected ViewGroup mLayout;

    protected String[] getLibraries() {
        return new String[]{"SDL3", "main"};
    }

    /** There is no SDL native library here, so none is loaded. */
    public void loadLibraries() {
    }

    protected String getMainSharedObject() {
        return "libmain.so";
    }

    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            loadLibraries();
        } catch (RuntimeException | UnsatisfiedLinkError error) {
            mBrokenLibraries = true;
            TextView message = new TextView(this);
            message.setText("An error occurred while trying to start the game.\n\n"
                + error.getMessage());
            setContentView(message);
            return;
        }
        mLayout = new FrameLayout(this);
        setContentView(mLayout);
    }

    /** The engine would receive the key here; this stand-in has none. */
    public static void onNativeKeyDown(int keycode) {
    }

    public static void onNativeKeyUp(int keycode) {
    }
}
