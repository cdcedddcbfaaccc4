// Stand-in for ExoPlayer 2.10's BaseTrackSelection; it decodes nothing.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;

import java.util.Arrays;

/** Holds the selected tracks of a group, ordered by decreasing bitrate as in the library. */
public abstract class BaseTrackSelection implements TrackSelection {

    protected final TrackGroup group;
    protected final int length;
    protected final int[] tracks;
    private final Format[] formats;

    /**
     * No check that tracks is non-empty, which the library asserts.
     */
    public BaseTrackSelection(TrackGroup group, int... tracks) {
        this.group = group;
        this.length = tracks.length;
        Integer[] sorted = new Integer[tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            sorted[i] = tracks[i];
        }
        Arrays.sort(sorted, (a, b) -> group.getFormat(b).bitrate - group.getFormat(a).bitrate);
        this.tracks = new int[length];
        this.formats = new Format[length];
        for (int i = 0; i < length; i++) {
            this.tracks[i] = sorted[i];
            this.formats[i] = group.getFormat(sorted[i]);
        }
    }

    @Override
    public final TrackGroup getTrackGroup() {
        return group;
    }

    @Override
    public final int length() {
        return tracks.length;
    }

    @Override
    public final Format getFormat(int index) {
        return formats[index];
    }

    @Override
    public final Format getSelectedFormat() {
        return group.getFormat(getSelectedIndexInTrackGroup());
    }

    @Override
    public final int getSelectedIndexInTrackGroup() {
        // Clamps the index to the last track; the library indexes directly.
        return tracks[Math.min(getSelectedIndex(), length - 1)];
    }
}
