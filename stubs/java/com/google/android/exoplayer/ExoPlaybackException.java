// Stand-in for ExoPlayer v1's ExoPlaybackException (com.google.android.exoplayer).
package com.google.android.exoplayer;

public final class ExoPlaybackException extends Exception {
}
