/*
 * Stand-in for media3 (served only as an AAR): the track selection parameters, holding the audio
 * offload preferences; buildUpon() starts a builder from these parameters.
 */
package androidx.media3.common;

/**
 * Holds only the audio offload preferences, unlike media3, whose parameters also carry video, text
 * and language constraints that buildUpon carries over.
 */
public final class TrackSelectionParameters {
    public final AudioOffloadPreferences audioOffloadPreferences;

    private TrackSelectionParameters(AudioOffloadPreferences audioOffloadPreferences) {
        this.audioOffloadPreferences = audioOffloadPreferences;
    }

    public Builder buildUpon() {
        return new Builder().setAudioOffloadPreferences(audioOffloadPreferences);
    }

    public static final class Builder {
        private AudioOffloadPreferences audioOffloadPreferences = new AudioOffloadPreferences.Builder().build();

        public Builder setAudioOffloadPreferences(AudioOffloadPreferences preferences) {
            audioOffloadPreferences = preferences;
            return this;
        }

        public TrackSelectionParameters build() {
            return new TrackSelectionParameters(audioOffloadPreferences);
        }
    }

    /** Audio offload preferences: the offload mode. */
    public static final class AudioOffloadPreferences {
        public static final int AUDIO_OFFLOAD_MODE_DISABLED = 0;
        public static final int AUDIO_OFFLOAD_MODE_ENABLED = 1;

        public final int audioOffloadMode;

        private AudioOffloadPreferences(int audioOffloadMode) {
            this.audioOffloadMode = audioOffloadMode;
        }

        public static final class Builder {
            private int audioOffloadMode = AUDIO_OFFLOAD_MODE_DISABLED;

            public Builder setAudioOffloadMode(int audioOffloadMode) {
                this.audioOffloadMode = audioOffloadMode;
                return this;
            }

            public AudioOffloadPreferences build() {
                return new AudioOffloadPreferences(audioOffloadMode);
            }
        }
    }
}
