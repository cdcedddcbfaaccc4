package com.zalvomex.exo2player;

/**
 * The host's link to the backend for the radio overlay. Each call ends, when the backend answers,
 * with Player.setTritonInfo.
 */
public interface TritonInfoCallback {
    void like();

    void dislike();

    void getTritonInfo();
}
