// Stand-in for ExoPlayer v1's BandwidthMeter (com.google.android.exoplayer.upstream).
package com.google.android.exoplayer.upstream;

public interface BandwidthMeter {
}
