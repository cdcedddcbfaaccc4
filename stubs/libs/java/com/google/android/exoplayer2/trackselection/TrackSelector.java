// Stand-in for ExoPlayer 2.10's TrackSelector; it decodes nothing.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.upstream.BandwidthMeter;

/** Chooses, for each renderer of the player, which track it plays. */
public abstract class TrackSelector {

    /** Told when the selections should be made again (e.g. the parameters changed). */
    public interface InvalidationListener {
        void onTrackSelectionsInvalidated();
    }

    private InvalidationListener listener;
    private BandwidthMeter bandwidthMeter;

    public final void init(InvalidationListener listener, BandwidthMeter bandwidthMeter) {
        this.listener = listener;
        this.bandwidthMeter = bandwidthMeter;
    }

    /**
     * Selects tracks for renderers of the given track types (C.TRACK_TYPE_*, one per renderer).
     * The library's form takes renderer capabilities and a period id, which the stand-in lacks.
     */
    public abstract TrackSelectionArray selectTracks(int[] rendererTrackTypes, TrackGroupArray trackGroups);

    protected final void invalidate() {
        if (listener != null) {
            listener.onTrackSelectionsInvalidated();
        }
    }

    protected final BandwidthMeter getBandwidthMeter() {
        return bandwidthMeter;
    }
}
