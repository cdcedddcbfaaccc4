// Stand-in for ExoPlayer 2.10's HlsMediaPlaylist; it decodes nothing and parses no playlist.
package com.google.android.exoplayer2.source.hls.playlist;

public final class HlsMediaPlaylist {

    /** Whether the playlist ends (#EXT-X-ENDLIST): on demand rather than live. */
    public final boolean hasEndTag;

    public HlsMediaPlaylist(boolean hasEndTag) {
        this.hasEndTag = hasEndTag;
    }
}
