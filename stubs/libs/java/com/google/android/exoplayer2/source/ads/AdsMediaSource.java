// Stand-in for ExoPlayer 2.10's AdsMediaSource; it decodes nothing.
package com.google.android.exoplayer2.source.ads;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;

/**
 * Plays the content source and runs the ads loader beside it: preparing the source starts the
 * loader (which plays its ads itself), releasing it stops the loader. Ads are not spliced into the
 * content's timeline.
 */
public final class AdsMediaSource extends BaseMediaSource {

    /** Builds the media sources of ads. */
    public interface MediaSourceFactory {
        MediaSource createMediaSource(Uri uri);

        int[] getSupportedTypes();
    }

    private final MediaSource contentMediaSource;
    private final DataSource.Factory dataSourceFactory;
    private final AdsLoader adsLoader;
    private final AdsLoader.AdViewProvider adViewProvider;
    private final SourceInfoRefreshListener contentListener =
            (source, timeline, manifest) -> refreshSourceInfo(timeline, manifest);
    private final AdsLoader.EventListener adsListener = new AdsLoader.EventListener() {
    };

    public AdsMediaSource(MediaSource contentMediaSource, DataSource.Factory dataSourceFactory,
                          AdsLoader adsLoader, AdsLoader.AdViewProvider adViewProvider) {
        this.contentMediaSource = contentMediaSource;
        this.dataSourceFactory = dataSourceFactory;
        this.adsLoader = adsLoader;
        this.adViewProvider = adViewProvider;
        adsLoader.setSupportedContentTypes(C.TYPE_OTHER);
    }

    @Override
    protected void prepareSourceInternal(TransferListener mediaTransferListener) {
        adsLoader.start(adsListener, adViewProvider);
        contentMediaSource.prepareSource(contentListener, mediaTransferListener);
    }

    @Override
    public void maybeThrowSourceInfoRefreshError() throws IOException {
        contentMediaSource.maybeThrowSourceInfoRefreshError();
    }

    @Override
    protected void releaseSourceInternal() {
        contentMediaSource.releaseSource(contentListener);
        adsLoader.stop();
    }

    @Override
    public TrackGroupArray getTrackGroups() {
        return contentMediaSource.getTrackGroups();
    }
}
