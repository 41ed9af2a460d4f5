/*
 * Stand-in for media3 (served only as an AAR, and called here by shortened names): Util's
 * getPcmFrameSize as q0.
 */
package V;

public final class a0_2 {
    private a0_2() {}

    /** Bytes of one PCM frame: the encoding's sample size times the channel count. */
    public static int q0(int pcmEncoding, int channelCount) {
        switch (pcmEncoding) {
            case 3: // 8-bit
                return channelCount;
            case 2: // 16-bit
                return 2 * channelCount;
            case 21: // 24-bit
                return 3 * channelCount;
            case 22: // 32-bit
            case 4: // float
                return 4 * channelCount;
            default:
                throw new IllegalArgumentException("Unsupported PCM encoding: " + pcmEncoding);
        }
    }
}
