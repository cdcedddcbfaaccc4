// Stand-in for ExoPlayer 2.10's MediaSource; it decodes nothing and loads no media.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;

public interface MediaSource {

    interface SourceInfoRefreshListener {
        void onSourceInfoRefreshed(MediaSource source, Timeline timeline, Object manifest);
    }

    /** Starts preparing; the listener gets the timeline (and manifest) on the main looper. */
    void prepareSource(SourceInfoRefreshListener listener, TransferListener mediaTransferListener);

    /** Throws the error that keeps the source from being prepared, if any. */
    void maybeThrowSourceInfoRefreshError() throws IOException;

    void releaseSource(SourceInfoRefreshListener listener);

    /**
     * Stand-in only: the tracks the media offers. The library reads them from a MediaPeriod,
     * which the stand-in does not have.
     */
    TrackGroupArray getTrackGroups();
}
