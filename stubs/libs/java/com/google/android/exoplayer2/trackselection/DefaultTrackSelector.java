// Stand-in for ExoPlayer 2.10's DefaultTrackSelector; it decodes nothing.
package com.google.android.exoplayer2.trackselection;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Selects per renderer: a selection override if one is set for the renderer's groups; otherwise
 * video gets the factory's selection over all tracks of its first group, audio the first group,
 * and text the first default or forced track whose flags are not disabled, else nothing.
 */
public class DefaultTrackSelector extends MappingTrackSelector {

    /**
     * Holds only text flags, disabled renderers and overrides; the library's builder also sets
     * preferred languages and video size and bitrate limits.
     */
    public static final class ParametersBuilder {

        private int disabledTextTrackSelectionFlags;
        private final SparseArray<Map<TrackGroupArray, SelectionOverride>> selectionOverrides;
        private final SparseBooleanArray rendererDisabledFlags;

        public ParametersBuilder() {
            this(Parameters.DEFAULT);
        }

        private ParametersBuilder(Parameters initialValues) {
            disabledTextTrackSelectionFlags = initialValues.disabledTextTrackSelectionFlags;
            selectionOverrides = copy(initialValues.selectionOverrides);
            rendererDisabledFlags = initialValues.rendererDisabledFlags.clone();
        }

        /** C.SELECTION_FLAG_* bits that do not make a text track selected by default (-1: none do). */
        public ParametersBuilder setDisabledTextTrackSelectionFlags(int disabledTextTrackSelectionFlags) {
            this.disabledTextTrackSelectionFlags = disabledTextTrackSelectionFlags;
            return this;
        }

        public ParametersBuilder setRendererDisabled(int rendererIndex, boolean disabled) {
            if (disabled) {
                rendererDisabledFlags.put(rendererIndex, true);
            } else {
                rendererDisabledFlags.delete(rendererIndex);
            }
            return this;
        }

        public ParametersBuilder setSelectionOverride(int rendererIndex, TrackGroupArray groups, SelectionOverride override) {
            Map<TrackGroupArray, SelectionOverride> overrides = selectionOverrides.get(rendererIndex);
            if (overrides == null) {
                overrides = new HashMap<>();
                selectionOverrides.put(rendererIndex, overrides);
            }
            overrides.put(groups, override);
            return this;
        }

        public ParametersBuilder clearSelectionOverrides(int rendererIndex) {
            selectionOverrides.remove(rendererIndex);
            return this;
        }

        public Parameters build() {
            return new Parameters(disabledTextTrackSelectionFlags, copy(selectionOverrides), rendererDisabledFlags.clone());
        }

        private static SparseArray<Map<TrackGroupArray, SelectionOverride>> copy(
                SparseArray<Map<TrackGroupArray, SelectionOverride>> overrides) {
            SparseArray<Map<TrackGroupArray, SelectionOverride>> copy = new SparseArray<>();
            for (int i = 0; i < overrides.size(); i++) {
                copy.put(overrides.keyAt(i), new HashMap<>(overrides.valueAt(i)));
            }
            return copy;
        }
    }

    public static final class Parameters {

        public static final Parameters DEFAULT = new Parameters(0, new SparseArray<>(), new SparseBooleanArray());

        public final int disabledTextTrackSelectionFlags;
        private final SparseArray<Map<TrackGroupArray, SelectionOverride>> selectionOverrides;
        private final SparseBooleanArray rendererDisabledFlags;

        private Parameters(int disabledTextTrackSelectionFlags,
                           SparseArray<Map<TrackGroupArray, SelectionOverride>> selectionOverrides,
                           SparseBooleanArray rendererDisabledFlags) {
            this.disabledTextTrackSelectionFlags = disabledTextTrackSelectionFlags;
            this.selectionOverrides = selectionOverrides;
            this.rendererDisabledFlags = rendererDisabledFlags;
        }

        public boolean getRendererDisabled(int rendererIndex) {
            return rendererDisabledFlags.get(rendererIndex);
        }

        public SelectionOverride getSelectionOverride(int rendererIndex, TrackGroupArray groups) {
            Map<TrackGroupArray, SelectionOverride> overrides = selectionOverrides.get(rendererIndex);
            return overrides != null ? overrides.get(groups) : null;
        }

        public ParametersBuilder buildUpon() {
            return new ParametersBuilder(this);
        }
    }

    /** The tracks of one group chosen by the user for a renderer. */
    public static final class SelectionOverride {

        public final int groupIndex;
        public final int[] tracks;
        public final int length;

        public SelectionOverride(int groupIndex, int... tracks) {
            this.groupIndex = groupIndex;
            this.tracks = Arrays.copyOf(tracks, tracks.length);
            this.length = tracks.length;
            Arrays.sort(this.tracks);
        }
    }

    private final TrackSelection.Factory adaptiveTrackSelectionFactory;
    private Parameters parameters;

    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
        this.adaptiveTrackSelectionFactory = adaptiveTrackSelectionFactory;
        this.parameters = Parameters.DEFAULT;
    }

    public final void setParameters(Parameters parameters) {
        this.parameters = parameters;
        // Invalidates on every call, since these parameters have no equals; the library
        // invalidates only when the new parameters differ.
        invalidate();
    }

    public void setParameters(ParametersBuilder parametersBuilder) {
        setParameters(parametersBuilder.build());
    }

    public Parameters getParameters() {
        return parameters;
    }

    public ParametersBuilder buildUponParameters() {
        return parameters.buildUpon();
    }

    @Override
    protected TrackSelection[] selectTracks(MappedTrackInfo mappedTrackInfo) {
        // Renderer format support is never checked here; the library selects only tracks a
        // renderer reports it can play.
        TrackSelection[] selections = new TrackSelection[mappedTrackInfo.getRendererCount()];
        for (int i = 0; i < selections.length; i++) {
            TrackGroupArray groups = mappedTrackInfo.getTrackGroups(i);
            if (parameters.getRendererDisabled(i) || groups.length == 0) {
                continue;
            }
            SelectionOverride override = parameters.getSelectionOverride(i, groups);
            if (override != null) {
                TrackGroup group = groups.get(override.groupIndex);
                selections[i] = override.length == 1 ? new FixedTrackSelection(group, override.tracks[0], C.SELECTION_REASON_MANUAL)
                        : adaptiveTrackSelectionFactory.createTrackSelection(group, getBandwidthMeter(), override.tracks);
                continue;
            }
            switch (mappedTrackInfo.getRendererType(i)) {
                case C.TRACK_TYPE_VIDEO:
                    // Only the first video group is tried, unlike the library, which looks across
                    // all video groups.
                    selections[i] = selectVideo(groups.get(0));
                    break;
                case C.TRACK_TYPE_AUDIO:
                    // Always track 0 of the first group; the library scores every audio track,
                    // weighing preferred language, default flag and quality.
                    selections[i] = new FixedTrackSelection(groups.get(0), 0, C.SELECTION_REASON_INITIAL);
                    break;
                case C.TRACK_TYPE_TEXT:
                    TrackGroup text = findDefaultText(groups);
                    selections[i] = text == null ? null : new FixedTrackSelection(text, 0, C.SELECTION_REASON_INITIAL);
                    break;
                default:
                    break;
            }
        }
        return selections;
    }

    private TrackSelection selectVideo(TrackGroup group) {
        if (group.length == 1) {
            return new FixedTrackSelection(group, 0, C.SELECTION_REASON_INITIAL);
        }
        int[] tracks = new int[group.length];
        for (int i = 0; i < tracks.length; i++) {
            tracks[i] = i;
        }
        return adaptiveTrackSelectionFactory.createTrackSelection(group, getBandwidthMeter(), tracks);
    }

    private TrackGroup findDefaultText(TrackGroupArray groups) {
        // Only the flags are weighed, on each group's first track; the library scores every text
        // track, preferred language included.
        int enablingFlags = (C.SELECTION_FLAG_DEFAULT | C.SELECTION_FLAG_FORCED) & ~parameters.disabledTextTrackSelectionFlags;
        for (int g = 0; g < groups.length; g++) {
            if ((groups.get(g).getFormat(0).selectionFlags & enablingFlags) != 0) {
                return groups.get(g);
            }
        }
        return null;
    }
}
