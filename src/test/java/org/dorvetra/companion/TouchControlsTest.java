/*
 * Tests TouchControls on a plain Activity, with the key callbacks recording each down and up
 * keycode into keys and the visibility callback recording each shown or hidden choice into
 * reported. Views are found by label through a breadth-first walk, and touches are sent as
 * single-pointer MotionEvents, so each test can check exactly which keys were pressed and released
 * and in what order.
 */
package org.dorvetra.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TouchControlsTest {
    /**
     * Each entry is "down" or "up" followed by the keycode, in the order the callbacks fired.
     */
    private final List<String> keys = new ArrayList<>();
    private final List<Boolean> reported = new ArrayList<>();
    private Activity host;
    private TouchControls controls;

    @Before
    public void host() {
        host = Robolectric.setupActivity(Activity.class);
        // The callbacks take the place of SDLActivity::onNativeKeyDown and onNativeKeyUp and of
        // GameActivity's preference writer.
        controls = new TouchControls(host, true, key -> keys.add("down " + key),
            key -> keys.add("up " + key), reported::add);
        host.setContentView(controls);
        // Idling lets layout run so the pad has a nonzero width before the tests measure it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Finds a button by its label or text, shown or not. */
    private View view(String label) {
        // The growing list works as a breadth-first queue: children are appended while the index
        // walks forward, so each view in the tree is visited once.
        List<View> views = new ArrayList<>(List.of(controls));
        for (int index = 0; index < views.size(); index++) {
            View view = views.get(index);
            // Matches on either the content description or the shown text, so buttons labelled
            // either way are found.
            if (view instanceof TextView && (label.equals(view.getContentDescription())
                || label.equals(((TextView) view).getText().toString()))) return view;
            if (view instanceof ViewGroup group) {
                for (int child = 0; child < group.getChildCount(); child++) {
                    views.add(group.getChildAt(child));
                }
            }
        }
        throw new AssertionError("no view " + label);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and event times are both now, with meta state 0; the event is recycled after
        // dispatch because obtain takes it from a shared pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void padFingerSlidingSendsOnlyTheDirectionsThatChange() {
        // The pad is the parent of the Up button; points are measured from its centre with reach a
        // third of the width, so a width of 300 gives middle 150 and reach 100.
        View pad = (View) view("Up").getParent();
        float middle = pad.getWidth() / 2f, reach = pad.getWidth() / 3f;
        assertTrue(reach > 0);
        // Down at the top gives Up, moving to top-right adds only Right, moving to the right side
        // drops Up, and lifting drops Right; directions that stay the same send nothing.
        touch(pad, MotionEvent.ACTION_DOWN, middle, middle - reach);
        touch(pad, MotionEvent.ACTION_MOVE, middle + reach, middle - reach);
        touch(pad, MotionEvent.ACTION_MOVE, middle + reach, middle);
        touch(pad, MotionEvent.ACTION_UP, middle + reach, middle);
        assertEquals(List.of("down " + KeyEvent.KEYCODE_DPAD_UP, "down " + KeyEvent.KEYCODE_DPAD_RIGHT,
            "up " + KeyEvent.KEYCODE_DPAD_UP, "up " + KeyEvent.KEYCODE_DPAD_RIGHT), keys);
    }

    @Test
    public void faceButtonSendsItsKeyOnTouchDownAndUp() {
        View a = view("A");
        touch(a, MotionEvent.ACTION_DOWN, 1, 1);
        touch(a, MotionEvent.ACTION_UP, 1, 1);
        // Idling 100 ms runs anything the button posts after the touch before the keys are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(List.of("down " + KeyEvent.KEYCODE_X, "up " + KeyEvent.KEYCODE_X), keys);
    }

    @Test
    public void toolsOpenTheShortcutsAndClosingReleasesAHeldOne() {
        assertFalse(view("Journal").isShown());
        view("Tools").performClick();
        for (String shortcut : new String[]{"Journal", "Map", "Boost", "Turbo"}) {
            assertTrue(shortcut, view(shortcut).isShown());
        }
        // Holding Map and then closing Tools hides the shortcuts and sends Map's key up.
        touch(view("Map"), MotionEvent.ACTION_DOWN, 1, 1);
        view("Tools").performClick();
        assertFalse(view("Map").isShown());
        assertEquals(List.of("down " + KeyEvent.KEYCODE_M, "up " + KeyEvent.KEYCODE_M), keys);
    }

    @Test
    public void hideReleasesHeldKeysAndBothChoicesAreReported() {
        // Hiding the controls with B held releases it; each toggle reports the new choice, false
        // then true.
        touch(view("B"), MotionEvent.ACTION_DOWN, 1, 1);
        TextView toggle = (TextView) view("Hide controls");
        toggle.performClick();
        assertEquals(List.of("down " + KeyEvent.KEYCODE_Z, "up " + KeyEvent.KEYCODE_Z), keys);
        assertFalse(view("B").isShown());
        assertEquals("Show controls", toggle.getText().toString());
        toggle.performClick();
        assertTrue(view("B").isShown());
        assertEquals(List.of(false, true), reported);
    }

    @Test
    public void releaseAllAndDetachSendTheUpsOfHeldKeys() {
        View pad = (View) view("Up").getParent();
        float middle = pad.getWidth() / 2f;
        touch(pad, MotionEvent.ACTION_DOWN, middle, 0);
        // releaseAll sends up for the held direction and clears the pad's state.
        controls.releaseAll();
        // The pad starts afresh, so the same direction is sent again.
        touch(pad, MotionEvent.ACTION_DOWN, middle, 0);
        touch(view("L"), MotionEvent.ACTION_DOWN, 1, 1);
        // Replacing the content view detaches the controls, which sends ups for the pad direction
        // and for L, in the order they were pressed.
        host.setContentView(new View(host));
        int up = KeyEvent.KEYCODE_DPAD_UP;
        assertEquals(List.of("down " + up, "up " + up, "down " + up,
            "down " + KeyEvent.KEYCODE_C, "up " + up, "up " + KeyEvent.KEYCODE_C), keys);
    }
}
