/*
 * Keeps a rolling window of the last 4096 samples per channel. Once the window is full, it turns
 * it into 96 log-spaced bands scaled 0 to 1 about thirty times per second of input and queues them
 * as timestamped frames. computeBands applies a Hann window to each channel, runs an in-place
 * radix-2 FFT and averages power across channels. It then takes the loudest bin in each band, in
 * decibels. configure must run before addSamples, since it allocates the history and sets the rate
 * used in every division.
 */
package app.spectrum;

import java.util.ArrayDeque;
import java.util.Arrays;

public final class SpectrumAnalyzer {
  private static final int FFT_SIZE = 4096;
  /**
   * A real input of N samples gives N/2+1 distinct bins, from DC to Nyquist: 2049 here.
   */
  private static final int FFT_BINS = FFT_SIZE / 2 + 1;
  private static final int BAND_COUNT = 96;
  private static final double MIN_HZ = 40.0;
  private static final double MAX_HZ = 16000.0;
  private static final double DECIBEL_FLOOR = -72.0;
  private static final int MAX_FRAMES = 128;

  public static final class SpectrumFrame {
    public final long timestampMs;
    public final float[] bands;

    SpectrumFrame(long timestampMs, float[] bands) {
      this.timestampMs = timestampMs;
      this.bands = bands;
    }
  }

  /**
   * Scratch arrays reused by every computeBands and fft call; fft transforms real and imaginary in
   * place.
   */
  private final double[] window = new double[FFT_SIZE];
  private final double[] real = new double[FFT_SIZE];
  private final double[] imaginary = new double[FFT_SIZE];
  private final double[] averagePower = new double[FFT_BINS];
  private final ArrayDeque<SpectrumFrame> frames = new ArrayDeque<>();
  private int channelCount;
  private double[][] history;
  private int writeIndex;
  private int filledCount;
  private int sinceLastFrame;
  private int sampleRate;
  /**
   * Long.MIN_VALUE marks that no sample has arrived since the last reset, which turns off the
   * discontinuity check.
   */
  private long lastTimestamp = Long.MIN_VALUE;

  public SpectrumAnalyzer() {
    for (int i = 0; i < FFT_SIZE; i++) {
      // Hann window: 0 at i = 0, rising to 1 at i = 2048.
      window[i] = 0.5 - 0.5 * Math.cos(2.0 * Math.PI * i / FFT_SIZE);
    }
  }

  public void configure(int sampleRate, int channelCount) {
    this.sampleRate = sampleRate;
    this.channelCount = channelCount;
    // One ring buffer per channel; addSamples reads index 0 to channelCount-1 of each input array.
    history = new double[channelCount][FFT_SIZE];
    reset();
  }

  public void reset() {
    writeIndex = 0;
    filledCount = 0;
    sinceLastFrame = 0;
    lastTimestamp = Long.MIN_VALUE;
    frames.clear();
    if (history != null) {
      for (double[] samples : history) {
        Arrays.fill(samples, 0.0);
      }
    }
  }

  public void addSamples(double[] monoSamples, long timestampMs) {
    // A timestamp going backwards or jumping more than 10,000 units ahead discards the window and
    // queued frames, so audio from either side of the break is never mixed.
    if (lastTimestamp != Long.MIN_VALUE
        && (timestampMs < lastTimestamp || timestampMs - lastTimestamp > 10_000L)) {
      reset();
    }
    lastTimestamp = timestampMs;
    for (int channel = 0; channel < channelCount; channel++) {
      history[channel][writeIndex] = monoSamples[channel];
    }
    // FFT_SIZE is a power of two, so masking wraps the index: 4095 + 1 becomes 0.
    writeIndex = (writeIndex + 1) & (FFT_SIZE - 1);
    if (filledCount < FFT_SIZE) filledCount++;
    sinceLastFrame++;
    // The hop is sampleRate / 30 samples, for example 1470 at 44100 Hz; max(1, …) keeps it
    // positive for rates under 30.
    if (filledCount >= FFT_SIZE && sinceLastFrame >= Math.max(1, sampleRate / 30)) {
      sinceLastFrame = 0;
      // frames are stamped at the middle of the analysis window
      long latency = 1_000_000L * (FFT_SIZE / 2) / sampleRate;
      frames.addLast(new SpectrumFrame(timestampMs - latency, computeBands()));
      while (frames.size() > MAX_FRAMES) frames.removeFirst();
    }
  }

  /**
   * Drains every frame stamped at or before the position and returns the last one, so older frames
   * are skipped. It returns null when none is due yet and leaves later frames queued.
   */
  public SpectrumFrame takeFrameAt(long positionMs) {
    SpectrumFrame result = null;
    while (!frames.isEmpty() && frames.peekFirst().timestampMs <= positionMs) {
      result = frames.removeFirst();
    }
    return result;
  }

  private float[] computeBands() {
    Arrays.fill(averagePower, 0.0);
    for (int channel = 0; channel < channelCount; channel++) {
      for (int i = 0; i < FFT_SIZE; i++) {
        // Starting at writeIndex, the next slot to overwrite, reads the ring oldest-first, so the
        // window shape lines up with time order.
        int source = (writeIndex + i) & (FFT_SIZE - 1);
        real[i] = history[channel][source] * window[i];
        imaginary[i] = 0.0;
      }
      fft();
      for (int bin = 0; bin < averagePower.length; bin++) {
        // Dividing by channelCount makes the result the mean power across channels.
        averagePower[bin] += (real[bin] * real[bin] + imaginary[bin] * imaginary[bin]) / channelCount;
      }
    }

    float[] bands = new float[BAND_COUNT];
    // Bands stop at Nyquist when it is below 16 kHz, for example 11025 Hz at a 22050 Hz rate.
    double maxHz = Math.min(MAX_HZ, sampleRate / 2.0);
    double ratio = maxHz / MIN_HZ;

    for (int band = 0; band < BAND_COUNT; band++) {
      // Band edges grow geometrically. At 44100 Hz the ratio is 400, so band 0 spans 40 Hz to
      // about 42.6 Hz.
      double lowHz = MIN_HZ * Math.pow(ratio, band / (double) BAND_COUNT);
      double highHz = MIN_HZ * Math.pow(ratio, (band + 1) / (double) BAND_COUNT);
      // Continuing that example with bins about 10.77 Hz wide, low = floor(3.72) = 3 and high =
      // max(3, ceil(3.96) - 1) = 3, so band 0 reads bin 3 alone. Starting at 1 skips DC, and the
      // final min keeps high at or below the Nyquist bin.
      int low = Math.max(1, (int) Math.floor(lowHz * FFT_SIZE / sampleRate));
      int high = Math.min(averagePower.length - 1, Math.max(low, (int) Math.ceil(highHz * FFT_SIZE / sampleRate) - 1));
      double maxPower = 0.0;
      for (int bin = low; bin <= high; bin++) {
        maxPower = Math.max(maxPower, averagePower[bin]);
      }
      // 2/N rescales a one-sided spectrum and another 2 undoes the Hann window's 0.5 average gain,
      // so a full-scale sine reads about 1.
      double amplitude = Math.sqrt(maxPower) * 4.0 / FFT_SIZE;
      double decibels = 20.0 * Math.log10(Math.max(1e-9, amplitude));
      // Decibels map linearly onto 0 to 1: -72 dB or lower gives 0, -36 dB gives 0.5, and 0 dB or
      // above gives 1. The 1e-9 floor keeps log10 away from zero.
      bands[band] = (float) Math.max(0.0, Math.min(1.0, (decibels - DECIBEL_FLOOR) / -DECIBEL_FLOOR));
    }
    return bands;
  }

  private void fft() {
    // Bit-reversal permutation. j is advanced as a reversed counter, and each pair is swapped once
    // because of the i < j test.
    for (int i = 1, j = 0; i < FFT_SIZE; i++) {
      int bit = FFT_SIZE >> 1;
      while ((j & bit) != 0) {
        j ^= bit;
        bit >>= 1;
      }
      j ^= bit;
      if (i < j) {
        double value = real[i];
        real[i] = real[j];
        real[j] = value;
        value = imaginary[i];
        imaginary[i] = imaginary[j];
        imaginary[j] = value;
      }
    }
    // Butterfly stages over blocks of 2, 4, … 4096. The twiddle factor is rotated by a fixed step
    // each iteration instead of calling cos and sin per butterfly.
    for (int length = 2; length <= FFT_SIZE; length <<= 1) {
      double angle = -2.0 * Math.PI / length;
      double stepReal = Math.cos(angle);
      double stepImaginary = Math.sin(angle);
      for (int start = 0; start < FFT_SIZE; start += length) {
        double cosine = 1.0;
        double sine = 0.0;
        for (int i = 0; i < length / 2; i++) {
          int leftIndex = start + i;
          int rightIndex = leftIndex + length / 2;
          double rightReal = real[rightIndex] * cosine - imaginary[rightIndex] * sine;
          double rightImaginary = real[rightIndex] * sine + imaginary[rightIndex] * cosine;
          real[rightIndex] = real[leftIndex] - rightReal;
          imaginary[rightIndex] = imaginary[leftIndex] - rightImaginary;
          real[leftIndex] += rightReal;
          imaginary[leftIndex] += rightImaginary;
          double nextCosine = cosine * stepReal - sine * stepImaginary;
          sine = cosine * stepImaginary + sine * stepReal;
          cosine = nextCosine;
        }
      }
    }
  }
}
