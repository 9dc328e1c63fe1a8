package com.mitabex.stubs;

import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Stand-in for the device's media decoder: under Robolectric MediaPlayer.create returns null
 * until a source has media info. This gives every source a one-second length, ready at once.
 */
public final class MediaHost {
    private MediaHost() {
    }

    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }
}
