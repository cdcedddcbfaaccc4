// Stand-in for the Triton radio player module's TritonMediaPlayerSingleton: a stream player that decodes nothing, keeps its state and tells its listener.
package com.example.tritonmediaplayer;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class TritonMediaPlayerSingleton {

    // Player states, as the Triton SDK numbers them.
    private static final int STATE_CONNECTING = 201;
    private static final int STATE_PLAYING = 203;
    private static final int STATE_PAUSED = 206;

    private static TritonMediaPlayerSingleton instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;
    private String url;
    private boolean paused = true;
    private float volume = 1f;
    private String coverUrl;
    private Bundle lastCuePoint;

    public interface Listener {
        Context needRestartStation();

        void onStateChanged(int state);

        void onCuePointReceived(Bundle cuePoint);

        void onInfoReceived(Object data);
    }

    public static synchronized TritonMediaPlayerSingleton getInstance() {
        if (instance == null) {
            instance = new TritonMediaPlayerSingleton();
        }
        return instance;
    }

    /**
     * Connects to the station and starts it; the listener hears "connecting", then "playing",
     * then a track cue point naming the station.
     */
    public void playStation(Context context, String stationId, String stationName, String resellerId, String domainId, String apiKey) {
        url = "triton://" + stationId;
        paused = false;
        Bundle cuePoint = new Bundle();
        cuePoint.putString("cue_type", "track");
        cuePoint.putString("cue_title", stationName);
        notifyState(STATE_CONNECTING);
        notifyState(STATE_PLAYING);
        testCuePoint(cuePoint);
    }

    /** Test hook: the station's stream carries this cue point next (the SDK reads them from the stream). */
    public void testCuePoint(Bundle cuePoint) {
        lastCuePoint = cuePoint;
        handler.post(() -> {
            if (listener != null) listener.onCuePointReceived(cuePoint);
        });
    }

    public String getUrl() {
        return url;
    }

    public boolean isPaused() {
        return paused;
    }

    public void pause() {
        paused = true;
        notifyState(STATE_PAUSED);
    }

    public void play() {
        paused = false;
        notifyState(STATE_PLAYING);
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void setCoverUrl(String url) {
        coverUrl = url;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void removeListener(Listener listener) {
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    public Bundle getLastCuePoint() {
        return lastCuePoint;
    }

    /** "Artist - Title" of a cue point, or whichever of the two it has. */
    public CharSequence getFormatedText(Bundle cuePoint) {
        String artist = cuePoint.getString("track_artist_name", "");
        String title = cuePoint.getString("cue_title", "");
        if (TextUtils.isEmpty(artist)) return title;
        if (TextUtils.isEmpty(title)) return artist;
        return artist + " - " + title;
    }

    private void notifyState(int state) {
        handler.post(() -> {
            if (listener != null) listener.onStateChanged(state);
        });
    }
}
