// Stand-in for ExoPlayer 2.10's IMA extension ImaAdsLoader (with the IMA SDK under it): each start requests the ad
// tag over HTTP; a VAST answer with a linear ad "plays" for the ad's duration (LOADED, onPlay, then onEnded and
// ALL_ADS_COMPLETED), and any other answer is an ad load error for the error listeners of getAdsLoader().
package com.google.android.exoplayer2.ext.ima;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ads.AdsLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ImaAdsLoader implements AdsLoader {

    private static final String TAG = "ImaAdsLoader";

    public static final class Builder {
        private int vastLoadTimeoutMs = -1;
        private int mediaLoadTimeoutMs = -1;
        private AdEvent.AdEventListener adEventListener;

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

        public Builder setAdEventListener(AdEvent.AdEventListener adEventListener) {
            this.adEventListener = adEventListener;
            return this;
        }

        public ImaAdsLoader buildForAdTag(Uri adTagUri) {
            return new ImaAdsLoader(adTagUri, vastLoadTimeoutMs, mediaLoadTimeoutMs, adEventListener);
        }
    }

    private final Uri adTagUri;
    private final int vastLoadTimeoutMs;
    /**
     * Kept but never applied here, whereas the library passes it to the IMA ad rendering settings
     * as the ad media load timeout.
     */
    private final int mediaLoadTimeoutMs;
    private final List<VideoAdPlayer.VideoAdPlayerCallback> adCallbacks = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AdErrorEvent.AdErrorListener> adErrorListeners = new ArrayList<>();
    /**
     * This loader only collects error listeners for loadError to call; the IMA SDK's loader also
     * requests ads and takes ads-loaded listeners.
     */
    private final com.google.ads.interactivemedia.v3.api.AdsLoader adsLoader = adErrorListeners::add;
    private AdEvent.AdEventListener adEventListener;
    private Player player;
    private int[] supportedContentTypes;

    private ImaAdsLoader(Uri adTagUri, int vastLoadTimeoutMs, int mediaLoadTimeoutMs, AdEvent.AdEventListener adEventListener) {
        this.adTagUri = adTagUri;
        this.vastLoadTimeoutMs = vastLoadTimeoutMs;
        this.mediaLoadTimeoutMs = mediaLoadTimeoutMs;
        this.adEventListener = adEventListener;
    }

    public com.google.ads.interactivemedia.v3.api.AdsLoader getAdsLoader() {
        return adsLoader;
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
        // Only kept here; the library turns these types into MIME types for the IMA ad rendering
        // settings.
        supportedContentTypes = contentTypes;
    }

    /** Requests the ads of the tag for the player, off the main thread; the answer is handled on it. */
    @Override
    public void start(EventListener eventListener, AdViewProvider adViewProvider) {
        // Without a player this stub returns quietly, where the library fails its check that
        // setPlayer was called first.
        if (player == null) {
            return;
        }
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(adTagUri.toString()).openConnection();
                connection.setConnectTimeout(vastLoadTimeoutMs > 0 ? vastLoadTimeoutMs : 5000);
                connection.setReadTimeout(vastLoadTimeoutMs > 0 ? vastLoadTimeoutMs : 5000);
                String vast;
                try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                    vast = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
                }
                Matcher media = Pattern.compile("<MediaFile[^>]*>\\s*(\\S+?)\\s*</MediaFile>").matcher(vast);
                Matcher duration = Pattern.compile("<Duration>(\\d+):(\\d+):(\\d+)").matcher(vast);
                if (media.find() && duration.find()) {
                    long ms = (Long.parseLong(duration.group(1)) * 3600 + Long.parseLong(duration.group(2)) * 60
                            + Long.parseLong(duration.group(3))) * 1000;
                    handler.post(() -> play(ms));
                } else {
                    handler.post(() -> loadError("No ads VAST response for " + adTagUri));
                }
            } catch (IOException e) {
                handler.post(() -> loadError("VAST request failed for " + adTagUri + ": " + e));
            }
        }).start();
    }

    private void play(long durationMs) {
        if (player == null) {
            return;
        }
        event(AdEvent.AdEventType.LOADED);
        for (VideoAdPlayer.VideoAdPlayerCallback callback : new ArrayList<>(adCallbacks)) {
            callback.onPlay();
        }
        handler.postDelayed(() -> {
            for (VideoAdPlayer.VideoAdPlayerCallback callback : new ArrayList<>(adCallbacks)) {
                callback.onEnded();
            }
            event(AdEvent.AdEventType.ALL_ADS_COMPLETED);
        }, durationMs);
    }

    private void event(AdEvent.AdEventType type) {
        if (adEventListener != null) {
            adEventListener.onAdEvent(() -> type);
        }
    }

    private void loadError(String message) {
        if (player == null) {
            return;
        }
        Log.w(TAG, message);
        AdError error = new AdError(message);
        for (AdErrorEvent.AdErrorListener listener : new ArrayList<>(adErrorListeners)) {
            listener.onAdError(() -> error);
        }
    }

    @Override
    public void stop() {
        // Only drops pending posts, such as a waiting ad end, and keeps the player, whereas the
        // library detaches the player and its event listener here.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void release() {
        handler.removeCallbacksAndMessages(null);
        adCallbacks.clear();
        adErrorListeners.clear();
        adEventListener = null;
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
