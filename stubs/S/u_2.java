/*
 * Stand-in for media3 (served only as an AAR, and called here by shortened names): a track's
 * format: o the sample MIME type, G the channel count, H the sample rate, I the PCM encoding.
 */
package S;

public final class u_2 {
    public final String o;
    public final int G;
    public final int H;
    public final int I;

    public u_2(String o, int G, int H, int I) {
        this.o = o;
        this.G = G;
        this.H = H;
        this.I = I;
    }
}
