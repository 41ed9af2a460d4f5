/*
 * Stand-in for media3 (served only as an AAR): the audio sink's calls that the spectrum processor
 * forwards, with the exceptions they declare.
 */
package androidx.media3.exoplayer.audio;

import androidx.media3.common.Format;

import java.nio.ByteBuffer;

public interface AudioSink {
    /** Returned by getCurrentPositionUs before there is a position. */
    long CURRENT_POSITION_NOT_SET = Long.MIN_VALUE;

    void configure(Format inputFormat, int specifiedBufferSize, int[] outputChannels) throws ConfigurationException;

    void play();

    void pause();

    void flush();

    void reset();

    void release();

    boolean handleBuffer(ByteBuffer buffer, long presentationTimeUs, int encodedAccessUnitCount)
            throws InitializationException, WriteException;

    void playToEndOfStream() throws WriteException;

    long getCurrentPositionUs(boolean sourceEnded);

    /** The sink cannot take the given format. */
    final class ConfigurationException extends Exception {
        public ConfigurationException(String message) {
            super(message);
        }
    }

    /** The sink could not be set up. */
    final class InitializationException extends Exception {
        public InitializationException(String message) {
            super(message);
        }
    }

    /** Writing to the sink failed. */
    final class WriteException extends Exception {
        public WriteException(String message) {
            super(message);
        }
    }
}
