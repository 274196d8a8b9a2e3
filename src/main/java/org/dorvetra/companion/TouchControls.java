/*
 * Provides a full-screen overlay of virtual gamepad buttons that turns touches and clicks into
 * key-down and key-up callbacks carrying Android key codes. Every press and release goes through
 * change(), which keeps the held set so each key reports down once and up once however many events
 * arrive. onMeasure lays out every control by margins inside the padded area, and the insets
 * listener sets that padding from system bars, cutouts and gesture zones. Hiding the controls,
 * closing the tools panel or detaching from the window releases held keys, so no key stays down
 * while its button is gone.
 */
package org.dorvetra.companion;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/** On-screen controls that report key presses and releases through callbacks. */
@SuppressLint("ViewConstructor")
final class TouchControls extends FrameLayout {
  /**
   * ARGB colours; a button whose text colour is exactly GOLD also gets a gold outline in style().
   */
  private static final int GOLD = 0xffffdb9a, INK = 0xfff4f9f8;
  private static final int TEAL = 0xff88dbd4, OUTLINE = 0xff627781;
  private static final int PANEL = 0xe6213039;

  /**
   * The order is up, right, down, left: index i is bit 1 << i in DirectionPad's mask, glyph i + 1
   * picks DIRECTION_GLYPHS[i], and onMeasure uses i to choose the grid cell.
   */
  private static final int[] DIRECTION_KEYS = {
    KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT,
    KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT,
  };
  private static final String[] DIRECTION_GLYPHS = {"▲", "▶", "▼", "◀"};
  /**
   * Same position order as DIRECTION_KEYS (top, right, bottom, left); onMeasure finds each face
   * button by these codes, so they must match the codes given to makeKey below.
   */
  private static final int[] FACE_KEYS = {
    KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_X,
    KeyEvent.KEYCODE_Z, KeyEvent.KEYCODE_A,
  };
  /**
   * Every button made by makeKey, keyed by its key code; change() and onMeasure look buttons up
   * here, so each code they use must have been registered.
   */
  private final Map<Integer, KeyButton> keys = new LinkedHashMap<>();
  /**
   * Key codes whose key-down has been reported and whose key-up has not.
   */
  private final Set<Integer> held = new HashSet<>();
  private final IntConsumer down;
  private final IntConsumer up;
  private final Consumer<Boolean> visibilityChanged;
  private final FrameLayout hud;
  private final DirectionPad directions;
  private final FrameLayout faces;
  private final KeyButton leftShoulder, rightShoulder, start, select;
  private final Button tools, toggle;
  private final FrameLayout shortcuts;
  private final KeyButton[] shortcutKeys;

  TouchControls(Context context, boolean initiallyShown,
      IntConsumer keyDown, IntConsumer keyUp,
      Consumer<Boolean> visibility) {
    super(context);
    down = keyDown;
    up = keyUp;
    visibilityChanged = visibility;
    // Lets separate fingers press separate buttons at the same time.
    setMotionEventSplittingEnabled(true);
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);

    // Holds every control except the toggle, so hiding the hud still leaves the toggle on screen
    // to show it again.
    hud = cluster();
    addView(hud, new LayoutParams(
        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    directions = new DirectionPad(context);
    place(hud, directions, Gravity.BOTTOM | Gravity.LEFT);
    faces = cluster();
    place(hud, faces, Gravity.BOTTOM | Gravity.RIGHT);
    makeKey(
        faces, "X", KeyEvent.KEYCODE_S, INK, true, 0);
    makeKey(
        faces, "A", KeyEvent.KEYCODE_X, GOLD, true, 0);
    makeKey(
        faces, "B", KeyEvent.KEYCODE_Z, INK, true, 0);
    makeKey(
        faces, "Y", KeyEvent.KEYCODE_A, INK, true, 0);

    leftShoulder = makeKey(
        hud, "L", KeyEvent.KEYCODE_C, TEAL, false, 0);
    rightShoulder = makeKey(
        hud, "R", KeyEvent.KEYCODE_V, TEAL, false, 0);
    start = makeKey(
        hud, "Start", KeyEvent.KEYCODE_ENTER, INK, false, 0);
    select = makeKey(
        hud, "Select", KeyEvent.KEYCODE_SHIFT_RIGHT, INK, false, 0);
    tools = new Button(context);
    style(tools, TEAL, false);
    tools.setText("Tools");
    place(hud, tools, Gravity.TOP | Gravity.LEFT);

    shortcuts = cluster();
    // Shares the top-left anchor with the tools button, but onMeasure moves it down by one button
    // row plus a gap.
    place(hud, shortcuts, Gravity.TOP | Gravity.LEFT);
    shortcuts.setVisibility(GONE);
    shortcutKeys = new KeyButton[] {
      makeKey(shortcuts, "Journal",
          KeyEvent.KEYCODE_J, INK, false, 0),
      makeKey(shortcuts, "Map",
          KeyEvent.KEYCODE_M, INK, false, 0),
      makeKey(shortcuts, "Boost",
          KeyEvent.KEYCODE_SHIFT_LEFT, INK, false, 0),
      makeKey(shortcuts, "Turbo",
          KeyEvent.KEYCODE_TAB, INK, false, 0),
    };
    tools.setOnClickListener(v -> setToolsOpen(shortcuts.getVisibility() != VISIBLE));
    // Runs once here so the tools button starts with its unselected state and content description.
    setToolsOpen(false);

    toggle = new Button(context);
    style(toggle, TEAL, false);
    place(this, toggle, Gravity.TOP | Gravity.RIGHT);
    toggle.setOnClickListener(v -> {
      boolean show = hud.getVisibility() != VISIBLE;
      setShown(show);
      // The callback fires only on a user tap; the setShown call below for the initial state does
      // not report it.
      visibilityChanged.accept(show);
    });
    setShown(initiallyShown);
    // The padding shrinks the area onMeasure lays out in; the insets are returned unconsumed.
    setOnApplyWindowInsetsListener((view, insets) -> {
      if (Build.VERSION.SDK_INT >= 30) {
        Insets safe = insets.getInsets(WindowInsets.Type.systemBars()
            | WindowInsets.Type.displayCutout()
            | WindowInsets.Type.systemGestures());
        setPadding(safe.left, safe.top, safe.right, safe.bottom);
      } else {
        setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
            insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      }
      return insets;
    });
  }

  /** Requests safe-inset padding after the overlay joins its window. */
  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Asks the insets listener to run now that a window exists.
    requestApplyInsets();
  }

  /** Releases held keys when Android removes the overlay from the window. */
  @Override
  protected void onDetachedFromWindow() {
    releaseAll();
    super.onDetachedFromWindow();
  }

  /** Sends key-up for every locally pressed virtual button. */
  void releaseAll() {
    // Pending pulse releases are dropped first so none fires after everything is cleared.
    for (KeyButton button : keys.values()) button.cancelPulse();
    // Calls up directly instead of change(), so button pressed states are reset separately below.
    for (int key : held) up.accept(key);
    held.clear();
    for (KeyButton button : keys.values()) button.setPressed(false);
    // Without this the pad's stale mask would hide the next press of the same direction from
    // update(), and no key-down would be sent.
    directions.clearPointer();
  }

  private void setShown(boolean shown) {
    // Hiding releases keys and closes tools first so nothing stays held while invisible.
    if (!shown) {
      releaseAll();
      setToolsOpen(false);
    }
    hud.setVisibility(shown ? VISIBLE : GONE);
    toggle.setText(shown ? "Hide controls" : "Show controls");
  }

  private void setToolsOpen(boolean open) {
    if (!open) {
      // change() sends key-up only for shortcut keys that are actually held.
      for (KeyButton key : shortcutKeys) {
        key.cancelPulse();
        change(key.key, false);
      }
    }
    shortcuts.setVisibility(open ? VISIBLE : GONE);
    tools.setSelected(open);
    tools.setContentDescription(open ? "Close game tools" : "Open game tools");
  }

  /** Updates one key's held state and reports it only when it actually changes. */
  private void change(int key, boolean pressed) {
    // add() is true only for a new entry and remove() only for an existing one, so a second
    // ACTION_DOWN for the same key sends no second key-down.
    if (pressed ? held.add(key) : held.remove(key)) {
      keys.get(key).setPressed(pressed);
      (pressed ? down : up).accept(key);
    }
  }

  private FrameLayout cluster() {
    FrameLayout view = new FrameLayout(getContext());
    view.setMotionEventSplittingEnabled(true);
    return view;
  }

  private void place(FrameLayout parent, View child, int gravity) {
    // Zero size is a placeholder; onMeasure sets the real size, gravity and margins through
    // size().
    parent.addView(child, new LayoutParams(0, 0, gravity));
  }

  /**
   * A glyph of 0 shows the label; 1 to 4 select the direction arrow at DIRECTION_GLYPHS[glyph -
   * 1].
   */
  private KeyButton makeKey(FrameLayout parent, String label, int key, int textColor,
      boolean round, int glyph) {
    KeyButton button = new KeyButton(label, key, glyph);
    style(button, textColor, round);
    keys.put(key, button);
    place(parent, button, Gravity.TOP | Gravity.LEFT);
    return button;
  }

  /** Applies the shared text, size and background look to a button. */
  private void style(Button button, int textColor, boolean round) {
    button.setAllCaps(false);
    button.setTextColor(textColor);
    button.setSingleLine();
    button.setEllipsize(TextUtils.TruncateAt.END);
    button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    button.setTextSize(13f);
    button.setAutoSizeTextTypeUniformWithConfiguration(
        10, 14, 1, TypedValue.COMPLEX_UNIT_SP);
    button.setGravity(Gravity.CENTER);
    button.setPadding(dp(3), 0, dp(3), 0);
    // Both the TextView and View minimums are zeroed so the default button minimum cannot override
    // the small sizes set in onMeasure.
    button.setMinWidth(0);
    button.setMinHeight(0);
    button.setMinimumWidth(0);
    button.setMinimumHeight(0);
    button.setSoundEffectsEnabled(false);
    button.setFocusable(false);
    GradientDrawable fill = new GradientDrawable();
    GradientDrawable mask = new GradientDrawable();
    if (round) {
      fill.setShape(GradientDrawable.OVAL);
      mask.setShape(GradientDrawable.OVAL);
    } else {
      fill.setCornerRadius(dp(13));
      mask.setCornerRadius(dp(13));
    }
    fill.setColor(PANEL);
    fill.setStroke(dp(1), textColor == GOLD ? GOLD : OUTLINE);
    mask.setColor(0xffffffff);
    // The mask has the same shape as the fill, keeping the ripple inside the oval or rounded
    // rectangle.
    button.setBackground(
        new RippleDrawable(ColorStateList.valueOf(0x6669dfd3), fill, mask));
  }

  private int dp(int value) {
    // Rounds to whole pixels; at density 2.75, dp(12) gives 33.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /**
   * left and top are offsets from the anchored edges: under RIGHT gravity left becomes the right
   * margin, and under BOTTOM gravity top becomes the bottom margin.
   */
  private static void size(View view, int width, int height, int gravity,
      int left, int top) {
    // Assumes the view was added with FrameLayout parameters, as place() does.
    LayoutParams params = (LayoutParams) view.getLayoutParams();
    params.width = width;
    params.height = height;
    params.gravity = gravity;
    int align = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
    int anchor = gravity & Gravity.VERTICAL_GRAVITY_MASK;
    params.setMargins(align == Gravity.RIGHT ? 0 : left,
        anchor == Gravity.BOTTOM ? 0 : top,
        align == Gravity.RIGHT ? left : 0,
        anchor == Gravity.BOTTOM ? top : 0);
  }

  /** Sizes and positions every control from the space left inside the padding. */
  @Override
  protected void onMeasure(int widthSpec, int heightSpec) {
    int width = MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight();
    int height = MeasureSpec.getSize(heightSpec) - getPaddingTop() - getPaddingBottom();
    int pad = dp(12), gap = dp(8), minimum = dp(48);
    // Button side fits six buttons, five gaps and two pads across, and three buttons plus two
    // minimum rows, two gaps and two pads down, clamped to 36 to 52 dp; at density 1 with 800 by
    // 400 the limits are 122 and 88, so 52 is used.
    int maxSize = Math.max(dp(36), Math.min(dp(52),
        Math.min((width - 2 * pad - 5 * gap) / 6,
            (height - 2 * pad - 2 * minimum - 2 * gap) / 3)));
    int step = maxSize + gap;
    int group = 3 * maxSize + 2 * gap;
    size(directions, group, group, Gravity.BOTTOM | Gravity.LEFT, pad, pad);
    size(faces, group, group, Gravity.BOTTOM | Gravity.RIGHT, pad, pad);
    // The direction pad uses step for its dead zone.
    directions.step = step;
    for (int i = 0; i < 4; i++) {
      // Places up at (step, 0), right at (2·step, step), down at (step, 2·step) and left at (0,
      // step), leaving the centre cell of the 3×3 grid empty.
      int x = i == 1 ? 2 * step : i == 3 ? 0 : step;
      int y = i == 0 ? 0 : i == 2 ? 2 * step : step;
      size(keys.get(DIRECTION_KEYS[i]), maxSize, maxSize, Gravity.TOP | Gravity.LEFT, x, y);
      size(keys.get(FACE_KEYS[i]), maxSize, maxSize, Gravity.TOP | Gravity.LEFT, x, y);
    }
    int shoulderWidth = Math.min(dp(74), group);
    // A bottom margin of group + pad puts each shoulder button's lower edge on the top edge of its
    // cluster.
    int shoulderTop = group + pad;
    size(leftShoulder, shoulderWidth, minimum, Gravity.BOTTOM | Gravity.LEFT, pad, shoulderTop);
    size(rightShoulder, shoulderWidth, minimum, Gravity.BOTTOM | Gravity.RIGHT, pad, shoulderTop);

    int menuWidth = dp(59), menuGap = dp(4);
    // True when Select's left edge, menuWidth + menuGap left of the middle, clears the direction
    // pad; at density 1 with group 172 this needs a width of 494 or more.
    boolean centre = width >= 2 * (shoulderTop + menuWidth + menuGap);
    // Centred pairs sit at the bottom between the clusters; otherwise tall screens put them above
    // the shoulders and short ones below the top row.
    int menuTop = centre ? pad
        : height >= dp(310) ? shoulderTop + minimum + gap : minimum + 2 * pad;
    int menuGravity = centre || height >= dp(310) ? Gravity.BOTTOM : Gravity.TOP;
    int middle = width / 2;
    size(select, menuWidth, minimum, menuGravity | Gravity.LEFT,
        middle - menuWidth - menuGap, menuTop);
    size(start, menuWidth, minimum, menuGravity | Gravity.LEFT, middle + menuGap, menuTop);

    size(toggle, dp(112), minimum, Gravity.TOP | Gravity.RIGHT, pad, pad);
    size(tools, dp(60), minimum, Gravity.TOP | Gravity.LEFT, pad, pad);
    int shortcutWidth = dp(70), shortcutStep = shortcutWidth + gap;
    // Four columns in one row when wide, else two by two; rows = 4 / columns relies on exactly
    // four shortcut keys.
    int columns = width >= dp(500) ? 4 : 2, rows = 4 / columns;
    size(shortcuts, columns * shortcutStep - gap, rows * (minimum + gap) - gap,
        Gravity.TOP | Gravity.LEFT, pad, pad + minimum + gap);
    for (int i = 0; i < shortcutKeys.length; i++) {
      int column = i % columns, row = i / columns;
      size(shortcutKeys[i], shortcutWidth, minimum, Gravity.TOP | Gravity.LEFT,
          column * shortcutStep, row * (minimum + gap));
    }
    // Runs after all layout parameters change so FrameLayout measures children at their new sizes.
    super.onMeasure(widthSpec, heightSpec);
  }

  /**
   * Follows one pointer and turns its offset from the pad centre into a 4-bit direction mask.
   */
  private final class DirectionPad extends FrameLayout {
    /**
     * pointer is -1 when no finger is tracked; mask bits follow DIRECTION_KEYS order.
     */
    private int pointer = -1, mask, step;

    DirectionPad(Context context) {
      super(context);
      String[] labels = {"Up", "Right", "Down", "Left"};
      for (int i = 0; i < 4; i++) {
        makeKey(this, labels[i], DIRECTION_KEYS[i], TEAL, false, i + 1);
      }
    }

    void clearPointer() {
      pointer = -1;
      mask = 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
      // Intercepting on ACTION_DOWN sends the gesture to the pad itself, so the arrow buttons only
      // show the pressed state that change() sets.
      return event.getActionMasked() == MotionEvent.ACTION_DOWN;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
      int action = event.getActionMasked();
      int index = event.getActionIndex();
      // Only the first finger is tracked; later fingers on the pad are ignored.
      if (action == MotionEvent.ACTION_DOWN) pointer = event.getPointerId(index);
      // Another finger lifting does not release the pad; only the tracked one, a full up or a
      // cancel does.
      if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP ||
          (action == MotionEvent.ACTION_POINTER_UP && event.getPointerId(index) == pointer)) {
        update(0);
        clearPointer();
        return true;
      }
      int active = event.findPointerIndex(pointer);
      // The tracked id is absent, for example after releaseAll cleared it mid-gesture, so the rest
      // of that gesture is ignored.
      if (active == -1) return true;
      float dx = event.getX(active) - getWidth() / 2f;
      float dy = event.getY(active) - getHeight() / 2f;
      float dead = step / 2f;
      // Each axis has a dead zone of half a step; with step 60, a touch at dx 40, dy -35 gives up
      // | right = 3, pressing both.
      int next = (dy < -dead ? 1 : dy > dead ? 4 : 0) | (dx > dead ? 2 : dx < -dead ? 8 : 0);
      update(next);
      return true;
    }

    private void update(int next) {
      // XOR keeps only the bits that differ, so only directions that changed get change() calls,
      // and their pending pulses are cancelled so one cannot release a direction now held by
      // touch.
      int changed = mask ^ next;
      for (int i = 0; i < DIRECTION_KEYS.length; i++) {
        int bit = 1 << i;
        if ((changed & bit) != 0) {
          keys.get(DIRECTION_KEYS[i]).cancelPulse();
          change(DIRECTION_KEYS[i], (next & bit) != 0);
        }
      }
      mask = next;
    }
  }

  /** Pulses the key briefly on non-touch clicks but releases it on touch-up. */
  private final class KeyButton extends Button {
    final int key;
    private final Runnable endPulse;
    /**
     * Set only while a touch-up calls performClick, so the click listener does not pulse a key
     * that touch already pressed and released.
     */
    private boolean touchClick;

    KeyButton(String label, int key, int glyph) {
      super(TouchControls.this.getContext());
      this.key = key;
      endPulse = () -> change(key, false);
      setContentDescription(label);
      setText(glyph == 0 ? label : DIRECTION_GLYPHS[glyph - 1]);
      setOnClickListener(view -> {
        // A non-touch click presses the key and releases it 70 ms later, unless the key is already
        // held.
        if (!touchClick && !held.contains(key)) {
          change(key, true);
          postDelayed(endPulse, 70);
        }
      });
    }

    void cancelPulse() {
      removeCallbacks(endPulse);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
      // Moves are ignored, so a finger sliding off the button keeps the key held until it lifts or
      // the gesture is cancelled.
      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN -> {
          cancelPulse();
          change(key, true);
        }
        case MotionEvent.ACTION_UP -> {
          change(key, false);
          // The flag is set before and cleared after performClick, so only this one click skips
          // the pulse.
          touchClick = true;
          performClick();
          touchClick = false;
        }
        case MotionEvent.ACTION_CANCEL -> change(key, false);
      }
      return true;
    }
  }
}
