package com.lorvoto.music;

import com.facebook.react.ReactActivity;

/**
 * The app's launcher activity: React Native shows the JavaScript component named here. Widget
 * taps on the body and artwork open it.
 */
public class MainActivity extends ReactActivity {
    @Override
    protected String getMainComponentName() {
        return "Music";
    }
}
