/*
 * Checks the recorder module against Robolectric's shadow MediaRecorder. start must record from
 * the microphone to the given path, and stop must resolve with that path and release the recorder.
 * Calling stop with nothing recording, or calling start twice, must be rejected. The test reads
 * the module's package-visible recorder field to inspect the shadow's state.
 */
package com.lorvoto.music.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {
  private AudioRecorderModule module;
  private String path;

  @Before
  public void setUp() throws Exception {
    module = (AudioRecorderModule) new AudioRecorderPackage()
        .createNativeModules(new ReactApplicationContext(RuntimeEnvironment.getApplication())).get(0);
    // createTempFile makes the file, so the path already exists before recording begins.
    path = File.createTempFile("take", ".m4a").getPath();
  }

  @Test
  public void recordsTheMicrophoneToTheGivenFile() {
    PromiseImpl started = new PromiseImpl();
    module.start(path, started);
    assertFalse(started.isRejected());
    // The recorder is kept in a local because stop clears the module's field, yet its shadow state
    // is still checked afterwards.
    MediaRecorder recorder = module.recorder;
    assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
    assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(recorder).getAudioSource());
    assertEquals(path, shadowOf(recorder).getOutputPath());

    PromiseImpl stopped = new PromiseImpl();
    module.stop(stopped);
    assertEquals(path, stopped.getValue());
    assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
    // With the field cleared after stop, a later start has to build a fresh recorder.
    assertNull(module.recorder);
  }

  @Test
  public void stopBeforeStartAndStartTwiceAreRejected() {
    PromiseImpl stopped = new PromiseImpl();
    module.stop(stopped);
    assertEquals("E_NOT_RECORDING", stopped.getCode());
    // The first start's promise is thrown away; the module is left recording, so the second start
    // meets a busy recorder.
    module.start(path, new PromiseImpl());
    PromiseImpl again = new PromiseImpl();
    module.start(path, again);
    assertEquals("E_BUSY", again.getCode());
  }
}
