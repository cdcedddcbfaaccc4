// Stand-in for ExoPlayer 2.10's MappingTrackSelector; it decodes nothing.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.ArrayList;
import java.util.List;

/** Maps each track group to the first renderer of its type (groups of no renderer's type are left out), then selects per renderer. */
public abstract class MappingTrackSelector extends TrackSelector {

    /** The track groups mapped to each renderer. */
    public static final class MappedTrackInfo {

        public final int length;
        private final int[] rendererTrackTypes;
        private final TrackGroupArray[] rendererTrackGroups;

        MappedTrackInfo(int[] rendererTrackTypes, TrackGroupArray[] rendererTrackGroups) {
            this.rendererTrackTypes = rendererTrackTypes;
            this.rendererTrackGroups = rendererTrackGroups;
            this.length = rendererTrackTypes.length;
        }

        public int getRendererCount() {
            return length;
        }

        /** The C.TRACK_TYPE_* of the renderer. */
        public int getRendererType(int rendererIndex) {
            return rendererTrackTypes[rendererIndex];
        }

        public TrackGroupArray getTrackGroups(int rendererIndex) {
            return rendererTrackGroups[rendererIndex];
        }
    }

    private MappedTrackInfo currentMappedTrackInfo;

    /** The mapping of the last selection, or null before the player has tracks. */
    public final MappedTrackInfo getCurrentMappedTrackInfo() {
        return currentMappedTrackInfo;
    }

    @Override
    public final TrackSelectionArray selectTracks(int[] rendererTrackTypes, TrackGroupArray trackGroups) {
        List<List<TrackGroup>> mapped = new ArrayList<>();
        for (int i = 0; i < rendererTrackTypes.length; i++) {
            mapped.add(new ArrayList<>());
        }
        for (int g = 0; g < trackGroups.length; g++) {
            TrackGroup group = trackGroups.get(g);
            int type = MimeTypes.getTrackType(group.getFormat(0).sampleMimeType);
            int renderer = -1;
            for (int i = 0; i < rendererTrackTypes.length && renderer == -1; i++) {
                if (rendererTrackTypes[i] == type) {
                    renderer = i;
                }
            }
            if (renderer != -1) {
                mapped.get(renderer).add(group);
            }
        }
        TrackGroupArray[] rendererTrackGroups = new TrackGroupArray[rendererTrackTypes.length];
        for (int i = 0; i < rendererTrackTypes.length; i++) {
            rendererTrackGroups[i] = new TrackGroupArray(mapped.get(i).toArray(new TrackGroup[0]));
        }
        MappedTrackInfo info = new MappedTrackInfo(rendererTrackTypes, rendererTrackGroups);
        currentMappedTrackInfo = info;
        return new TrackSelectionArray(selectTracks(info));
    }

    /** One selection (or null) per renderer of the mapping. */
    protected abstract TrackSelection[] selectTracks(MappedTrackInfo mappedTrackInfo);
}
