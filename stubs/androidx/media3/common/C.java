/*
 * Stand-in for media3 (served only as an AAR): the PCM encoding constants of C.
 */
package androidx.media3.common;

public final class C {
    public static final int ENCODING_PCM_16BIT = 2;
    public static final int ENCODING_PCM_8BIT = 3;
    public static final int ENCODING_PCM_FLOAT = 4;
    public static final int ENCODING_PCM_24BIT = 21;
    public static final int ENCODING_PCM_32BIT = 22;

    private C() {}
}
