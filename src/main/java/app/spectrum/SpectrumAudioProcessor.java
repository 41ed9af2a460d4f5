/*
 * Wraps another audio sink and forwards every call to it. While the bridge is enabled, it decodes
 * the PCM bytes the sink actually consumed into a SpectrumAnalyzer, timestamped from each buffer's
 * presentation time. After each write and at end of stream, it takes the analyzer frame due at the
 * sink's current position and hands it to SpectrumBridge with this sink's generation. Configure,
 * flush, reset and release clear the analyzer and bump the bridge generation, so frames from
 * earlier audio are rejected.
 */
package app.spectrum;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.ForwardingAudioSink;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class SpectrumAudioProcessor extends ForwardingAudioSink {
  private final SpectrumAnalyzer analyzer = new SpectrumAnalyzer();
  private Format inputFormat;
  /**
   * Zero when the format is not raw audio in one of the five decodable encodings, which turns
   * analysis off.
   */
  private int bytesPerFrame;
  /**
   * Last bridge generation seen. A different value on the next write means another caller bumped
   * it, so the analyzer is cleared.
   */
  private int generation = -1;
  /**
   * Byte position where the current buffer object began. A sink may receive the same buffer over
   * several calls until it is fully consumed, and frame offsets count from this start.
   */
  private int inputStartPosition;
  private ByteBuffer lastInput;
  private double[] frameBuffer;
  private boolean active;

  public SpectrumAudioProcessor(AudioSink parent) {
    super(parent);
  }

  @Override
  public void configure(Format audioFormat, int length, int[] channels)
      throws AudioSink.ConfigurationException {
    super.configure(audioFormat, length, channels);
    inputFormat = audioFormat;
    // encodings that readSample can decode
    boolean pcm = audioFormat.pcmEncoding == C.ENCODING_PCM_8BIT
        || audioFormat.pcmEncoding == C.ENCODING_PCM_16BIT
        || audioFormat.pcmEncoding == C.ENCODING_PCM_24BIT
        || audioFormat.pcmEncoding == C.ENCODING_PCM_32BIT
        || audioFormat.pcmEncoding == C.ENCODING_PCM_FLOAT;
    // For example, 16-bit stereo gives 4 bytes per frame.
    bytesPerFrame = "audio/raw".equals(audioFormat.sampleMimeType) && pcm
        ? Util.getPcmFrameSize(audioFormat.pcmEncoding, audioFormat.channelCount)
        : 0;
    if (bytesPerFrame > 0) {
      analyzer.configure(audioFormat.sampleRate, audioFormat.channelCount);
      frameBuffer = new double[audioFormat.channelCount];
    }
    resetState();
  }

  @Override
  public void play() {
    super.play();
    active = true;
  }

  @Override
  public void pause() {
    super.pause();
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
  public void release() {
    super.release();
    resetState();
  }

  @Override
  public boolean handleBuffer(ByteBuffer input, long pts, int flags)
      throws AudioSink.InitializationException, AudioSink.WriteException {
    // A new buffer object sets a fresh offset base. The same object handed back after partial
    // consumption keeps its start, so timestamps continue.
    if (lastInput != input) {
      lastInput = input;
      inputStartPosition = input.position();
    }

    // The duplicate keeps its own position and needs an explicit byte order, since duplicates
    // start big-endian. It is taken before super.handleBuffer moves the input.
    ByteBuffer analyzedInput = SpectrumBridge.enabled && bytesPerFrame > 0
        ? input.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        : null;
    boolean result = super.handleBuffer(input, pts, flags);

    if (generation != SpectrumBridge.generation) {
      analyzer.reset();
      generation = SpectrumBridge.generation;
    }

    if (analyzedInput != null) {
      // only the bytes consumed by the sink are analyzed
      ((Buffer) analyzedInput).limit(input.position());
      while (analyzedInput.remaining() >= bytesPerFrame) {
        // Example: 16-bit stereo at 48000 Hz, 400 bytes past the start, gives 100 frames, so the
        // timestamp is pts + 100 × 1,000,000 / 48000 = pts + 2083.
        long relativeFrames = (long) (analyzedInput.position() - inputStartPosition) / bytesPerFrame;
        long frameTimestamp = pts + relativeFrames * 1_000_000L / inputFormat.sampleRate;
        for (int channel = 0; channel < frameBuffer.length; channel++) {
          // Samples are interleaved, so one read per channel advances the duplicate by exactly one
          // frame.
          frameBuffer[channel] = readSample(analyzedInput, inputFormat.pcmEncoding);
        }
        analyzer.addSamples(frameBuffer, frameTimestamp);
      }
    }

    feedSpectrum();
    // A true result means the sink finished this buffer, so a later call with the same object
    // starts a new base.
    if (result) lastInput = null;
    return result;
  }

  @Override
  public void playToEndOfStream() throws AudioSink.WriteException {
    super.playToEndOfStream();
    feedSpectrum();
  }

  private void resetState() {
    lastInput = null;
    analyzer.reset();
    SpectrumBridge.bumpGeneration();
    generation = SpectrumBridge.generation;
  }

  private void feedSpectrum() {
    if (!active || !SpectrumBridge.enabled) return;
    long position = super.getCurrentPositionUs(false);
    if (position == AudioSink.CURRENT_POSITION_NOT_SET) return;
    SpectrumAnalyzer.SpectrumFrame frame = analyzer.takeFrameAt(position);
    // Frames more than 180,000 µs behind the playback position are dropped instead of being shown
    // late.
    if (frame != null && position - frame.timestampMs <= 180_000L) {
      SpectrumBridge.onFrame(frame, generation);
    }
  }

  private static double readSample(ByteBuffer buffer, int encoding) {
    switch (encoding) {
      case C.ENCODING_PCM_16BIT:
        // Dividing by 32768 maps -32768 to -1.0.
        return buffer.getShort() / 32768.0;
      case C.ENCODING_PCM_24BIT:
        int first = buffer.get() & 0xff;
        int second = buffer.get() & 0xff;
        // The top byte is read signed, so shifting it left 16 sign-extends the value. Bytes 00 00
        // 80 give -8388608, which is -1.0.
        int third = buffer.get() << 16;
        return (third | (second << 8) | first) / 8_388_608.0;
      case C.ENCODING_PCM_32BIT:
        return buffer.getInt() / 2_147_483_648.0;
      case C.ENCODING_PCM_8BIT: // unsigned
        // Unsigned 8-bit samples centre on 128: 128 gives 0.0 and 0 gives -1.0.
        return ((buffer.get() & 0xff) - 128) / 128.0;
      case C.ENCODING_PCM_FLOAT:
        float value = buffer.getFloat();
        // NaN or infinite samples become 0 so they cannot spread through the FFT sums.
        return Float.isFinite(value) ? value : 0.0;
      default:
        throw new IllegalArgumentException("Unsupported PCM encoding: " + encoding);
    }
  }
}
