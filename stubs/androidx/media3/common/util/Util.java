/*
 * Stand-in for media3 (served only as an AAR): Util's getPcmFrameSize.
 */
package androidx.media3.common.util;

import androidx.media3.common.C;

public final class Util {
    private Util() {}

    /** Bytes of one PCM frame: the encoding's sample size times the channel count. */
    public static int getPcmFrameSize(int pcmEncoding, int channelCount) {
        switch (pcmEncoding) {
            case C.ENCODING_PCM_8BIT:
                return channelCount;
            case C.ENCODING_PCM_16BIT:
                return 2 * channelCount;
            case C.ENCODING_PCM_24BIT:
                return 3 * channelCount;
            case C.ENCODING_PCM_32BIT:
            case C.ENCODING_PCM_FLOAT:
                return 4 * channelCount;
            default:
                throw new IllegalArgumentException("Unsupported PCM encoding: " + pcmEncoding);
        }
    }
}
