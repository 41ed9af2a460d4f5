/*
 * Robolectric tests of SpectrumAudioProcessor and SpectrumBridge. Stereo 48 kHz sines go through
 * the processor into a sink that consumes everything, and the bands the bridge reports are checked
 * for where the peak lands, how high it is, a growing sequence, and null when the format is not
 * raw PCM or the bridge is off. setUp attaches a player and enables the bridge, tearDown undoes
 * both in reverse. The offload test checks that enabling turns the player's audio offload off and
 * disabling restores it.
 */
package app.spectrum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.TrackSelectionParameters.AudioOffloadPreferences;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioSink;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpectrumTest {
  /**
   * Sample rate of every test format, of the sine generator and of the sink's clock.
   */
  private static final int RATE = 48000;

  /** A sink that takes every buffer whole; its position is the time of what it took. */
  static final class ConsumingSink implements AudioSink {
    /**
     * Bytes per frame from the configured encoding and channel count; handleBuffer divides by it.
     */
    int frameBytes;
    long frames;

    @Override public void configure(Format format, int size, int[] channels) { frameBytes = Util.getPcmFrameSize(format.pcmEncoding, format.channelCount); }
    @Override public void play() {}
    @Override public void pause() {}
    @Override public void flush() {}
    @Override public void reset() {}
    @Override public void release() {}
    @Override public void playToEndOfStream() {}

    @Override
    public boolean handleBuffer(ByteBuffer buffer, long pts, int count) {
      // Counts whole frames: 1024 stereo 16-bit frames are 4096 bytes, divided by 4 gives 1024.
      frames += buffer.remaining() / frameBytes;
      // Moving the position to the limit marks the buffer as fully taken.
      buffer.position(buffer.limit());
      return true;
    }

    /**
     * 48000 frames give 1_000_000 µs, one second.
     */
    @Override public long getCurrentPositionUs(boolean ended) { return frames * 1_000_000L / RATE; }
  }

  static final class Player implements ExoPlayer {
    /**
     * Starts with offload enabled, so the tests can see the bridge switch it off and back.
     */
    TrackSelectionParameters params = new TrackSelectionParameters.Builder()
        .setAudioOffloadPreferences(new AudioOffloadPreferences.Builder()
            .setAudioOffloadMode(AudioOffloadPreferences.AUDIO_OFFLOAD_MODE_ENABLED).build())
        .build();

    /**
     * Always reports playing, so the bridge never sees a paused player.
     */
    @Override public boolean isPlaying() { return true; }
    @Override public TrackSelectionParameters getTrackSelectionParameters() { return params; }
    @Override public void setTrackSelectionParameters(TrackSelectionParameters next) { params = next; }
  }

  private final ConsumingSink sink = new ConsumingSink();
  /**
   * The processor is built over the sink, so what it passes on is counted there.
   */
  private final SpectrumAudioProcessor processor = new SpectrumAudioProcessor(sink);
  private final Player player = new Player();
  /**
   * Frames fed so far across feedSine calls; keeps the sine phase and the timestamps continuous
   * between calls.
   */
  private long fed;

  @Before
  public void setUp() {
    SpectrumBridge.attach(player);
    SpectrumBridge.setEnabled(true);
  }

  @After
  public void tearDown() {
    SpectrumBridge.setEnabled(false);
    SpectrumBridge.detach();
  }

  private static Format format(String mimeType, int encoding) {
    return new Format.Builder().setSampleMimeType(mimeType).setChannelCount(2).setSampleRate(RATE)
        .setPcmEncoding(encoding).build();
  }

  /** Writes one stereo sine sample in the encoding. */
  private static void put(ByteBuffer out, int encoding, double v) {
    for (int c = 0; c < 2; c++) {
      switch (encoding) {
        // 8-bit PCM is unsigned with 128 as silence: v = 0.5 writes 64 + 128 = 192.
        case C.ENCODING_PCM_8BIT: out.put((byte) (Math.round(v * 127) + 128)); break;
        case C.ENCODING_PCM_16BIT: out.putShort((short) Math.round(v * 32767)); break;
        // 24-bit PCM is three little-endian bytes, low, middle, high; putShort, putInt and
        // putFloat follow the buffer's little-endian order.
        case C.ENCODING_PCM_24BIT: int s = (int) Math.round(v * 8_388_607);
          out.put((byte) s).put((byte) (s >> 8)).put((byte) (s >> 16)); break;
        case C.ENCODING_PCM_32BIT: out.putInt((int) Math.round(v * 2_147_483_647.0)); break;
        // Taken by PCM_FLOAT: the sample is written as it is, in -1..1.
        default: out.putFloat((float) v);
      }
    }
  }

  private void feedSine(int encoding, double hz, double amplitude, int totalFrames) throws Exception {
    int bytes = Util.getPcmFrameSize(encoding, 2);
    // Feeds 1024-frame buffers, so totalFrames rounds up: RATE / 10 = 4800 gives 5 buffers, 5120
    // frames.
    for (int done = 0; done < totalFrames; done += 1024) {
      // Little-endian to match the byte order the multi-byte puts rely on.
      ByteBuffer buffer = ByteBuffer.allocate(1024 * bytes).order(ByteOrder.LITTLE_ENDIAN);
      for (int i = 0; i < 1024; i++) {
        put(buffer, encoding, amplitude * Math.sin(2 * Math.PI * hz * (fed + i) / RATE));
      }
      // flip sets the limit to the bytes written and the position to 0 so the processor reads the
      // whole buffer.
      buffer.flip();
      // Timestamp of the buffer's first frame in µs: at fed = 48000 it is 1_000_000.
      processor.handleBuffer(buffer, fed * 1_000_000L / RATE, 1);
      fed += 1024;
    }
  }

  private static float[] bands(ReadableMap map) {
    @SuppressWarnings("unchecked")
    List<Object> list = (List<Object>) map.toHashMap().get("bands");
    float[] out = new float[list.size()];
    for (int i = 0; i < out.length; i++) out[i] = ((Number) list.get(i)).floatValue();
    return out;
  }

  private static int argMax(float[] values) {
    int best = 0;
    for (int i = 1; i < values.length; i++) if (values[i] > values[best]) best = i;
    return best;
  }

  @Test
  public void sineShowsInItsBandAndSequenceGrows() throws Exception {
    processor.configure(format("audio/raw", C.ENCODING_PCM_16BIT), 0, null);
    processor.play();
    feedSine(C.ENCODING_PCM_16BIT, 1000, 0.25, RATE);

    WritableMap first = SpectrumBridge.getLatestBands();
    assertNotNull(first);
    float[] values = bands(first);
    assertEquals(96, values.length);
    // The test expects 96 log-spaced bands from 40 Hz to 16 kHz: 96 · ln(25) / ln(400) ≈ 51.6, so
    // 1 kHz peaks in band 51.
    int expected = (int) Math.floor(96 * Math.log(1000 / 40.0) / Math.log(16000 / 40.0));
    assertEquals(expected, argMax(values));

    feedSine(C.ENCODING_PCM_16BIT, 1000, 0.25, RATE / 10);
    WritableMap second = SpectrumBridge.getLatestBands();
    // More audio after the first read must raise the sequence.
    assertTrue(second.getDouble("sequence") > first.getDouble("sequence"));
  }

  @Test
  public void nonPcmFormatOrDisabledBridgeGivesNull() throws Exception {
    // A compressed MIME type yields no bands, even with a PCM encoding set.
    processor.configure(format("audio/mp4a-latm", C.ENCODING_PCM_16BIT), 0, null);
    processor.play();
    feedSine(C.ENCODING_PCM_16BIT, 1000, 0.25, RATE / 2);
    assertNull(SpectrumBridge.getLatestBands());

    // play is not called again; the earlier play still holds across this configure and bands
    // appear.
    processor.configure(format("audio/raw", C.ENCODING_PCM_16BIT), 0, null);
    feedSine(C.ENCODING_PCM_16BIT, 1000, 0.25, RATE / 2);
    assertNotNull(SpectrumBridge.getLatestBands());
    SpectrumBridge.setEnabled(false);
    // Disabling makes the bridge give null even though bands were computed.
    assertNull(SpectrumBridge.getLatestBands());
  }

  @Test
  public void enablingTurnsOffloadOffAndDisablingRestoresIt() {
    // Enabling in setUp must already have swapped the player's params for offload disabled.
    assertEquals(AudioOffloadPreferences.AUDIO_OFFLOAD_MODE_DISABLED,
        player.params.audioOffloadPreferences.audioOffloadMode);
    SpectrumBridge.setEnabled(false);
    assertEquals(AudioOffloadPreferences.AUDIO_OFFLOAD_MODE_ENABLED,
        player.params.audioOffloadPreferences.audioOffloadMode);
  }

  @Test
  public void everyEncodingIsReadToItsAmplitude() throws Exception {
    // -6 dB full scale lands at (72 - 6.02) / 72 of the band range
    float expected = (float) ((72 + 20 * Math.log10(0.5)) / 72);
    // Each of the five PCM encodings is decoded to the same scale, so every one must peak near
    // 0.916.
    for (int encoding : new int[] {C.ENCODING_PCM_8BIT, C.ENCODING_PCM_16BIT, C.ENCODING_PCM_24BIT,
        C.ENCODING_PCM_32BIT, C.ENCODING_PCM_FLOAT}) {
      processor.configure(format("audio/raw", encoding), 0, null);
      processor.play();
      // Half a second per encoding; fed keeps growing, so timestamps stay rising across
      // reconfigures.
      feedSine(encoding, 1000, 0.5, RATE / 2);
      float[] values = bands(SpectrumBridge.getLatestBands());
      // A tolerance of 0.03 is about 2.2 dB of the 72 dB range.
      assertEquals("encoding " + encoding, expected, values[argMax(values)], 0.03f);
    }
  }
}
