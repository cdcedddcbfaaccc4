/*
 * Holds one process-wide ExoPlayer together with its track selector, bandwidth meter and Widevine
 * DRM session manager, and manages audio focus for it. instantiatePlayer releases any previous
 * player and builds a new one through createPlayer. The player's internal listener requests audio
 * focus when playback becomes ready, abandons it when playback ends, and forwards errors and state
 * changes to every listener added with addListener. The audio focus listener pauses or resumes the
 * player on focus changes and checks the static isPausedByUser flag. mAudioFocusState is shared
 * between these paths, and -1 is the value checked before requesting focus.
 */
package com.zalvomex.exo2player;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

import java.util.ArrayList;
import java.util.List;

public class ExoPlayerSingleton {
    private static final String TAG = ExoPlayerSingleton.class.getSimpleName();
    private static ExoPlayerSingleton mInstance;
    private static SimpleExoPlayer mPlayer;
    private DefaultBandwidthMeter mBandwidthMeter;
    private AdaptiveTrackSelection.Factory mVideoTrackSelectionFactory;
    private DefaultTrackSelector mTrackSelector;
    /**
     * Static, so it can be set before getInstance is ever called; it is read when focus is
     * regained.
     */
    private static boolean isPausedByUser = false;
    private List<com.google.android.exoplayer2.Player.EventListener> eventListeners = new ArrayList<>();
    private AudioManager mAudioManager;
    /**
     * Holds either the result of requestAudioFocus or the last focus-change code; it starts at -1
     * so the first ready-and-playing state requests focus.
     */
    private int mAudioFocusState = -1;
    /**
     * Built on the first createPlayer call and reused by later players; if Widevine is unsupported
     * it stays null, and the next createPlayer call tries again.
     */
    private DefaultDrmSessionManager<FrameworkMediaCrypto> mDrmSessionManager = null;
    private Handler mHandler;
    private boolean isMp3Plaing = false;

    private ExoPlayerSingleton() {
    }

    public static void setIsPausedByUser(boolean isPausedByUser) {
        ExoPlayerSingleton.isPausedByUser = isPausedByUser;
    }

    public static ExoPlayerSingleton getInstance() {
        if (mInstance == null)
            mInstance = new ExoPlayerSingleton();
        return mInstance;
    }

    public SimpleExoPlayer getPlayer() {
        return mPlayer;
    }

    public DefaultBandwidthMeter getBandWithMeter() {
        return mBandwidthMeter;
    }

    public DefaultTrackSelector getTrackSelector() {
        return mTrackSelector;
    }

    public AdaptiveTrackSelection.Factory getVideoTrackSelectionFactory() {
        return mVideoTrackSelectionFactory;
    }

    /**
     * Each call releases the previous player and builds a new one. The handler is created after
     * the player, so endProgress before this call throws.
     */
    public SimpleExoPlayer instantiatePlayer(Context context, String licenseUrl, RenderersFactory renderersFactory) {
        if (mPlayer != null)
            mPlayer.release();
        // Passing the application context keeps the player, audio manager and DRM callback from
        // holding an activity.
        createPlayer(context.getApplicationContext(), licenseUrl, renderersFactory);
        mHandler = new Handler();
        return mPlayer;
    }


    public DefaultDrmSessionManager<FrameworkMediaCrypto> buildOnlineDrmSessionManager(String licenseUrl, Context context) throws UnsupportedDrmException {
        // The app name becomes the user agent of the license requests sent to licenseUrl.
        String userAgent = com.google.android.exoplayer2.util.Util.getUserAgent(context, context.getString(R.string.app_name));
        DefaultHttpDataSourceFactory defaultHttpDataSourceFactory = new DefaultHttpDataSourceFactory(userAgent);
        HttpMediaDrmCallback drmCallback = new HttpMediaDrmCallback(licenseUrl, defaultHttpDataSourceFactory);
        return DefaultDrmSessionManager.newWidevineInstance(drmCallback, null);
    }

    private void createPlayer(Context context, String licenseUrl, RenderersFactory renderersFactory) {
        mBandwidthMeter = new DefaultBandwidthMeter();
        createAudioManager(context);
        mVideoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory(5000, 10000, 10000, 1);

        mTrackSelector = new DefaultTrackSelector(mVideoTrackSelectionFactory);

        if (mDrmSessionManager == null) {
            try {
                mDrmSessionManager = buildOnlineDrmSessionManager(licenseUrl, context);
            } catch (UnsupportedDrmException e) {
                Log.e(TAG, "createPlayer: ", e);
                e.printStackTrace();
            }
        }
        mTrackSelector.setParameters(new DefaultTrackSelector.ParametersBuilder()
                .setDisabledTextTrackSelectionFlags(-1));
        mPlayer = ExoPlayerFactory.newSimpleInstance(context.getApplicationContext(), renderersFactory, mTrackSelector, mDrmSessionManager);
        mPlayer.addListener(new com.google.android.exoplayer2.Player.EventListener() {
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                Log.e(TAG, "onPlayerError: ", error);
                // Errors are fanned out to registered listeners in the order they were added.
                for (com.google.android.exoplayer2.Player.EventListener eventListener : eventListeners) {
                    eventListener.onPlayerError(error);
                }
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                Log.d(TAG, "onPlayerStateChanged: " + playbackState);
                // After ENDED, mAudioFocusState keeps its last value, so a later READY requests
                // focus again only once it is -1 again, as releaseAudioFocusListener sets it.
                if (playWhenReady && playbackState == com.google.android.exoplayer2.Player.STATE_READY && mAudioFocusState == -1) {
                    requestAudioFocus();
                }
                if (mAudioFocusState != -1 && playbackState == com.google.android.exoplayer2.Player.STATE_ENDED) {
                    releaseAudioFocus();
                    // endProgress relies on mHandler, which instantiatePlayer assigns right after
                    // this listener is attached.
                    endProgress();
                }
                for (com.google.android.exoplayer2.Player.EventListener eventListener : eventListeners) {
                    eventListener.onPlayerStateChanged(playWhenReady, playbackState);
                }
            }
        });
    }

    public DefaultDrmSessionManager<FrameworkMediaCrypto> getDrmSessionManager() {
        return mDrmSessionManager;
    }

    public void setSubtitle() {
    }

    private void endProgress() {
        // Passing null removes every pending callback and message on the handler.
        mHandler.removeCallbacksAndMessages(null);
    }

    private void createAudioManager(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    private AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int i) {
            Log.d(TAG, "onAudioFocusChange:  FOCUS CHANGE " + i);
            switch (i) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    Log.d(TAG, "onAudioFocusChange: AUDIOFOCUS_GAIN ");
                    // Regaining focus resumes playback only if the user had not paused it.
                    if (!isPausedByUser) {
                        mPlayer.setPlayWhenReady(true);
                    } else {
                        if (mAudioFocusState == -2 && !isPausedByUser) {
                            mPlayer.setPlayWhenReady(true);
                        }
                    }

                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    Log.d(TAG, "onAudioFocusChange: AUDIOFOCUS_LOSS_TRANSIENT");
                    // A transient loss pauses but keeps the registration, so a later
                    // AUDIOFOCUS_GAIN can resume playback.
                    mPlayer.setPlayWhenReady(false);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    Log.d(TAG, "onAudioFocusChange: AUDIOFOCUS_LOSS");
                    mPlayer.setPlayWhenReady(false);
                    // A permanent loss pauses and abandons focus; resuming then needs a new
                    // requestAudioFocus.
                    releaseAudioFocus();
                    break;
            }
            // Every code is stored, including codes with no case above, and the READY check in
            // createPlayer later compares the stored value with -1.
            mAudioFocusState = i;
        }
    };

    public void requestAudioFocus() {
        if (mAudioManager == null) return;

        // Asks for long-term focus on the music stream; the returned request result overwrites the
        // state field.
        mAudioFocusState = mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        // Only a granted request starts playback and restores full volume; a failed one leaves the
        // player as it was.
        if (mAudioFocusState == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

            mPlayer.setPlayWhenReady(true);
            mPlayer.setVolume(1f);
        }
        Log.d(TAG, "requestAudioFocus: " + mAudioFocusState);
    }

    private void releaseAudioFocus() {
        if (mAudioManager == null) return;
        mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
    }

    public void releaseAudioFocusListener() {
        releaseAudioFocus();
        // Resetting to -1 lets the next ready-and-playing state request focus again.
        mAudioFocusState = -1;
    }

    public boolean isPlaying() {
        // True only when set to play and in STATE_READY, so buffering counts as not playing; it
        // needs a player from instantiatePlayer.
        return mPlayer.getPlayWhenReady() && mPlayer.getPlaybackState() == com.google.android.exoplayer2.Player.STATE_READY;
    }

    public void addListener(com.google.android.exoplayer2.Player.EventListener eventListener) {
        // ArrayList accepts the same listener twice, and such a listener then receives each event
        // twice; removeListener drops one occurrence per call.
        eventListeners.add(eventListener);
    }

    public void removeListener(com.google.android.exoplayer2.Player.EventListener eventListener) {
        eventListeners.remove(eventListener);
    }

    public void setIsMp3VideoPlaying(boolean isMp3Playing) {
        this.isMp3Plaing = isMp3Playing;
    }

    public boolean isMp3VideoPlaying() {
        return isMp3Plaing;
    }
}
