package app.spectrum;

import S.u_2;

import V.a0_2;

import e0.B0_2;
import e0.B_2;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class SpectrumAudioProcessor extends B0_2 {
  private final SpectrumAnalyzer analyzer = new SpectrumAnalyzer();
  private u_2 inputFormat;
  private int bytesPerFrame;
  private int generation = -1;
  private int inputStartPosition;
  private ByteBuffer lastInput;
  private double[] frameBuffer;
  private boolean active;

  public SpectrumAudioProcessor(B_2 parent) {
    super(parent);
  }

  @Override
  public void k(u_2 audioFormat, int length, int[] channels)
      throws B_2.b_2 {
    super.k(audioFormat, length, channels);
    inputFormat = audioFormat;
    // encodings that readSample can decode
    boolean pcm = audioFormat.I == 3
        || audioFormat.I == 2
        || audioFormat.I == 21
        || audioFormat.I == 22
        || audioFormat.I == 4;
    // A value of 0, for non-raw or unlisted encodings, turns analysis off for this format.
    bytesPerFrame = "audio/raw".equals(audioFormat.o) && pcm
        ? a0_2.q0(audioFormat.I, audioFormat.G)
        : 0;
    if (bytesPerFrame > 0) {
      analyzer.configure(audioFormat.H, audioFormat.G);
      frameBuffer = new double[audioFormat.G];
    }
    resetState();
  }

  @Override
  public void g() {
    super.g();
    active = true;
  }

  @Override
  public void b() {
    super.b();
    active = false;
  }

  @Override
  public void flush() {
    super.flush();
    resetState();
  }

  @Override
  public void reset() {
    super.reset();
    resetState();
  }

  @Override
  public void t() {
    super.t();
    resetState();
  }

  @Override
  public boolean x(ByteBuffer input, long pts, int flags)
      throws B_2.c_2 {
    // A buffer may be passed again after partial consumption. Keeping its first position lets
    // frame times count from the buffer's start.
    if (lastInput != input) {
      lastInput = input;
      inputStartPosition = input.position();
    }

    // The duplicate keeps its own position and needs an explicit byte order, since duplicates
    // start big-endian. It is taken before super.x moves the input.
    ByteBuffer analyzedInput = SpectrumBridge.enabled && bytesPerFrame > 0
        ? input.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        : null;
    boolean result = super.x(input, pts, flags);

    // A generation bumped elsewhere clears the analyzer's history.
    if (generation != SpectrumBridge.generation) {
      analyzer.reset();
      generation = SpectrumBridge.generation;
    }

    if (analyzedInput != null) {
      // only the bytes consumed by the sink are analyzed
      ((Buffer) analyzedInput).limit(input.position());
      while (analyzedInput.remaining() >= bytesPerFrame) {
        // At 48000 Hz, the 480th frame gets pts + 10000.
        long relativeFrames = (long) (analyzedInput.position() - inputStartPosition) / bytesPerFrame;
        long frameTimestamp = pts + relativeFrames * 1_000_000L / inputFormat.H;
        for (int channel = 0; channel < frameBuffer.length; channel++) {
          frameBuffer[channel] = readSample(analyzedInput, inputFormat.I);
        }
        analyzer.addSamples(frameBuffer, frameTimestamp);
      }
    }

    feedSpectrum();
    // After a true result, the same buffer object is treated as new input.
    if (result) lastInput = null;
    return result;
  }

  @Override
  public void d() {
    super.d();
    feedSpectrum();
  }

  private void resetState() {
    lastInput = null;
    analyzer.reset();
    // The bump makes the bridge drop frames from before this reset.
    SpectrumBridge.bumpGeneration();
    generation = SpectrumBridge.generation;
  }

  private void feedSpectrum() {
    if (!active || !SpectrumBridge.enabled) return;
    long position = super.q(false);
    // Long.MIN_VALUE means no position is available yet.
    if (position == Long.MIN_VALUE) return;
    SpectrumAnalyzer.SpectrumFrame frame = analyzer.takeFrameAt(position);
    // Frames more than 180_000 behind the position are dropped.
    if (frame != null && position - frame.timestampMs <= 180_000L) {
      SpectrumBridge.onFrame(frame, generation);
    }
  }

  private static double readSample(ByteBuffer buffer, int encoding) {
    switch (encoding) {
      case 2: // 16-bit
        return buffer.getShort() / 32768.0;
      case 21: // 24-bit
        int first = buffer.get() & 0xff;
        int second = buffer.get() & 0xff;
        // No mask, so the top byte sign-extends. For example, bytes 00 00 80 give -8388608, which
        // becomes -1.0.
        int third = buffer.get() << 16;
        return (third | (second << 8) | first) / 8_388_608.0;
      case 22: // 32-bit
        return buffer.getInt() / 2_147_483_648.0;
      case 3: // unsigned 8-bit
        // Centered at 128: 0 gives -1.0 and 128 gives 0.
        return ((buffer.get() & 0xff) - 128) / 128.0;
      case 4: // float
        float value = buffer.getFloat();
        // NaN and infinity become 0 so they cannot spread through the FFT sums.
        return Float.isFinite(value) ? value : 0.0;
      default:
        throw new IllegalArgumentException("Unsupported PCM encoding: " + encoding);
    }
  }
}
