// Stand-in for ExoPlayer 2.10's StreamKey; it decodes nothing.
package com.google.android.exoplayer2.offline;

/** One stream (period, group, track) of adaptive media to download; an empty list means all. */
public final class StreamKey {

    public final int periodIndex;
    public final int groupIndex;
    public final int trackIndex;

    public StreamKey(int periodIndex, int groupIndex, int trackIndex) {
        this.periodIndex = periodIndex;
        this.groupIndex = groupIndex;
        this.trackIndex = trackIndex;
    }
}
