// Stand-in for ExoPlayer 2.10's IMA extension ImaAdsLoader: it fetches no ad, so each start tells its callbacks that no ad could be loaded.
package com.google.android.exoplayer2.ext.ima;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ads.AdsLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class ImaAdsLoader implements AdsLoader {

    private static final String TAG = "ImaAdsLoader";

    public static final class Builder {
        private int vastLoadTimeoutMs = -1;
        private int mediaLoadTimeoutMs = -1;

        public Builder(Context context) {
            // The stand-in reads no IMA SDK settings from the context.
        }

        public Builder setVastLoadTimeoutMs(int vastLoadTimeoutMs) {
            this.vastLoadTimeoutMs = vastLoadTimeoutMs;
            return this;
        }

        public Builder setMediaLoadTimeoutMs(int mediaLoadTimeoutMs) {
            this.mediaLoadTimeoutMs = mediaLoadTimeoutMs;
            return this;
        }

        public ImaAdsLoader buildForAdTag(Uri adTagUri) {
            return new ImaAdsLoader(adTagUri, vastLoadTimeoutMs, mediaLoadTimeoutMs);
        }
    }

    private final Uri adTagUri;
    private final int vastLoadTimeoutMs;
    private final int mediaLoadTimeoutMs;
    private final List<VideoAdPlayer.VideoAdPlayerCallback> adCallbacks = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Player player;
    private int[] supportedContentTypes;

    private ImaAdsLoader(Uri adTagUri, int vastLoadTimeoutMs, int mediaLoadTimeoutMs) {
        this.adTagUri = adTagUri;
        this.vastLoadTimeoutMs = vastLoadTimeoutMs;
        this.mediaLoadTimeoutMs = mediaLoadTimeoutMs;
    }

    public void addCallback(VideoAdPlayer.VideoAdPlayerCallback callback) {
        adCallbacks.add(callback);
    }

    @Override
    public void setPlayer(Player player) {
        this.player = player;
    }

    @Override
    public void setSupportedContentTypes(int... contentTypes) {
        supportedContentTypes = contentTypes;
    }

    /** Requests the ads of the tag for the player; none can be had, so the callbacks hear onError. */
    @Override
    public void start(EventListener eventListener, AdViewProvider adViewProvider) {
        if (player == null) {
            return;
        }
        Log.w(TAG, "No ad loaded for " + adTagUri + " (VAST timeout " + vastLoadTimeoutMs
                + " ms, media timeout " + mediaLoadTimeoutMs + " ms)");
        notifyError();
    }

    @Override
    public void stop() {
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void release() {
        handler.removeCallbacksAndMessages(null);
        adCallbacks.clear();
        player = null;
    }

    @Override
    public void handlePrepareError(int adGroupIndex, int adIndexInAdGroup, IOException exception) {
        Log.w(TAG, "Ad " + adGroupIndex + "/" + adIndexInAdGroup + " failed to prepare", exception);
        notifyError();
    }

    // Reported later on the main thread, as the IMA SDK reports its results.
    private void notifyError() {
        handler.post(() -> {
            for (VideoAdPlayer.VideoAdPlayerCallback callback : new ArrayList<>(adCallbacks)) {
                callback.onError();
            }
        });
    }
}
