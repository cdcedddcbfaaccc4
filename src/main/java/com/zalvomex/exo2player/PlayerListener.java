/*
 * Callback contract for player lifecycle events: completion, idle, prepared, errors, seek start
 * and finish with positions, and stream restart.
 */
package com.zalvomex.exo2player;

import com.google.android.exoplayer2.ExoPlaybackException;

public interface PlayerListener {
    void onPlayerComplete();
    void onPlayerIdle();
    void onPlayerPrepared();
    void onPlayerError(ExoPlaybackException e);
    void onSeekStarted(long position);
    void onSeekCompleted(long position);
    void restartStream();
}
