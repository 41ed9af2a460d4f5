/*
 * Stand-in for media3 (served only as an AAR, and called here by shortened names): the
 * forwarding audio sink: every call goes on to the sink it wraps.
 */
package e0;

import S.u_2;

import java.nio.ByteBuffer;

public class B0_2 implements B_2 {
    private final B_2 sink;

    public B0_2(B_2 sink) {
        this.sink = sink;
    }

    @Override public void k(u_2 format, int size, int[] channels) throws b_2 { sink.k(format, size, channels); }
    @Override public void g() { sink.g(); }
    @Override public void b() { sink.b(); }
    @Override public void flush() { sink.flush(); }
    @Override public void reset() { sink.reset(); }
    @Override public void t() { sink.t(); }
    @Override public boolean x(ByteBuffer buffer, long pts, int count) throws c_2 { return sink.x(buffer, pts, count); }
    @Override public void d() { sink.d(); }
    @Override public long q(boolean sourceEnded) { return sink.q(sourceEnded); }
}
