package com.zalvomex.exo2player;

/**
 * Told the player position once a second while a custom controller is set.
 */
public interface ExoPlayerProgressChangeCallback {
    void progressChange(long positionMs);
}
