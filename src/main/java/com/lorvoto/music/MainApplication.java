/*
 * Gives React Native this project's six native packages, always in the same order, through
 * getPackages.
 */
package com.lorvoto.music;

import android.app.Application;

import com.facebook.react.ReactPackage;
import com.lorvoto.music.glass.GlassPackage;
import com.lorvoto.music.lanserver.LanServerPackage;
import com.lorvoto.music.lyric.LyricPackage;
import com.lorvoto.music.qr.QrScanPackage;
import com.lorvoto.music.recorder.AudioRecorderPackage;
import com.lorvoto.music.widget.MusicWidgetPackage;

import java.util.Arrays;
import java.util.List;

/**
 * The app: hands React Native the native packages of this project.
 */
public class MainApplication extends Application {
    /**
     * Each call builds new package instances; Arrays.asList returns a fixed-size list, so callers
     * cannot add or remove packages.
     */
    public List<ReactPackage> getPackages() {
        return Arrays.asList(
                new GlassPackage(),
                new LyricPackage(),
                new AudioRecorderPackage(),
                new MusicWidgetPackage(),
                new LanServerPackage(),
                new QrScanPackage());
    }
}
