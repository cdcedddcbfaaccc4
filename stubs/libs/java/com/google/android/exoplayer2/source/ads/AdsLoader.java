// Stand-in for ExoPlayer 2.10's AdsLoader; it decodes nothing.
package com.google.android.exoplayer2.source.ads;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.exoplayer2.Player;

import java.io.IOException;

/** Loads ads for an {@link AdsMediaSource}, which starts it when prepared and stops it when released. */
public interface AdsLoader {

    /** Told of ad events by the loader (the library's ad playback state and clicks); the stand-in passes none on. */
    interface EventListener {
    }

    /** Gives the loader the view group to draw ad UI on (PlayerView is one). */
    interface AdViewProvider {
        ViewGroup getAdViewGroup();

        View[] getAdOverlayViews();
    }

    void setPlayer(Player player);

    void setSupportedContentTypes(int... contentTypes);

    void start(EventListener eventListener, AdViewProvider adViewProvider);

    void stop();

    void release();

    void handlePrepareError(int adGroupIndex, int adIndexInAdGroup, IOException exception);
}
