// Stand-in for ExoPlayer 2.10's ExtractorMediaSource (progressive media); it decodes nothing.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

/** A progressive file (MP4, MP3...); see {@link UriMediaSource} for what it offers. */
public final class ExtractorMediaSource extends UriMediaSource {

    /** @deprecated Use MediaSourceEventListener. */
    @Deprecated
    public interface EventListener {
        void onLoadError(IOException error);
    }

    public static final class Factory {

        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(uri, dataSourceFactory);
        }
    }

    private final DataSource.Factory dataSourceFactory;

    /** @deprecated Use {@link Factory}. */
    @Deprecated
    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory,
                                Handler eventHandler, EventListener eventListener) {
        // Drops the extractors factory, handler and listener; the library parses the file with
        // that factory and reports load errors to the listener.
        this(uri, dataSourceFactory);
    }

    private ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        super(uri, C.TYPE_OTHER);
        this.dataSourceFactory = dataSourceFactory;
    }
}
