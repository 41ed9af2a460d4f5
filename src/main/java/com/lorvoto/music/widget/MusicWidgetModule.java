/*
 * Carries data both ways between JavaScript and the home-screen widgets. The four update methods
 * pass their arguments straight to MusicWidgetBaseProvider's static broadcast helpers. A receiver
 * registered in the constructor and removed in invalidate turns the three widget button broadcasts
 * into "widgetButtonPress" events, so presses reach JavaScript only between those two calls.
 */
package com.lorvoto.music.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * Lets JavaScript push the playing track, lyric line, progress and theme to the home-screen
 * widgets; each call is broadcast to the widget providers. While the module lives, the widgets'
 * button presses (the providers' INTERNAL_ broadcasts) reach JavaScript as "widgetButtonPress"
 * events whose "button" is "prev", "playPause" or "next".
 */
public class MusicWidgetModule extends ReactContextBaseJavaModule {

    private final BroadcastReceiver buttonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The button comes from the action's suffix: INTERNAL_PREV gives "prev", INTERNAL_NEXT
            // gives "next", and anything else the filter lets in, which is only
            // INTERNAL_PLAY_PAUSE, gives "playPause".
            String action = intent.getAction();
            WritableMap event = Arguments.createMap();
            event.putString("button", action.endsWith("INTERNAL_PREV") ? "prev"
                    : action.endsWith("INTERNAL_NEXT") ? "next" : "playPause");
            // Sent through the device event emitter, so JavaScript listens by event name and needs
            // no view.
            getReactApplicationContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("widgetButtonPress", event);
        }
    };

    public MusicWidgetModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // The filter holds exactly the three actions the suffix test in the receiver tells apart.
        IntentFilter filter = new IntentFilter();
        filter.addAction("OMG.Milky.Music.widget.INTERNAL_PREV");
        filter.addAction("OMG.Milky.Music.widget.INTERNAL_PLAY_PAUSE");
        filter.addAction("OMG.Milky.Music.widget.INTERNAL_NEXT");
        // The presses are package-local broadcasts, so the receiver is not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The three-argument form with an export flag exists only from API 33, so older levels
            // take the two-argument call.
            reactContext.registerReceiver(buttonReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            reactContext.registerReceiver(buttonReceiver, filter);
        }
    }

    @Override
    public void invalidate() {
        // Removes the one registration made in the constructor; after this no button press reaches
        // JavaScript.
        getReactApplicationContext().unregisterReceiver(buttonReceiver);
        super.invalidate();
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
        // The cast truncates toward zero, so a progress of 42.9 from JavaScript becomes 42.
        MusicWidgetBaseProvider.broadcastProgress(getReactApplicationContext(), (int) progress);
    }

    @ReactMethod
    public void updateTheme(boolean isDark) {
        MusicWidgetBaseProvider.broadcastTheme(getReactApplicationContext(), isDark);
    }
}
