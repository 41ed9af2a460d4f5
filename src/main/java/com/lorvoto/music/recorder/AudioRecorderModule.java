/*
 * Records the microphone as AAC in an MPEG-4 file at a path chosen by JavaScript, one session at a
 * time. start builds, prepares and starts a recorder, then keeps it with the path. stop clears it,
 * stops it and hands back that path, so calls must alternate start, stop.
 */
package com.lorvoto.music.recorder;

import android.media.MediaRecorder;
import android.os.Build;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * 录音原生模块：把麦克风录到 JS 给出的文件（AAC / MP4），一次只录一段。
 */
public class AudioRecorderModule extends ReactContextBaseJavaModule {
    /** Non-null while recording; released and dropped by stop. */
    MediaRecorder recorder;
    private String outputPath;

    public AudioRecorderModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "AudioRecorder";
    }

    @ReactMethod
    public void start(String path, Promise promise) {
        // A start while a recorder is held is rejected, and the running recorder is left as it is.
        if (recorder != null) {
            promise.reject("E_BUSY", "already recording");
            return;
        }
        // The Context constructor exists only from API 31 (S); older levels use the no-argument
        // one.
        MediaRecorder next = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new MediaRecorder(getReactApplicationContext())
                : new MediaRecorder();
        // MediaRecorder needs this order (source, format, encoder and file, prepare, start); calls
        // out of order throw and land in the catch.
        try {
            next.setAudioSource(MediaRecorder.AudioSource.MIC);
            next.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            next.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            next.setOutputFile(path);
            next.prepare();
            next.start();
        } catch (Exception e) {
            // A failed setup releases the half-built recorder and leaves the field null, so start
            // can be retried.
            next.release();
            promise.reject("E_START", e.getMessage(), e);
            return;
        }
        recorder = next;
        outputPath = path;
        promise.resolve(null);
    }

    @ReactMethod
    public void stop(Promise promise) {
        MediaRecorder current = recorder;
        if (current == null) {
            promise.reject("E_NOT_RECORDING", "not recording");
            return;
        }
        // Cleared before stop, so the module is idle again even if stop throws.
        recorder = null;
        try {
            current.stop();
            promise.resolve(outputPath);
        } catch (Exception e) {
            promise.reject("E_STOP", e.getMessage(), e);
        } finally {
            // Runs after both resolve and reject.
            current.release();
        }
    }
}
