// Stand-in for ExoPlayer 2.10's SsMediaSource (Smooth Streaming); it decodes nothing and loads no manifest.
package com.google.android.exoplayer2.source.smoothstreaming;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.UriMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

/** A Smooth Streaming stream; see {@link UriMediaSource} for its tracks and duration. */
public final class SsMediaSource extends UriMediaSource {

    public static final class Factory {

        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public SsMediaSource createMediaSource(Uri manifestUri) {
            return new SsMediaSource(manifestUri, dataSourceFactory);
        }
    }

    private final DataSource.Factory dataSourceFactory;

    private SsMediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        super(uri, C.TYPE_SS);
        this.dataSourceFactory = dataSourceFactory;
    }
}
