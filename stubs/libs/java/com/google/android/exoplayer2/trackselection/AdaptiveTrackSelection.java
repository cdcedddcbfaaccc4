// Stand-in for ExoPlayer 2.10's AdaptiveTrackSelection; it decodes nothing.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.upstream.BandwidthMeter;

/**
 * Selects the highest-bitrate track that fits the bandwidth estimate times the bandwidth
 * fraction (the lowest one if none fits).
 */
public final class AdaptiveTrackSelection extends BaseTrackSelection {

    public static final class Factory implements TrackSelection.Factory {

        /**
         * Stored but unused here; the library uses these durations to hold back quality switches.
         */
        private final int minDurationForQualityIncreaseMs;
        private final int maxDurationForQualityDecreaseMs;
        private final int minDurationToRetainAfterDiscardMs;
        private final float bandwidthFraction;

        public Factory(int minDurationForQualityIncreaseMs, int maxDurationForQualityDecreaseMs,
                       int minDurationToRetainAfterDiscardMs, float bandwidthFraction) {
            this.minDurationForQualityIncreaseMs = minDurationForQualityIncreaseMs;
            this.maxDurationForQualityDecreaseMs = maxDurationForQualityDecreaseMs;
            this.minDurationToRetainAfterDiscardMs = minDurationToRetainAfterDiscardMs;
            this.bandwidthFraction = bandwidthFraction;
        }

        @Override
        public AdaptiveTrackSelection createTrackSelection(TrackGroup group, BandwidthMeter bandwidthMeter, int... tracks) {
            return new AdaptiveTrackSelection(group, tracks, bandwidthMeter, bandwidthFraction);
        }
    }

    private final BandwidthMeter bandwidthMeter;
    private final float bandwidthFraction;
    private int selectedIndex;
    private int reason;

    public AdaptiveTrackSelection(TrackGroup group, int[] tracks, BandwidthMeter bandwidthMeter, float bandwidthFraction) {
        super(group, tracks);
        this.bandwidthMeter = bandwidthMeter;
        this.bandwidthFraction = bandwidthFraction;
        selectedIndex = determineIdealSelectedIndex();
        reason = C.SELECTION_REASON_INITIAL;
    }

    @Override
    public void updateSelectedTrack(long playbackPositionUs, long bufferedDurationUs, long availableDurationUs) {
        // Switches at once, whatever the buffer; the library only moves up after enough buffering
        // and keeps quality while the buffer is long.
        int ideal = determineIdealSelectedIndex();
        if (ideal != selectedIndex) {
            selectedIndex = ideal;
            reason = C.SELECTION_REASON_ADAPTIVE;
        }
    }

    @Override
    public int getSelectedIndex() {
        return selectedIndex;
    }

    @Override
    public int getSelectionReason() {
        return reason;
    }

    @Override
    public Object getSelectionData() {
        return null;
    }

    private int determineIdealSelectedIndex() {
        // No blacklisting or playback-speed scaling here, unlike the library.
        long effectiveBitrate = bandwidthMeter == null ? Long.MAX_VALUE
                : (long) (bandwidthMeter.getBitrateEstimate() * bandwidthFraction);
        for (int i = 0; i < length; i++) {
            if (getFormat(i).bitrate <= effectiveBitrate) {
                return i;
            }
        }
        return length - 1;
    }
}
