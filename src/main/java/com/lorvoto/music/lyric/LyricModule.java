/*
 * The React Native module of the lyric package ("Lyric"). It makes one LyricController, showing
 * both lines at speed 1, and gives JavaScript each of its calls plus the player's setLyric, play
 * and pause. Calls run on the main thread, where the overlay and the player's timer live.
 */
package com.lorvoto.music.lyric;

import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.util.ArrayList;
import java.util.List;

/**
 * A thin pass-through: each JavaScript method forwards to the controller on the main thread, and
 * none of them except start hands back a result.
 */
public class LyricModule extends ReactContextBaseJavaModule {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One controller lives for the module's whole life and is destroyed in invalidate.
     */
    final LyricController controller;

    public LyricModule(ReactApplicationContext reactContext) {
        super(reactContext);
        controller = new LyricController(reactContext, true, true, 1f);
    }

    @Override
    public String getName() {
        return "Lyric";
    }

    /**
     * The controller is destroyed before the superclass tears down the module when React discards
     * it.
     */
    @Override
    public void invalidate() {
        controller.destroy();
        super.invalidate();
    }

    /**
     * On the main thread the action runs at once, synchronously; from any other thread it is
     * posted, so calls arriving from one thread run in the order they came.
     */
    private void onMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) action.run();
        else mainHandler.post(action);
    }

    @ReactMethod
    public void start(ReadableMap info, Promise promise) {
        // The map is turned into a Bundle inside the posted action, and the promise goes to the
        // controller to settle.
        onMain(() -> controller.start(Arguments.toBundle(info), promise));
    }

    @ReactMethod
    public void release() {
        onMain(controller::release);
    }

    @ReactMethod
    public void setLyric(String lyric, ReadableArray extendedLyrics) {
        // The array is copied on the calling thread before posting; each element becomes its
        // String.valueOf form, and a null array gives an empty list.
        List<String> extended = new ArrayList<>();
        if (extendedLyrics != null) {
            for (Object text : extendedLyrics.toArrayList()) extended.add(String.valueOf(text));
        }
        onMain(() -> controller.setLyric(lyric, extended));
    }

    @ReactMethod
    public void play(double timeMs) {
        // JavaScript numbers arrive as doubles and the fraction is dropped: 1234.9 plays from 1234
        // ms.
        onMain(() -> controller.play((long) timeMs));
    }

    @ReactMethod
    public void pause() {
        onMain(controller::pause);
    }

    @ReactMethod
    public void pausePlayback() {
        onMain(controller::pausePlayback);
    }

    @ReactMethod
    public void resumePlayback() {
        onMain(controller::resumePlayback);
    }

    @ReactMethod
    public void stopPlayback() {
        onMain(controller::stopPlayback);
    }

    @ReactMethod
    public void setSpeed(float speed) {
        onMain(() -> controller.setSpeed(speed));
    }

    @ReactMethod
    public void setDisplayLines(String title, String firstLine, String secondLine) {
        onMain(() -> controller.setDisplayLines(title, firstLine, secondLine));
    }

    @ReactMethod
    public void setShowFirstLine(boolean enabled) {
        onMain(() -> controller.setShowFirstLine(enabled));
    }

    @ReactMethod
    public void setShowSecondLine(boolean enabled) {
        onMain(() -> controller.setShowSecondLine(enabled));
    }

    @ReactMethod
    public void setMetadata(String name, String value) {
        onMain(() -> controller.setMetadata(name, value));
    }

    @ReactMethod
    public void setStyleIndex(int index) {
        onMain(() -> controller.setStyleIndex(index));
    }

    @ReactMethod
    public void setLyricText(String line0, String line1, String line2) {
        onMain(() -> controller.setLyricText(line0, line1, line2));
    }

    @ReactMethod
    public void setLyricEnabled(boolean enabled) {
        // Enabling or disabling the lyric is forwarded like the other setters; what it shows is
        // decided by the controller.
        onMain(() -> controller.setLyricEnabled(enabled));
    }

    @ReactMethod
    public void setExtendedJsEnabled(boolean enabled) {
        onMain(() -> controller.setExtendedJsEnabled(enabled));
    }

    @ReactMethod
    public void setHighlight(boolean enabled) {
        onMain(() -> controller.setHighlight(enabled));
    }

    @ReactMethod
    public void setTranslucent(boolean enabled) {
        onMain(() -> controller.setTranslucent(enabled));
    }

    @ReactMethod
    public void setTextSize(float size) {
        onMain(() -> controller.setTextSize(size));
    }

    @ReactMethod
    public void setAlignment(int alignment) {
        onMain(() -> controller.setAlignment(alignment));
    }
}
