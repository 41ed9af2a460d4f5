/*
 * Stand-in for media3 (served only as an AAR): the forwarding audio sink: every call goes on to
 * the sink it wraps.
 */
package androidx.media3.exoplayer.audio;

import androidx.media3.common.Format;

import java.nio.ByteBuffer;

/**
 * Forwards only these calls; media3's ForwardingAudioSink also passes on others, such as
 * setListener and supportsFormat.
 */
public class ForwardingAudioSink implements AudioSink {
    private final AudioSink sink;

    public ForwardingAudioSink(AudioSink sink) {
        this.sink = sink;
    }

    @Override public void configure(Format inputFormat, int specifiedBufferSize, int[] outputChannels) throws ConfigurationException { sink.configure(inputFormat, specifiedBufferSize, outputChannels); }
    @Override public void play() { sink.play(); }
    @Override public void pause() { sink.pause(); }
    @Override public void flush() { sink.flush(); }
    @Override public void reset() { sink.reset(); }
    @Override public void release() { sink.release(); }
    @Override public boolean handleBuffer(ByteBuffer buffer, long presentationTimeUs, int encodedAccessUnitCount) throws InitializationException, WriteException { return sink.handleBuffer(buffer, presentationTimeUs, encodedAccessUnitCount); }
    @Override public void playToEndOfStream() throws WriteException { sink.playToEndOfStream(); }
    @Override public long getCurrentPositionUs(boolean sourceEnded) { return sink.getCurrentPositionUs(sourceEnded); }
}
