// Stand-in for ExoPlayer 2.10's HlsMediaSource; it decodes nothing and loads no playlist.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.UriMediaSource;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * An HLS stream; see {@link UriMediaSource} for its tracks and duration. Its manifest is an
 * {@link HlsManifest} whose media playlist has an end tag unless the stream is live.
 */
public final class HlsMediaSource extends UriMediaSource {

    public static final class Factory {

        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public HlsMediaSource createMediaSource(Uri playlistUri) {
            return new HlsMediaSource(playlistUri, dataSourceFactory);
        }
    }

    private final DataSource.Factory dataSourceFactory;

    private HlsMediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        super(uri, C.TYPE_HLS);
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    protected Object createManifest() {
        return new HlsManifest(new HlsMediaPlaylist(!isLive()));
    }
}
