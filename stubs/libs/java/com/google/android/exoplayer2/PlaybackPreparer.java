// Stand-in for ExoPlayer 2.10's PlaybackPreparer; it decodes nothing.
package com.google.android.exoplayer2;

/** Called by the controller's play button when the player is idle (e.g. after an error). */
public interface PlaybackPreparer {
    void preparePlayback();
}
