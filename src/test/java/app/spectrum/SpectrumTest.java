package app.spectrum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import S.O_2;
import S.u_2;
import androidx.media3.exoplayer.ExoPlayer;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import e0.B_2;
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
  private static final int RATE = 48000;

  /** A sink that takes every buffer whole; its position is the time of what it took. */
  static final class ConsumingSink implements B_2 {
    int frameBytes;
    long frames;

    @Override public void k(u_2 format, int size, int[] channels) { frameBytes = V.a0_2.q0(format.I, format.G); }
    @Override public void g() {}
    @Override public void b() {}
    @Override public void flush() {}
    @Override public void reset() {}
    @Override public void t() {}
    @Override public void d() {}

    @Override
    public boolean x(ByteBuffer buffer, long pts, int count) {
      frames += buffer.remaining() / frameBytes;
      buffer.position(buffer.limit());
      return true;
    }

    @Override public long q(boolean ended) { return frames * 1_000_000L / RATE; }
  }

  static final class Player implements ExoPlayer {
    O_2 params = new O_2(new O_2.b_2.a_2().e(1).d());

    @Override public boolean Z() { return true; }
    @Override public O_2 n0() { return params; }
    @Override public void F(O_2 next) { params = next; }
  }

  private final ConsumingSink sink = new ConsumingSink();
  private final SpectrumAudioProcessor processor = new SpectrumAudioProcessor(sink);
  private final Player player = new Player();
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

  /** Writes one stereo sine sample in the encoding. */
  private static void put(ByteBuffer out, int encoding, double v) {
    for (int c = 0; c < 2; c++) {
      switch (encoding) {
        case 3: out.put((byte) (Math.round(v * 127) + 128)); break;
        case 2: out.putShort((short) Math.round(v * 32767)); break;
        case 21: int s = (int) Math.round(v * 8_388_607);
          out.put((byte) s).put((byte) (s >> 8)).put((byte) (s >> 16)); break;
        case 22: out.putInt((int) Math.round(v * 2_147_483_647.0)); break;
        default: out.putFloat((float) v);
      }
    }
  }

  private void feedSine(int encoding, double hz, double amplitude, int totalFrames) throws Exception {
    int bytes = V.a0_2.q0(encoding, 2);
    for (int done = 0; done < totalFrames; done += 1024) {
      ByteBuffer buffer = ByteBuffer.allocate(1024 * bytes).order(ByteOrder.LITTLE_ENDIAN);
      for (int i = 0; i < 1024; i++) {
        put(buffer, encoding, amplitude * Math.sin(2 * Math.PI * hz * (fed + i) / RATE));
      }
      buffer.flip();
      processor.x(buffer, fed * 1_000_000L / RATE, 1);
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
    processor.k(new u_2("audio/raw", 2, RATE, 2), 0, null);
    processor.g();
    feedSine(2, 1000, 0.25, RATE);

    WritableMap first = SpectrumBridge.getLatestBands();
    assertNotNull(first);
    float[] values = bands(first);
    assertEquals(96, values.length);
    int expected = (int) Math.floor(96 * Math.log(1000 / 40.0) / Math.log(16000 / 40.0));
    assertEquals(expected, argMax(values));

    feedSine(2, 1000, 0.25, RATE / 10);
    WritableMap second = SpectrumBridge.getLatestBands();
    assertTrue(second.getDouble("sequence") > first.getDouble("sequence"));
  }

  @Test
  public void nonPcmFormatOrDisabledBridgeGivesNull() throws Exception {
    processor.k(new u_2("audio/mp4a-latm", 2, RATE, 2), 0, null);
    processor.g();
    feedSine(2, 1000, 0.25, RATE / 2);
    assertNull(SpectrumBridge.getLatestBands());

    processor.k(new u_2("audio/raw", 2, RATE, 2), 0, null);
    feedSine(2, 1000, 0.25, RATE / 2);
    assertNotNull(SpectrumBridge.getLatestBands());
    SpectrumBridge.setEnabled(false);
    assertNull(SpectrumBridge.getLatestBands());
  }

  @Test
  public void enablingTurnsOffloadOffAndDisablingRestoresIt() {
    assertEquals(0, player.params.u.a);
    SpectrumBridge.setEnabled(false);
    assertEquals(1, player.params.u.a);
  }

  @Test
  public void everyEncodingIsReadToItsAmplitude() throws Exception {
    // -6 dB full scale lands at (72 - 6.02) / 72 of the band range
    float expected = (float) ((72 + 20 * Math.log10(0.5)) / 72);
    for (int encoding : new int[] {3, 2, 21, 22, 4}) {
      processor.k(new u_2("audio/raw", 2, RATE, encoding), 0, null);
      processor.g();
      feedSine(encoding, 1000, 0.5, RATE / 2);
      float[] values = bands(SpectrumBridge.getLatestBands());
      assertEquals("encoding " + encoding, expected, values[argMax(values)], 0.03f);
    }
  }
}
