/*
 * The on-screen lyric overlay: a small window above other apps showing the current line with up
 * to two extended lines beneath it and the metadata (such as the title) above. start adds the
 * window with its first look read from the bundle under its setters' names; release removes it.
 * A line wider than the overlay scrolls across it; pause, resume and setSpeed hold, continue and
 * scale that motion. Dragging the window moves it and reports "set-position" with its x and y.
 */
package com.lorvoto.music.lyric;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * root is non-null exactly while the window is shown. The view setters return early without it, so
 * calls made before start or after release are dropped, while setSpeed and setMetadata keep their
 * values either way.
 */
public class LyricEngine {
    private static final int HIGHLIGHT_COLOR = Color.rgb(0xFF, 0xD5, 0x4F);
    private static final int TEXT_COLOR = Color.WHITE;
    private static final int SOLID_BACKGROUND = Color.argb(0xCC, 0x20, 0x20, 0x20);
    /**
     * Indexed by setStyleIndex after wrapping the index into 0..3.
     */
    private static final int[] STYLES = {Typeface.NORMAL, Typeface.BOLD, Typeface.ITALIC, Typeface.BOLD_ITALIC};
    /** Scrolling speed of a long line at speed 1, in dp per second. */
    private static final float SCROLL_DP_PER_SECOND = 40f;
    /**
     * One scroll step is taken every 16 ms.
     */
    private static final long FRAME_MS = 16;

    private final ReactApplicationContext context;
    private final LyricEventEmitter emitter;
    /**
     * Bound to the main looper, so every scroll frame runs on the thread that owns the overlay's
     * views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final WindowManager windowManager;
    /**
     * Insertion order is kept, so the joined text lists names in the order they were first set,
     * and replacing a value keeps its place.
     */
    private final Map<String, String> metadata = new LinkedHashMap<>();
    /**
     * A single Runnable instance, so removeCallbacks cancels exactly the frames that were posted.
     */
    private final Runnable scrollFrame = this::scrollFrame;

    LinearLayout root;
    TextView metadataView;
    /** The current line, then the two lines beneath it. */
    final TextView[] lineViews = new TextView[3];
    /**
     * Kept after start so the drag listener can change x and y and hand them back to the window
     * manager.
     */
    private WindowManager.LayoutParams params;
    private boolean paused;
    private float speed = 1f;

    LyricEngine(ReactApplicationContext context, LyricEventEmitter emitter) {
        this.context = context;
        this.emitter = emitter;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * A second start while the window exists is ignored. The setters below run after root is
     * built, so their root checks pass; numbers are read as doubles and truncated, with defaults
     * such as text size 18 and alignment 1 (centred).
     */
    public void start(Bundle info) {
        if (root != null) return;
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        metadataView = newText(0.7f);
        root.addView(metadataView);
        for (int i = 0; i < lineViews.length; i++) {
            lineViews[i] = newText(i == 0 ? 1f : 0.8f);
            root.addView(lineViews[i]);
        }
        root.setOnTouchListener(new DragListener());
        // Full width and content height; the overlay type puts it above other apps, not focusable
        // leaves key input to the app below, and no-limits lets a drag carry it past the screen
        // edges.
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        // With top-start gravity, x and y are offsets from the top-left corner, which is what the
        // drag listener changes.
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = (int) info.getDouble("x", 0);
        params.y = (int) info.getDouble("y", 0);
        setTextSize((float) info.getDouble("textSize", 18));
        setAlignment((int) info.getDouble("alignment", 1));
        setStyleIndex((int) info.getDouble("styleIndex", 0));
        setHighlight(info.getBoolean("highlight", true));
        setTranslucent(info.getBoolean("translucent", false));
        speed = (float) info.getDouble("speed", 1);
        windowManager.addView(root, params);
        restartScroll();
    }

    /**
     * Pending frames are removed even when there is no window. Clearing root makes later setters
     * no-ops and lets the next start build a new window.
     */
    public void release() {
        handler.removeCallbacks(scrollFrame);
        if (root == null) return;
        windowManager.removeView(root);
        root = null;
    }

    /**
     * Always posts, even from the main thread, so the action runs after the current message
     * finishes.
     */
    public void runOnUiThread(Runnable action) {
        handler.post(action);
    }

    /**
     * Takes the first two extended lyrics as strings and uses an empty string for any that are
     * missing. For example, ["a"] gives lines "a" and "", so the third view is hidden.
     */
    public void updateLine(String text, ArrayList extended) {
        String first = extended != null && extended.size() > 0 ? String.valueOf(extended.get(0)) : "";
        String second = extended != null && extended.size() > 1 ? String.valueOf(extended.get(1)) : "";
        setLyricText(text, first, second);
    }

    public void setLyricText(String line0, String line1, String line2) {
        if (root == null) return;
        String[] texts = {line0, line1, line2};
        for (int i = 0; i < lineViews.length; i++) {
            lineViews[i].setText(texts[i] == null ? "" : texts[i]);
            // The current line stays visible even when empty; only the two lines beneath it
            // collapse when blank.
            lineViews[i].setVisibility(TextUtils.isEmpty(texts[i]) && i > 0 ? TextView.GONE : TextView.VISIBLE);
            // New text starts unscrolled.
            lineViews[i].scrollTo(0, 0);
        }
        restartScroll();
    }

    /**
     * Only sets the flag; the next frame sees it and stops posting itself, and resume starts a new
     * chain.
     */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        restartScroll();
    }

    /**
     * Applies from the next frame's step; no frame is reposted.
     */
    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /**
     * A null or empty value removes the name. With title "A" and artist "B", the metadata view
     * shows "A · B", and it is hidden when nothing is left.
     */
    public void setMetadata(String name, String value) {
        if (value == null || value.isEmpty()) metadata.remove(name);
        else metadata.put(name, value);
        if (root != null) {
            metadataView.setText(TextUtils.join(" · ", metadata.values()));
            metadataView.setVisibility(metadata.isEmpty() ? TextView.GONE : TextView.VISIBLE);
        }
    }

    public void setStyleIndex(int index) {
        if (root == null) return;
        // floorMod keeps negative indices in range: -1 maps to BOLD_ITALIC and 5 maps to BOLD.
        int style = STYLES[Math.floorMod(index, STYLES.length)];
        for (TextView view : lineViews) view.setTypeface(Typeface.DEFAULT, style);
    }

    public void setHighlight(boolean enabled) {
        // Only the current line gets the highlight colour.
        if (root != null) lineViews[0].setTextColor(enabled ? HIGHLIGHT_COLOR : TEXT_COLOR);
    }

    public void setTranslucent(boolean enabled) {
        if (root != null) root.setBackgroundColor(enabled ? Color.TRANSPARENT : SOLID_BACKGROUND);
    }

    public void setTextSize(float size) {
        if (root == null) return;
        // Metadata is drawn at 0.7 and the lower lines at 0.8 of the size: a size of 20 gives 14
        // for the metadata, 20 for the current line and 16 for each lower line.
        metadataView.setTextSize(size * 0.7f);
        for (int i = 0; i < lineViews.length; i++) lineViews[i].setTextSize(i == 0 ? size : size * 0.8f);
    }

    public void setAlignment(int alignment) {
        if (root == null) return;
        // 0 aligns to the start, 2 to the end, and any other value centres.
        int gravity = alignment == 0 ? Gravity.START : alignment == 2 ? Gravity.END : Gravity.CENTER_HORIZONTAL;
        metadataView.setGravity(gravity);
        for (TextView view : lineViews) view.setGravity(gravity);
    }

    private TextView newText(float scale) {
        TextView view = new TextView(context);
        // Single-line text that scrolls horizontally overflows instead of wrapping, which is what
        // scrollFrame measures and moves.
        view.setSingleLine(true);
        view.setHorizontallyScrolling(true);
        view.setTextColor(TEXT_COLOR);
        view.setTextSize(18 * scale);
        return view;
    }

    /**
     * Removing before posting keeps at most one chain of frames running.
     */
    private void restartScroll() {
        handler.removeCallbacks(scrollFrame);
        handler.post(scrollFrame);
    }

    /**
     * Scrolls the current line across the overlay while it is wider, then starts it over; frames
     * stop while paused or when the line fits.
     */
    private void scrollFrame() {
        if (root == null || paused) return;
        TextView line = lineViews[0];
        // Text width minus view width, in pixels; a positive value means the line does not fit.
        float overflow = line.getPaint().measureText(line.getText().toString()) - line.getWidth();
        if (overflow <= 0) return;
        // Before layout the width is 0 or there is no layout, so no step is taken, but frames keep
        // being posted until the line is laid out.
        if (line.getWidth() > 0 && line.getLayout() != null) {
            // the text starts at its line's left edge, wherever the alignment put it
            int left = (int) line.getLayout().getLineLeft(0);
            // At speed 1 and density 2: 40 * 1 * 16 / 1000 * 2 = 1.28, which rounds to 1 px per
            // frame. The max below keeps at least one pixel per frame for any speed.
            float step = SCROLL_DP_PER_SECOND * speed * FRAME_MS / 1000f
                    * context.getResources().getDisplayMetrics().density;
            // Starting from at least left means a scroll reset to 0 jumps to where the text
            // begins.
            int next = Math.max(line.getScrollX(), left) + Math.max(1, Math.round(step));
            // Past the end the line goes back to its start: with left 0 and overflow 100, a step
            // from 100 to 101 returns it to 0.
            line.scrollTo(next > left + overflow ? left : next, 0);
        }
        handler.postDelayed(scrollFrame, FRAME_MS);
    }

    /**
     * Offsets are measured in raw screen coordinates from the touch-down point, because the window
     * moves under the finger and view-local coordinates would shift with it.
     */
    private class DragListener implements android.view.View.OnTouchListener {
        private float downX;
        private float downY;
        private int startX;
        private int startY;

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(android.view.View view, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    downY = event.getRawY();
                    startX = params.x;
                    startY = params.y;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    params.x = startX + Math.round(event.getRawX() - downX);
                    params.y = startY + Math.round(event.getRawY() - downY);
                    windowManager.updateViewLayout(root, params);
                    return true;
                // The position is reported once per gesture, on release; a cancelled gesture falls
                // through to the default branch and reports nothing.
                case MotionEvent.ACTION_UP:
                    WritableMap position = Arguments.createMap();
                    position.putInt("x", params.x);
                    position.putInt("y", params.y);
                    emitter.emit(emitter.setPositionEvent, position);
                    return true;
                default:
                    return false;
            }
        }
    }
}
