package com.zalvomex.exo2player;

/**
 * Transport of the player, whichever of ExoPlayer, VideoView or the station player is active.
 */
public interface PlayerInstance {
    boolean getPlayWhenReady();

    void setPlayWhenReady(boolean playWhenReady);

    void release();

    boolean isCurrentWindowDynamic();

    void seekToDefaultPosition();

    void seekTo(long timeInMs);

    long getCurrentPosition();

    int getPlaybackState();

    void setVolume(float volume);

    long getDuration();

    void setSubtitle(String language);
}
