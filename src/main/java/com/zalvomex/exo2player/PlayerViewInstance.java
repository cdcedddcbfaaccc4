/*
 * Lets callers toggle the player's controls, listen for touches and detach the player.
 */
package com.zalvomex.exo2player;

import android.view.View;

/**
 * View control of the player.
 */
public interface PlayerViewInstance {
    void hideController();

    void showController();

    void addOnTouchListener(View.OnTouchListener listener);

    void removePlayer();
}
