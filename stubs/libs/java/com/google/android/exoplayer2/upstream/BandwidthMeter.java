// Stand-in for ExoPlayer 2.10's BandwidthMeter; it decodes nothing.
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {

    /** The estimated bandwidth in bits per second. */
    long getBitrateEstimate();
}
