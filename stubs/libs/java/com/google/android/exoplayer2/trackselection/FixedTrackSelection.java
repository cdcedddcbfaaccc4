// Stand-in for ExoPlayer 2.10's FixedTrackSelection; it decodes nothing.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroup;

/** Selects one track of a group, always the same. */
public final class FixedTrackSelection extends BaseTrackSelection {

    private final int reason;

    public FixedTrackSelection(TrackGroup group, int track, int reason) {
        super(group, track);
        this.reason = reason;
    }

    @Override
    public int getSelectedIndex() {
        return 0;
    }

    @Override
    public int getSelectionReason() {
        return reason;
    }

    @Override
    public Object getSelectionData() {
        return null;
    }

    @Override
    public void updateSelectedTrack(long playbackPositionUs, long bufferedDurationUs, long availableDurationUs) {
        // A fixed selection never changes.
    }
}
