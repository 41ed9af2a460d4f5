/*
 * Static meeting point between the audio processor and React Native code. The processor posts
 * frames through onFrame, and getLatestBands returns the newest bands as a map. generation is
 * bumped on every attach, detach, enable change and processor reset, which clears the stored
 * bands, and onFrame drops frames tagged with an older generation. While enabled, the attached
 * player's audio offload preference is saved and replaced with one that turns offload off. It is
 * restored on disable.
 */
package app.spectrum;

import android.os.SystemClock;

import androidx.media3.common.TrackSelectionParameters.AudioOffloadPreferences;
import androidx.media3.exoplayer.ExoPlayer;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

public abstract class SpectrumBridge {
  public static volatile boolean enabled;
  public static volatile int generation;
  private static ExoPlayer player;
  private static AudioOffloadPreferences savedParams;
  private static float[] latestBands;
  private static long latestBandsTime;
  private static long frameCount;

  public static void attach(ExoPlayer exoPlayer) {
    player = exoPlayer;
    savedParams = null;
    bumpGeneration();
    if (enabled) applyParameters();
  }

  public static void detach() {
    player = null;
    savedParams = null;
    bumpGeneration();
  }

  public static synchronized void bumpGeneration() {
    generation++;
    // Clearing the bands means nothing from before the bump can be returned, even if no new frame
    // arrives.
    latestBands = null;
  }

  public static synchronized void onFrame(SpectrumAnalyzer.SpectrumFrame frame, int sourceGeneration) {
    // A frame from a processor that has not yet seen the latest bump is ignored.
    if (!enabled || sourceGeneration != generation) return;
    latestBands = frame.bands;
    latestBandsTime = SystemClock.elapsedRealtime();
    frameCount++;
  }

  public static synchronized WritableMap getLatestBands() {
    if (!enabled) return null;
    ExoPlayer current = player;
    if (current == null || !current.isPlaying()
        || latestBands == null || SystemClock.elapsedRealtime() - latestBandsTime > 180) {
      return null;
    }
    WritableArray values = Arguments.createArray();
    for (float value : latestBands) values.pushDouble(value);
    WritableMap result = Arguments.createMap();
    // The accepted-frame count lets the caller tell new bands from a repeat of the same ones.
    result.putDouble("sequence", frameCount);
    result.putArray("bands", values);
    return result;
  }

  public static void setEnabled(boolean value) {
    if (enabled == value) return;
    enabled = value;
    bumpGeneration();
    applyParameters();
  }

  // While enabled, the player's preferences are saved and replaced by ones
  // with offload disabled; they are restored once disabled.
  private static void applyParameters() {
    if (player == null) return;
    if (enabled) {
      // Saved only when nothing is saved yet, so reapplying while enabled keeps the preference
      // that was in place before the first change.
      if (savedParams == null) savedParams = player.getTrackSelectionParameters().audioOffloadPreferences;
      player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
          .setAudioOffloadPreferences(new AudioOffloadPreferences.Builder()
              .setAudioOffloadMode(AudioOffloadPreferences.AUDIO_OFFLOAD_MODE_DISABLED).build())
          .build());
    } else if (savedParams != null) {
      player.setTrackSelectionParameters(
          player.getTrackSelectionParameters().buildUpon().setAudioOffloadPreferences(savedParams).build());
      savedParams = null;
    }
  }
}
