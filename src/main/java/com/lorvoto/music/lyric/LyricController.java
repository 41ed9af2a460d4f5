/*
 * Sends the current lyric line to two outputs: an on-screen overlay through LyricEngine, and a
 * JavaScript "lyric-line-play" event. start creates the engine and marks the controller loaded.
 * The LyricPlayerBase overrides onLyricsLoaded and onLineChanged then feed lines through showLine
 * into dispatchLine. Flags choose the outputs: loaded gates the overlay, the two JS flags gate
 * events, and active records whether any output is wanted. A screen receiver registered at
 * construction suspends the base class while the screen is off and replays the current line when
 * it comes back, unless a JS output is on.
 */
package com.lorvoto.music.lyric;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class LyricController extends LyricPlayerBase {

    /**
     * Created by start or by screen-on and set back to null by release. Every forwarding setter
     * does nothing while it is null.
     */
    LyricEngine player = null;
    /**
     * Set when start succeeds or a JS flag is turned on, and cleared only by stopWhenIdle. While
     * it is false, screen-off suspends nothing and pushDisplayLines and stopPlayback do nothing.
     */
    boolean active = false;
    /**
     * Keeps the last index given to showLine, even when out of range, so screen-on replays the
     * same line or the same blank.
     */
    int currentIndex = 0;
    /**
     * Each element is read as a HashMap holding a "text" String and an "extendedLyrics" ArrayList.
     * onLyricsLoaded replaces the whole list.
     */
    List lyricLines = new ArrayList<>();
    /**
     * Set by start and cleared by release; dispatchLine updates the overlay only while it is true.
     */
    boolean loaded = false;

    boolean jsEventsEnabled = false;
    boolean extendedJsEnabled = false;
    /**
     * Follows the last screen broadcast. While it is true, dispatchLine skips the overlay but
     * still emits JS events.
     */
    boolean screenOff = false;

    String title = "";
    String firstLine = "";
    String secondLine = "";
    ReactApplicationContext reactContext;
    boolean showFirstLine;
    boolean showSecondLine;
    private BroadcastReceiver screenReceiver;

    /**
     * The receiver is registered at once, so screen events can arrive before start; they are
     * ignored until active is set.
     */
    LyricController(ReactApplicationContext context, boolean showFirstLine, boolean showSecondLine, float speed) {
        reactContext = context;
        this.showFirstLine = showFirstLine;
        this.showSecondLine = showSecondLine;
        this.speed = speed;
        registerScreenReceiver();
    }

    private void handleScreenOff() {
        // Recorded before the guard, so the overlay stops updating even when suspension is
        // skipped.
        screenOff = true;
        if (keepsRunningWhileScreenOff()) return;
        setSuspended(true);
    }

    private void handleScreenOn() {
        screenOff = false;
        // A suspension set at screen-off is lifted even when a JS flag or release has since
        // changed keepsRunningWhileScreenOff.
        if (keepsRunningWhileScreenOff()) {
            setSuspended(false);
            return;
        }
        // Rebuilds the engine if release dropped it. If loaded is false the replay shows nothing,
        // because both JS flags are off whenever this path runs.
        if (player == null) {
            player = new LyricEngine(reactContext, eventEmitter);
        }
        player.runOnUiThread(this::reapplyCurrentLine);
    }

    /** True when screen-off must not suspend playback, nor screen-on replay the line. */
    private boolean keepsRunningWhileScreenOff() {
        return !active || jsEventsEnabled || extendedJsEnabled;
    }

    /**
     * Runs on the engine's UI thread from handleScreenOn. It shows the remembered line, then lifts
     * the suspension set by handleScreenOff.
     */
    private void reapplyCurrentLine() {
        showLine(currentIndex);
        setSuspended(false);
    }

    /** Stop active when lyric UI should not be shown otherwise. */
    private void stopWhenIdle() {
        if (!active) return;
        // Deactivates only when no output remains: the engine is not loaded and both JS flags are
        // off. For example, release with jsEventsEnabled true keeps active true, so events
        // continue.
        if (!loaded && !jsEventsEnabled && !extendedJsEnabled) {
            active = false;
            stopTimer();
        }
    }

    /**
     * Publishes the title with up to two lines, skipping any line that is hidden or empty. With
     * showFirstLine true and "A", and showSecondLine true and "", the list is ["A"].
     */
    private void pushDisplayLines() {
        if (!active) return;
        ArrayList lines = new ArrayList(2);
        if (showFirstLine && !"".equals(firstLine)) lines.add(firstLine);
        if (showSecondLine && !"".equals(secondLine)) lines.add(secondLine);
        super.publishLines(title, lines);
    }

    /**
     * Screen on and off broadcasts reach only receivers registered at runtime, so registration
     * happens on the React context here.
     */
    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        screenReceiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // requireNonNull throws on an intent without an action.
                        switch (Objects.requireNonNull(intent.getAction())) {
                            case Intent.ACTION_SCREEN_OFF:
                                {
                                    Log.d("Lyric", "ACTION_SCREEN_OFF");
                                    handleScreenOff();
                                    break;
                                }
                            case Intent.ACTION_SCREEN_ON:
                                {
                                    Log.d("Lyric", "ACTION_SCREEN_ON");
                                    handleScreenOn();
                                    break;
                                }
                        }
                    }
                };
        reactContext.registerReceiver(screenReceiver, filter);
    }

    /** Unregisters the screen receiver when the module goes away. */
    void destroy() {
        reactContext.unregisterReceiver(screenReceiver);
    }

    /** Single fan-out point: overlay + JS event. */
    private void dispatchLine(String text, ArrayList extended) {
        // The overlay is updated only while loaded, the screen is on and an engine exists. JS gets
        // the event whenever either JS flag is set, whatever the screen state.
        if (loaded && !screenOff && player != null) player.updateLine(text, extended);
        if (!jsEventsEnabled && !extendedJsEnabled) return;
        WritableMap event = Arguments.createMap();
        event.putString("text", text);
        // Converts the extended list into a bridge array for the event payload.
        event.putArray("extendedLyrics", Arguments.makeNativeArray(extended));
        // Non-null here, because enabling either JS flag creates the emitter.
        Objects.requireNonNull(eventEmitter).emit("lyric-line-play", event);
    }

    private void showLine(int index) {
        currentIndex = index;
        // Out-of-range indexes and null entries send a blank line with an empty extended list.
        // With 3 lines loaded, index 3 or -1 sends "".
        if (index >= 0 && index < lyricLines.size()) {
            HashMap entry = (HashMap) lyricLines.get(index);
            if (entry != null) {
                dispatchLine((String) entry.get("text"), (ArrayList) entry.get("extendedLyrics"));
                return;
            }
        }
        dispatchLine("", new ArrayList(0));
    }

    public void release() {
        // Does nothing unless loaded. Clearing loaded first lets stopWhenIdle deactivate when no
        // JS flag is on. The engine is then released and dropped, so the forwarding setters do
        // nothing until the next start or screen-on.
        if (!loaded) return;
        loaded = false;
        stopWhenIdle();
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * This and the other engine-forwarding setters return silently when no engine exists. The
     * value is not stored here, so a call made before start is lost.
     */
    public void pausePlayback() {
        if (player == null) return;
        player.pause();
    }

    public void stopPlayback() {
        // The timer always stops; the blank line is sent only while active.
        stopTimer();
        if (!active) return;
        showLine(-1);
    }

    public void setSpeed(float sp) {
        if (player == null) return;
        player.setSpeed(sp);
    }

    public void setDisplayLines(String title, String firstLine, String secondLine) {
        // The texts are stored even while inactive, so a later setExtendedJsEnabled(true)
        // publishes them.
        this.title = title;
        this.firstLine = firstLine;
        this.secondLine = secondLine;
        pushDisplayLines();
    }

    public void setMetadata(String name, String value) {
        if (player == null) return;
        player.setMetadata(name, value);
    }

    public void setStyleIndex(int slot) {
        if (player == null) return;
        player.setStyleIndex(slot);
    }

    public void setLyricText(String line0, String line1, String line2) {
        if (player == null) return;
        player.setLyricText(line0, line1, line2);
    }

    public void setLyricEnabled(boolean enabled) {
        // Returns early when the value is unchanged. Enabling does not publish display lines,
        // unlike setExtendedJsEnabled.
        if (jsEventsEnabled == enabled) return;
        jsEventsEnabled = enabled;
        if (enabled) {
            if (eventEmitter == null) {
                eventEmitter = new LyricEventEmitter(reactContext);
            }
            active = true;
        } else {
            stopWhenIdle();
        }
    }

    public void setHighlight(boolean enabled) {
        if (player == null) return;
        player.setHighlight(enabled);
    }

    public void setTranslucent(boolean enabled) {
        if (player == null) return;
        player.setTranslucent(enabled);
    }

    public void setTextSize(float size) {
        if (player == null) return;
        player.setTextSize(size);
    }

    public void setExtendedJsEnabled(boolean enabled) {
        // There is no unchanged-value guard, so enabling twice publishes the display lines twice.
        extendedJsEnabled = enabled;
        if (enabled) {
            if (eventEmitter == null) {
                eventEmitter = new LyricEventEmitter(reactContext);
            }
            active = true;
            pushDisplayLines();
        } else {
            stopWhenIdle();
        }
    }

    public void setAlignment(int alignment) {
        if (player == null) return;
        player.setAlignment(alignment);
    }

    public void start(Bundle info, Promise promise) {
        // Resolves at once while loaded. loaded is set before the engine starts; if player.start
        // throws, the promise is rejected and loaded and the engine are cleared, so a later start
        // tries again.
        if (loaded) {
            promise.resolve(null);
            return;
        }
        if (eventEmitter == null) {
            eventEmitter = new LyricEventEmitter(reactContext);
        }
        loaded = true;
        if (player == null) {
            player = new LyricEngine(reactContext, eventEmitter);
        }
        try {
            player.start(info);
        } catch (Exception e) {
            loaded = false;
            player = null;
            promise.reject(e);
            Log.e("Lyric", String.valueOf(e.getMessage()));
            return;
        }
        active = true;
        promise.resolve(null);
    }

    public void setShowSecondLine(boolean enabled) {
        // Publishes again at once, so the toggle takes effect without new text.
        showSecondLine = enabled;
        pushDisplayLines();
    }

    public void setShowFirstLine(boolean enabled) {
        showFirstLine = enabled;
        pushDisplayLines();
    }

    public void resumePlayback() {
        if (player == null) return;
        player.resume();
    }

    @Override
    public void onLineChanged(int index) {
        showLine(index);
    }

    @Override
    public void onLyricsLoaded(List lines) {
        lyricLines = lines;
        // Showing index -1 clears the previous line until the first onLineChanged.
        showLine(-1);
    }
}
