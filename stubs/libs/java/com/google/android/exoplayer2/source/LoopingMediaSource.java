// Stand-in for ExoPlayer 2.10's LoopingMediaSource; it decodes nothing.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;

/** Plays its child again and again: its timeline's last window is followed by the first. */
public final class LoopingMediaSource extends BaseMediaSource {

    private final MediaSource childSource;
    private final SourceInfoRefreshListener childListener =
            (source, timeline, manifest) -> refreshSourceInfo(new LoopingTimeline(timeline), manifest);

    public LoopingMediaSource(MediaSource childSource) {
        this.childSource = childSource;
    }

    @Override
    protected void prepareSourceInternal(TransferListener mediaTransferListener) {
        childSource.prepareSource(childListener, mediaTransferListener);
    }

    @Override
    public void maybeThrowSourceInfoRefreshError() throws IOException {
        childSource.maybeThrowSourceInfoRefreshError();
    }

    @Override
    protected void releaseSourceInternal() {
        childSource.releaseSource(childListener);
    }

    @Override
    public TrackGroupArray getTrackGroups() {
        return childSource.getTrackGroups();
    }

    private static final class LoopingTimeline extends Timeline {

        private final Timeline timeline;

        LoopingTimeline(Timeline timeline) {
            this.timeline = timeline;
        }

        @Override
        public int getWindowCount() {
            return timeline.getWindowCount();
        }

        @Override
        public Window getWindow(int windowIndex, Window window) {
            return timeline.getWindow(windowIndex, window);
        }

        @Override
        public int getNextWindowIndex(int windowIndex, int repeatMode, boolean shuffleModeEnabled) {
            // Ignores repeat mode and shuffle; the library asks the child timeline and goes back
            // to the first window only when the child has no next one.
            return (windowIndex + 1) % getWindowCount();
        }
    }
}
