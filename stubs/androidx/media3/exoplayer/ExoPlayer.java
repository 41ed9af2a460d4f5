/*
 * Stand-in for media3 (served only as an AAR, and called here by shortened names): the player,
 * with isPlaying as Z(), getTrackSelectionParameters as n0() and setTrackSelectionParameters as F.
 */
package androidx.media3.exoplayer;

import S.O_2;

public interface ExoPlayer {
    boolean Z();

    O_2 n0();

    void F(O_2 parameters);
}
