package com.zalvomex.exo2player;

/**
 * Told when a side of the player was opened or closed, so the host can lay out its UI again.
 */
public interface OnSplitView {
    void onChanged();
}
