/*
 * Stand-in for media3 (served only as an AAR): a track's format, with its sample MIME type,
 * channel count, sample rate and PCM encoding, made by its builder.
 */
package androidx.media3.common;

public final class Format {
    public final String sampleMimeType;
    public final int channelCount;
    public final int sampleRate;
    public final int pcmEncoding;

    private Format(Builder builder) {
        this.sampleMimeType = builder.sampleMimeType;
        this.channelCount = builder.channelCount;
        this.sampleRate = builder.sampleRate;
        this.pcmEncoding = builder.pcmEncoding;
    }

    public static final class Builder {
        private String sampleMimeType;
        private int channelCount;
        private int sampleRate;
        private int pcmEncoding;

        public Builder setSampleMimeType(String sampleMimeType) {
            this.sampleMimeType = sampleMimeType;
            return this;
        }

        public Builder setChannelCount(int channelCount) {
            this.channelCount = channelCount;
            return this;
        }

        public Builder setSampleRate(int sampleRate) {
            this.sampleRate = sampleRate;
            return this;
        }

        public Builder setPcmEncoding(int pcmEncoding) {
            this.pcmEncoding = pcmEncoding;
            return this;
        }

        public Format build() {
            return new Format(this);
        }
    }
}
