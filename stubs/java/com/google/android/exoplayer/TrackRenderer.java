// Stand-in for ExoPlayer v1's TrackRenderer (com.google.android.exoplayer): a source the player is prepared with.
package com.google.android.exoplayer;

public abstract class TrackRenderer {
}
