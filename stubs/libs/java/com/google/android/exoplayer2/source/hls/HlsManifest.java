// Stand-in for ExoPlayer 2.10's HlsManifest; it decodes nothing.
package com.google.android.exoplayer2.source.hls;

import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;

public final class HlsManifest {

    public final HlsMediaPlaylist mediaPlaylist;

    HlsManifest(HlsMediaPlaylist mediaPlaylist) {
        this.mediaPlaylist = mediaPlaylist;
    }
}
