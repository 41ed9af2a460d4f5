/*
 * Stand-in for media3 (served only as an AAR): the player's calls that the spectrum bridge makes.
 */
package androidx.media3.exoplayer;

import androidx.media3.common.TrackSelectionParameters;

public interface ExoPlayer {
    boolean isPlaying();

    TrackSelectionParameters getTrackSelectionParameters();

    void setTrackSelectionParameters(TrackSelectionParameters parameters);
}
