/*
 * Stand-in for media3 (served only as an AAR, and called here by shortened names): the audio
 * sink: k configure, g play, b pause, flush, reset, t release, x handleBuffer, d
 * playToEndOfStream, q getCurrentPositionUs (Long.MIN_VALUE before there is one).
 */
package e0;

import S.u_2;

import java.nio.ByteBuffer;

public interface B_2 {
    void k(u_2 format, int specifiedBufferSize, int[] outputChannels) throws b_2;

    void g();

    void b();

    void flush();

    void reset();

    void t();

    boolean x(ByteBuffer buffer, long presentationTimeUs, int encodedAccessUnitCount) throws c_2;

    void d();

    long q(boolean sourceEnded);

    /** The sink cannot take the given format. */
    class b_2 extends Exception {
        public b_2(String message) {
            super(message);
        }
    }

    /** Writing to the sink failed. */
    class c_2 extends Exception {
        public c_2(String message) {
            super(message);
        }
    }
}
