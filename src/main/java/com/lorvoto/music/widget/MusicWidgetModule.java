package com.lorvoto.music.widget;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Lets JavaScript push the playing track, lyric line, progress and theme to the home-screen
 * widgets; each call is broadcast to the widget providers.
 */
public class MusicWidgetModule extends ReactContextBaseJavaModule {

    public MusicWidgetModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "MusicWidget";
    }

    @ReactMethod
    public void updateTrackInfo(String title, String artist, boolean isPlaying, String artworkUrl) {
        MusicWidgetBaseProvider.broadcastTrackInfo(getReactApplicationContext(), title, artist, isPlaying, artworkUrl);
    }

    @ReactMethod
    public void updateLyric(String lyric) {
        MusicWidgetBaseProvider.broadcastLyric(getReactApplicationContext(), lyric);
    }

    @ReactMethod
    public void updateProgress(double progress) {
        MusicWidgetBaseProvider.broadcastProgress(getReactApplicationContext(), (int) progress);
    }

    @ReactMethod
    public void updateTheme(boolean isDark) {
        MusicWidgetBaseProvider.broadcastTheme(getReactApplicationContext(), isDark);
    }
}
