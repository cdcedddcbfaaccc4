// Stand-in for ExoPlayer 2.10's DashChunkSource; it decodes nothing (no chunks are loaded).
package com.google.android.exoplayer2.source.dash;

public interface DashChunkSource {

    interface Factory {
    }
}
