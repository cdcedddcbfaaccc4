// Stand-in for ExoPlayer 2.10's DefaultBandwidthMeter; it decodes nothing.
package com.google.android.exoplayer2.upstream;

/** Nothing is transferred, so the estimate stays at the library's initial estimate. */
public final class DefaultBandwidthMeter implements BandwidthMeter, TransferListener {

    public static final long DEFAULT_INITIAL_BITRATE_ESTIMATE = 1_000_000;

    private final long bitrateEstimate;

    public DefaultBandwidthMeter() {
        bitrateEstimate = DEFAULT_INITIAL_BITRATE_ESTIMATE;
    }

    @Override
    public long getBitrateEstimate() {
        return bitrateEstimate;
    }
}
