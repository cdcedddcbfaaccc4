// Stand-in for ExoPlayer 2.10's BaseMediaSource; it decodes nothing.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.upstream.TransferListener;

public abstract class BaseMediaSource implements MediaSource {

    private SourceInfoRefreshListener listener;

    @Override
    public final void prepareSource(SourceInfoRefreshListener listener, TransferListener mediaTransferListener) {
        // Keeps one listener and prepares again on each call; the library keeps a list and
        // prepares once.
        this.listener = listener;
        prepareSourceInternal(mediaTransferListener);
    }

    @Override
    public final void releaseSource(SourceInfoRefreshListener listener) {
        if (this.listener == listener) {
            this.listener = null;
            releaseSourceInternal();
        }
    }

    protected abstract void prepareSourceInternal(TransferListener mediaTransferListener);

    protected abstract void releaseSourceInternal();

    protected final void refreshSourceInfo(Timeline timeline, Object manifest) {
        if (listener != null) {
            listener.onSourceInfoRefreshed(this, timeline, manifest);
        }
    }
}
