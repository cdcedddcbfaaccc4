// Stand-in for ExoPlayer 2.10's ExoPlayer interface; it decodes nothing.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

public interface ExoPlayer extends Player {

    void prepare(MediaSource mediaSource);

    void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState);

    /** Prepares the last media source again after an error; does nothing otherwise. */
    void retry();
}
