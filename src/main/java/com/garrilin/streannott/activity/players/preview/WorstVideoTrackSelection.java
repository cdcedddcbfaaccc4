/*
 * ExoPlayer track selection that pins playback to one fixed track of the group instead of adapting
 * to bandwidth. The nested Factory lets a track selector build one selection for each group it is
 * given.
 */
package com.garrilin.streannott.activity.players.preview;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.trackselection.BaseTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.upstream.BandwidthMeter;

/**
 * Selection that always reports its last track (the lowest bitrate), whatever the playback
 * position or buffer.
 */
public class WorstVideoTrackSelection extends BaseTrackSelection {
    public WorstVideoTrackSelection(TrackGroup group, int... tracks) {
        super(group, tracks);
    }

    /**
     * Left empty because the choice never depends on position, buffer or bandwidth, so there is
     * nothing to recompute.
     */
    @Override
    public void updateSelectedTrack(long playbackPositionUs, long bufferedDurationUs, long availableDurationUs) {

    }

    @Override
    public int getSelectedIndex() {
        // BaseTrackSelection orders its tracks by decreasing bitrate, so the last index is the
        // lowest; with a single track this is 0.
        return length() - 1;
    }

    @Override
    public int getSelectionReason() {
        // Reported as a manual choice rather than an adaptive one.
        return C.SELECTION_REASON_MANUAL;
    }

    @Override
    public Object getSelectionData() {
        return null;
    }
    public static final class Factory implements TrackSelection.Factory {

        @Nullable
        @Override
        public TrackSelection createTrackSelection(
                TrackGroup group, BandwidthMeter bandwidthMeter, int... tracks) {
            return new WorstVideoTrackSelection(group, tracks);
        }
    }
}
