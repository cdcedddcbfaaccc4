/*
 * Wraps one shared ExoPlayer, a fallback VideoView and a station-player overlay inside a single
 * FrameLayout, which also hosts two side containers for split content. play() stops whatever is
 * running and picks ExoPlayer or VideoView through setCurrentPlayer. It then loads artwork on an
 * RxJava io thread and, back on the main thread, builds a DASH, HLS or progressive source from the
 * URL's suffix. The ExoPlayer listener added in createPlayer drives the loading image, the artwork
 * and the PlayerListener callbacks, while isPreparing and mPlayerReleased hold back work that
 * arrives after a new play() or release(). Playback calls from PlayerInstance branch on
 * currentPlayer, or on hasOverlay() when a station overlay replaces the video, and a one-second
 * Timer keeps a custom controller in step.
 */
package com.zalvomex.exo2player;

import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.example.tritonmediaplayer.TritonMediaPlayerSingleton;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.TimeBar;
import com.google.android.exoplayer2.ui.spherical.SphericalSurfaceView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements both PlayerInstance and PlayerViewInstance itself, so getPlayer and getPlayerView at
 * the bottom return this same object.
 */
public class Player extends FrameLayout implements PlayerInstance, PlayerViewInstance {

    /**
     * Values for the left argument of splitView and isViewSplitted: true targets containerLeft,
     * false targets containerRight.
     */
    public final static boolean LEFT = true;
    public final static boolean RIGHT = false;
    private final static String TAG = "EXOPlayer";
    /**
     * Sent as the user-agent by every DefaultDataSourceFactory built in playMP4, playDash and
     * playHLS.
     */
    public static final String WEB_CHROME_UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/74.0.3729.169 Safari/537.36";
    public static final int STATE_PLAYING = 3;
    /**
     * Static, so the last like or dislike status and the last track id are shared by every Player
     * instance and outlive any one overlay. setTritonStationView sets the status to 1 for a like,
     * 2 for a dislike and 0 when it resets.
     */
    private static int lastTritonStatus = 0;
    private static String lastTritonId = "";
    /**
     * Mirrors the PlayerView controller's visibility listener; it is only meaningful while
     * ExoPlayer is the current player.
     */
    private boolean isControllerVisible = true;
    /**
     * Last value passed to setUseController, which onPlayerPrepared reapplies after play() has
     * turned the controller off.
     */
    private boolean controllerState = true;
    /**
     * Set false while seekTo's body runs; seekTo sets it back to true before returning.
     */
    private boolean canSeek = true;
    /**
     * Either an ExoPlayer instance or a VideoView instance to use as player
     */
    private Object currentPlayer;
    private PlayerView playerView;
    private VideoView mVideoView;
    private PlayerView mSphericalView;
    /**
     * Captured in the VideoView's onPrepared callback; until then setVolume on the VideoView path
     * does nothing.
     */
    private MediaPlayer mMediaPlayer;
    private PlayerListener mCallback;
    private boolean isViewSplittable;
    /**
     * True from play() until the first READY state is handled in onPlayerPrepared, a VideoView
     * prepare, or a non-recoverable error; restartStream refuses to run while it is set.
     */
    private boolean isPreparing = false;
    /**
     * Non-null only while a station overlay is shown; hasOverlay() tests it to decide whether
     * playback calls go to the station player instead of the video player.
     */
    private View mOverlayView = null;

    public Player(Context context) {
        super(context);
        init(context);
    }

    public Player(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public Player(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Formats a millisecond count as a wall-clock time in the default time zone, so the hour field
     * includes the zone offset: 65,000 ms gives 00:01:05 only where that offset is zero. The
     * labels that receive this text are rewritten anyway by the watchers from
     * setLocaleEnglishForTimes.
     */
    public static String parseStartTimeHHmmss(long time) {
        Date d = new Date(time);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        return sdf.format(d);
    }

    /**
     * Must be set before splitView or cancelSplit run, because both call onChanged on it without a
     * null check.
     */
    public void setOnSplitViewCallback(OnSplitView callback) {
        mSplitCallback = callback;
    }

    /**
     * A context that implements PlayerListener becomes the callback; setListener can replace it
     * later. If inflation fails the method returns early and every view field stays null.
     */
    private void init(final Context context) {

        if (context instanceof PlayerListener)
            mCallback = (PlayerListener) context;

        View view;
        try {
            view = LayoutInflater.from(context).inflate(R.layout.view_player, this, true);
        } catch (Exception e) {
            Log.e(TAG, "init: ", e);
            return;
        }

        mVideoView = view.findViewById(R.id.mVideoView);
        mTimebar = findViewById(R.id.exo_progress);
        // Until a stream is prepared, the size button opens the bitrate dialog; onPlayerPrepared
        // later replaces this listener with one bound to the prepared track info.
        findViewById(R.id.player_size).setOnClickListener((View v) -> {
            showBitrateSelectionDialog();
        });

        findViewById(R.id.player_subs).setOnClickListener((View v) -> {
            showSubtitlesSelectionDialog(null);
        });

        // Must follow the mVideoView lookup, since it registers the VideoView's prepare and error
        // handlers.
        setListeners();


        artwork = view.findViewById(R.id.artwork);
        podcast_image = view.findViewById(R.id.podcast_image);
        loadingImageWrapper = view.findViewById(R.id.loading_image_wrapper);
        mProgressIv = view.findViewById(R.id.loading_image);
        player_size = view.findViewById(R.id.player_size);
        containerRight = view.findViewById(R.id.container_right);
        containerLeft = view.findViewById(R.id.container_left);
        playerView = view.findViewById(R.id.playerView);
        mSphericalView = view.findViewById(R.id.sphericalPlayerView);
        playerWrapper = view.findViewById(R.id.playerWrapper);
        // Runs only after the containers and playerWrapper have been found, so the initial child
        // order already matches the current orientation.
        setOrientation(context.getResources().getConfiguration());
        // Needs playerView and the containers looked up above; it attaches the shared player to
        // playerView and registers the event listener.
        createPlayer();

        // Rewind button: jumps 15,000 ms back from the current position of whatever player the
        // PlayerView holds; exceptions, such as a missing player, are only printed.
        view.findViewById(R.id.exo_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    playerView.getPlayer().seekTo(playerView.getPlayer().getCurrentPosition() - 15000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        exoNext = view.findViewById(R.id.exo_next);

        playerView.setControllerVisibilityListener(new PlayerControlView.VisibilityListener() {
            @Override
            public void onVisibilityChange(int visibility) {
                Player.this.isControllerVisible = View.GONE != visibility;
            }
        });

        // currentPlayer starts out null, so this call skips the stop branch and only makes
        // playerView visible.
        setCurrentPlayer(ExoPlayerSingleton.getInstance().getPlayer());

        // When the PlayerView controller asks to replay, the shared player retries its last source
        // instead of a new source being built.
        playerView.setPlaybackPreparer(() -> {
            ExoPlayerSingleton.getInstance().getPlayer().retry();
        });
    }

    private void setListeners() {
        // Stores the MediaPlayer, ends the preparing phase and reports readiness for the
        // VideoView; ExoPlayer readiness goes through onPlayerPrepared instead.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                Player.this.mMediaPlayer = mediaPlayer;
                isPreparing = false;
                if (mCallback != null)
                    mCallback.onPlayerPrepared();
            }

        });

        // Any VideoView error restarts the last stream through the deprecated play overload, which
        // always selects ExoPlayer. Returning true tells MediaPlayer the error has been handled.
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                Player.this.play(uri, previewUrl, progressUrl, followRedirects, false);
                return true;
            }
        });

    }

    /**
     * Shared with the singleton. Every dialog and subtitle call reads getCurrentMappedTrackInfo
     * from it, and this class uses renderer index 0 for bitrate, 1 for audio and 2 for subtitles.
     */
    private DefaultTrackSelector trackSelector;
    private com.google.android.exoplayer2.Player.EventListener mEventListener;

    private DefaultBandwidthMeter bandwidthMeter;
    TrackSelectionHelper trackSelectionHelper;
    private FrameLayout containerRight;
    private FrameLayout containerLeft;
    /**
     * Takes the bandwidth meter and the track selector from ExoPlayerSingleton, so every Player
     * instance drives the same ExoPlayer and the same track selection state.
     */
    private void createPlayer() {

        bandwidthMeter = ExoPlayerSingleton.getInstance().getBandWithMeter();
        trackSelector = ExoPlayerSingleton.getInstance().getTrackSelector();

        // Built from the shared selector and the singleton's video track selection factory, so
        // selections made in its dialogs change the shared player.
        trackSelectionHelper = new TrackSelectionHelper(trackSelector, ExoPlayerSingleton.getInstance().getVideoTrackSelectionFactory());


        // Each Player that is built adds its own listener to the shared singleton player, and
        // removes it when detached.
        ExoPlayerSingleton.getInstance().getPlayer().addListener(mEventListener = new com.google.android.exoplayer2.Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
                Log.v(TAG, "Listener-onTimelineChanged..."+ExoPlayerSingleton.getInstance().getPlayer().getDuration());

                try {
                    // An HLS playlist with an end tag is complete, so the next button skips 15 s;
                    // a live playlist without one makes the button jump to the default position.
                    // Non-HLS sources always get the 15 s skip.
                    if (manifest instanceof HlsManifest) {
                        if (((HlsManifest) manifest).mediaPlaylist.hasEndTag) {
                            set15SecsNext();
                        } else {

                            exoNext.setImageDrawable(getResources().getDrawable(R.drawable.icon_15_forward));
                            exoNext.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        ExoPlayerSingleton.getInstance().getPlayer().seekToDefaultPosition();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    } else {
                        set15SecsNext();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroupArray, TrackSelectionArray trackSelectionArray) {
                Log.v(TAG, "Listener-onTracksChanged...");


            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
                Log.v(TAG, "Listener-onLoadingChanged...isLoading:" + isLoading);

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

                // Maps ExoPlayer states onto the loading image and the PlayerListener callbacks.
                switch (playbackState) {
                    case ExoPlayer.STATE_IDLE:
                        if (mCallback != null)
                            mCallback.onPlayerIdle();
                        break;
                    case ExoPlayer.STATE_BUFFERING:
                        loadingImageWrapper.setVisibility(VISIBLE);
                        break;
                    // READY fires again after every rebuffer; onPlayerPrepared acts only while
                    // isPreparing is still true from play().
                    case ExoPlayer.STATE_READY:
                        onPlayerPrepared();
                        loadingImageWrapper.setVisibility(GONE);
                        break;
                    case ExoPlayer.STATE_ENDED:

                        // Pauses both surfaces and switches the PlayerView back to artwork mode
                        // before reporting completion.
                        mSphericalView.onPause();
                        playerView.onPause();
                        playerView.setUseArtwork(true);
                        loadingImageWrapper.setVisibility(GONE);
                        if (mCallback != null)
                            mCallback.onPlayerComplete();
                        break;
                    default:
                        loadingImageWrapper.setVisibility(GONE);
                        mSphericalView.onPause();
                        playerView.onPause();
                        break;
                }
            }

            @Override
            public void onRepeatModeChanged(int i) {
                Log.v(TAG, "Listener-onRepeatModeChanged...");

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean b) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException e) {
                Log.w(TAG, "Listener-onPlayerError...", e);
                // A BehindLiveWindowException is handled by retry, which prepares the same source
                // again. Any other error resets the player with stop(true), ends the preparing
                // phase, hides the loading image and hands the exception to the callback.
                if (e.getCause() instanceof BehindLiveWindowException) {
                    ExoPlayerSingleton.getInstance().getPlayer().retry();
                } else {
                    ExoPlayerSingleton.getInstance().getPlayer().stop(true);
                    isPreparing = false;
                    loadingImageWrapper.setVisibility(GONE);
                    if (mCallback != null)
                        mCallback.onPlayerError(e);
                    playerView.setUseArtwork(true);
                }
            }

            @Override
            public void onPositionDiscontinuity(int reason) {
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                Log.v(TAG, "Listener-onPlaybackParametersChanged...");

            }

            @Override
            public void onSeekProcessed() {

            }
        });

        // Attaches the shared player to this view's PlayerView; resetPlayer later moves it between
        // playerView and mSphericalView.
        playerView.setPlayer(ExoPlayerSingleton.getInstance().getPlayer());

    }

    /**
     * Makes the next button skip 15,000 ms ahead of the current position, so 42,000 ms becomes
     * 57,000 ms.
     */
    private void set15SecsNext() {
        exoNext.setImageDrawable(getResources().getDrawable(R.drawable.icon_15_forward));
        exoNext.setOnClickListener(v -> {
            try {
                ExoPlayerSingleton.getInstance().getPlayer().seekTo(ExoPlayerSingleton.getInstance().getPlayer().getCurrentPosition() + 15000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onConfigurationChanged(final Configuration configuration) {
        super.onConfigurationChanged(configuration);

        // Reorders the containers on every configuration change so the split layout follows the
        // new orientation.
        setOrientation(configuration);


    }

    /**
     * Acts only once playerWrapper has at least three children. Starting from [left, X, right],
     * landscape keeps that order horizontally, while portrait moves left to index 2 and then right
     * to index 1, giving [X, right, left] vertically. Each removeView comes before its addView
     * because a view cannot be added while it still has a parent.
     */
    private void setOrientation(Configuration configuration) {
        if (playerWrapper != null
                && playerWrapper.getChildCount() >= 3) {
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                playerWrapper.setOrientation(LinearLayout.HORIZONTAL);

                playerWrapper.removeView(containerLeft);
                playerWrapper.addView(containerLeft, 0);
                playerWrapper.removeView(containerRight);
                playerWrapper.addView(containerRight, 2);

            } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {

                playerWrapper.setOrientation(LinearLayout.VERTICAL);

                playerWrapper.removeView(containerLeft);
                playerWrapper.addView(containerLeft, 2);
                playerWrapper.removeView(containerRight);
                playerWrapper.addView(containerRight, 1);
            }


        }
    }

    private PlayerController mMediaController;

    private OnSplitView mSplitCallback = null;


    /**
     * Does nothing unless setIsViewSplittable(true) was called. The chosen container's previous
     * content is replaced by v, centred at full width. A slide-in animation then follows the
     * orientation: from the side in landscape, from the top or bottom in portrait.
     */
    public void splitView(View v, boolean left) {

        if (!isViewSplittable)
            return;

        FrameLayout.LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        if (left) {

            containerLeft.removeAllViews();
            containerLeft.addView(v, params);

            if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                containerLeft.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_from_left));
            } else if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                containerLeft.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_from_bottom));
            }
            containerLeft.setVisibility(VISIBLE);


        } else {
            containerRight.removeAllViews();
            containerRight.addView(v, params);

            if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                containerRight.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_from_right));

            } else if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                containerRight.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_from_top));
            }

            containerRight.setVisibility(VISIBLE);


        }

        mSplitCallback.onChanged();
    }

    /**
     * && binds tighter than ||, so this reads as (right requested and right visible) or (left
     * requested and left visible).
     */
    public boolean isViewSplitted(boolean left) {

        return !left && containerRight.getVisibility() == View.VISIBLE
                || left && containerLeft.getVisibility() == View.VISIBLE;


    }


    /**
     * Hides and empties both containers; setIsViewSplittable calls it first, so changing the flag
     * always starts from an unsplit view.
     */
    public void cancelSplit() {
        containerLeft.setVisibility(View.GONE);
        containerLeft.removeAllViews();

        containerRight.setVisibility(View.GONE);
        containerRight.removeAllViews();


        mSplitCallback.onChanged();
    }

    /**
     * Applies the flag to whichever control set is active now, and also keeps it in
     * controllerState so onPlayerPrepared can restore it after play() has disabled the controller.
     */
    public void setUseController(boolean state) {
        if (currentPlayer == ExoPlayerSingleton.getInstance().getPlayer()) {
            playerView.setUseController(state);
        } else if (mMediaController != null) {
            mMediaController.setEnabled(state);
        }
        controllerState = state;
    }

    private View mCustomController = null;

    /**
     * Moves the stored custom controller back into controller_wrapper of the surface in use, which
     * matters after useSphericalSurface has switched between playerView and mSphericalView. The
     * view is detached from its old parent first because a view may have only one parent.
     */
    public void resetController() {
        if (mCustomController != null) {
            if (mCustomController.getParent() != null)
                ((ViewGroup) mCustomController.getParent()).removeView(mCustomController);
            ((LinearLayout) (usingSpherical ? mSphericalView : playerView).findViewById(R.id.controller_wrapper)).removeAllViews();
            ((LinearLayout) (usingSpherical ? mSphericalView : playerView).findViewById(R.id.controller_wrapper)).addView(mCustomController);
        }
    }

    private Timer mTimer;
    private DefaultTimeBar mTimebar;
    private ExoPlayerProgressChangeCallback mProgressListener;
    /**
     * Installs the custom controller into controller_wrapper of the current surface and wires its
     * time bar: scrub start and stop are reported to mCallback, which must be set, and the stop
     * position goes to seekTo. The labels get English-locale watchers, the controller is enabled
     * and startTimer begins the refresh. seekTo depends on the timer and labels stored here.
     */
    public void setController(View controller, DefaultTimeBar timeBar, TextView current, TextView total, boolean showCurrentTime, boolean showTotalTime, ExoPlayerProgressChangeCallback progressListener) {

        mCustomController = controller;
        mTimebar = timeBar;
        mProgressListener = progressListener;
        ((LinearLayout) (usingSpherical ? mSphericalView : playerView).findViewById(R.id.controller_wrapper)).removeAllViews();
        ((LinearLayout) (usingSpherical ? mSphericalView : playerView).findViewById(R.id.controller_wrapper)).addView(controller);

        timeBar.addListener(new TimeBar.OnScrubListener() {
            @Override
            public void onScrubStart(TimeBar timeBar, long l) {
                mCallback.onSeekStarted(l);

            }

            @Override
            public void onScrubMove(TimeBar timeBar, long l) {

            }

            @Override
            public void onScrubStop(TimeBar timeBar, long l, boolean b) {

                mCallback.onSeekCompleted(l);

                Player.this.seekTo(l);
            }
        });

        if (showCurrentTime)
            current.setVisibility(VISIBLE);
        else
            current.setVisibility(GONE);

        if (showTotalTime)
            total.setVisibility(VISIBLE);
        else
            total.setVisibility(GONE);

        // Also stores the two labels in mPlayerPosition and mPlayerDuration, which seekTo passes
        // back to startTimer.
        setLocaleEnglishForTimes(current, total);

        (usingSpherical ? mSphericalView : playerView).setUseController(true);

        startTimer(current, total, timeBar, progressListener);

    }

    /**
     * Each call cancels the previous Timer and creates a new one. The first tick comes after 1 s,
     * then one every second. Ticks run on the timer thread and post their update to the UI thread
     * through mCustomController, which must already be set.
     */
    private void startTimer(final TextView current, final TextView total, final DefaultTimeBar timeBar, final ExoPlayerProgressChangeCallback progressListener) {
        if (mTimer != null)
            mTimer.cancel();
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mCustomController.post(() -> {
                    progressListener.progressChange(ExoPlayerSingleton.getInstance().getPlayer().getCurrentPosition());
                    current.setText(parseStartTimeHHmmss(ExoPlayerSingleton.getInstance().getPlayer().getCurrentPosition()));
                    total.setText(parseStartTimeHHmmss(ExoPlayerSingleton.getInstance().getPlayer().getDuration()));
                    timeBar.setDuration(ExoPlayerSingleton.getInstance().getPlayer().getDuration());
                    timeBar.setPosition(ExoPlayerSingleton.getInstance().getPlayer().getCurrentPosition());
                });
            }
        }, 1000, 1000);
    }


    /**
     * Each watcher ignores the text it receives and rewrites its label from the shared player's
     * position or duration, using an English-locale Formatter. setText inside onTextChanged fires
     * the watcher again, so ignore is raised first and the nested call returns at once;
     * afterTextChanged lowers it again.
     */
    private void setLocaleEnglishForTimes(TextView positionView, TextView durationView) {
        mPlayerPosition = positionView;
        mPlayerDuration = durationView;

        positionView.addTextChangedListener(new TextWatcher() {
            private Formatter formatter;
            private StringBuilder formatBuilder;
            private boolean ignore = false;

            {
                formatBuilder = new StringBuilder();
                formatter = new Formatter(formatBuilder, Locale.ENGLISH);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (ignore) {
                    return;
                }

                ignore = true;

                long time = ExoPlayerSingleton.getInstance().getPlayer().getCurrentPosition();

                // Splits milliseconds into fields: 3,725,000 ms gives hours 1, minutes 2, seconds
                // 5 and the text 1:02:05, while 65,000 ms has zero hours and gives 01:05. The
                // modulo by 86,400,000 drops whole days, so 90,000,000 ms shows as 1:00:00.
                long seconds = (time % 60000L) / 1000L;
                long minutes = (time % 3600000L) / 60000L;
                long hours = (time % 86400000L) / 3600000L;
                // The StringBuilder behind the Formatter is cleared before each use; otherwise the
                // new text would be appended to the previous one.
                formatBuilder.setLength(0);
                String dateString;
                if (hours > 0) {
                    dateString = formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
                    positionView.setText(dateString);
                } else {
                    dateString = formatter.format("%02d:%02d", minutes, seconds).toString();
                    positionView.setText(dateString);
                }
                Log.d(TAG, "beforeTextChanged: " + dateString);
            }

            @Override
            public void afterTextChanged(Editable s) {
                ignore = false;
            }
        });

        durationView.addTextChangedListener(new TextWatcher() {
            private Formatter formatter;
            private StringBuilder formatBuilder;
            private boolean ignore = false;

            {
                formatBuilder = new StringBuilder();
                formatter = new Formatter(formatBuilder, Locale.ENGLISH);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (ignore)
                    return;

                ignore = true;

                // Same field split and format as the position label, applied to the player's
                // duration.
                long time = ExoPlayerSingleton.getInstance().getPlayer().getDuration();

                long seconds = (time % 60000L) / 1000L;
                long minutes = (time % 3600000L) / 60000L;
                long hours = (time % 86400000L) / 3600000L;
                formatBuilder.setLength(0);

                String dateString;
                if (hours > 0) {
                    dateString = formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
                    durationView.setText(dateString);
                } else {
                    dateString = formatter.format("%02d:%02d", minutes, seconds).toString();
                    durationView.setText(dateString);
                }
                Log.d(TAG, "beforeTextChanged: " + dateString);

            }

            @Override
            public void afterTextChanged(Editable s) {
                ignore = false;
            }
        });

    }

    /**
     * Required before hideController or showController are used on the VideoView path, since both
     * call mMediaController without a null check.
     */
    public void setNativePlayerController() {
        mMediaController = new PlayerController(getContext());
        mVideoView.setMediaController(mMediaController);
    }

    /**
     * Opens the dialog for renderer index 0 of the current track mapping. Nothing happens before
     * tracks are mapped, the cast needs an Activity context, and any exception is only printed.
     */
    public void showBitrateSelectionDialog() {
        try {
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();

            if (mappedTrackInfo != null) {
                trackSelectionHelper.showSelectionDialog((Activity) getContext(), "", mappedTrackInfo, 0, false, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Progressive source for any URL whose path ends in neither .mpd nor .m3u8; it reads the uri
     * field, which may already have been redirect-resolved by play().
     */
    private void playMP4() {
        Log.d(TAG, "playMP4");

        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getContext(), WEB_CHROME_UA, bandwidthMeter);
        ExtractorMediaSource videoSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        ExoPlayerSingleton.getInstance().getPlayer().prepare(videoSource);
    }

    /**
     * Both bitmaps are written on an RxJava io thread and read on the main thread in the matching
     * onNext.
     */
    private Bitmap progressImage, streamImage;
    private String progressUrl, previewUrl, url;
    private boolean followRedirects;
    private boolean isVideoPodcast;

    /**
     * Stores the URL and downloads the bitmap on the io thread. On the main thread it becomes the
     * PlayerView default artwork when ExoPlayer is current, or goes into the artwork ImageView
     * when the VideoView is.
     */
    public void addArtwork(String url) {
        previewUrl = url;

        Observable.just(url).doOnNext(new Consumer<String>() {
            @Override
            public void accept(String s) throws Exception {
                Player.this.streamImage = Helper.getBitmapFromURL(previewUrl);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(String uri) {

                        if (Player.this.currentPlayer == ExoPlayerSingleton.getInstance().getPlayer()) {
                            playerView.setDefaultArtwork(new BitmapDrawable(getContext().getResources(), streamImage));
                        } else {
                            artwork.setImageBitmap(streamImage);
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Same pipeline as addArtwork for the loading image: with ExoPlayer current it starts the flip
     * animation through setLoading but keeps the wrapper hidden, and with the VideoView it only
     * sets the image.
     */
    public void addProgress(String url) {
        progressUrl = url;

        Observable.just(url).doOnNext(s -> {
            progressImage = Helper.getBitmapFromURL(progressUrl);
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(String uri) {
                        if (Player.this.currentPlayer == ExoPlayerSingleton.getInstance().getPlayer()) {
                            setLoading(progressImage);
                            loadingImageWrapper.setVisibility(View.GONE);
                        } else {
                            mProgressIv.setImageBitmap(progressImage);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    private Uri uri;

    /**
     * Always uses ExoPlayer, since willUseVideoView is passed as false.
     */
    @Deprecated
    public void play(final Uri uri, final String previewUrl, final String progressUrl, final boolean followRedirects, final boolean isVideoPodcast) {
        play(uri, previewUrl, progressUrl, followRedirects, false, isVideoPodcast);
    }

    /**
     * A null uri is ignored. Otherwise current playback, the overlay and the station are stopped,
     * and the chosen player becomes current with its controller off. Every argument is stored for
     * restartStream and the VideoView error handler. progressUrl is dereferenced below, so it must
     * not be null.
     */
    public void play(final Uri uri, final String previewUrl, final String progressUrl, final boolean followRedirects, boolean willUseVideoView, boolean isVideoPodcast) {

        if (uri == null)
            return;

        stop();

        Log.d(TAG, "play: " + uri.toString());

        ExoPlayerSingleton.getInstance().getPlayer().stop(true);

        // Cleared here and set by release(); both stages of the pipeline below check it and drop
        // their work once release() has run.
        mPlayerReleased = false;

        isPreparing = true;

        if (willUseVideoView) {
            setCurrentPlayer(mVideoView);
        } else {
            setCurrentPlayer(ExoPlayerSingleton.getInstance().getPlayer());
        }
        Log.d(TAG, "preview url play: " + Player.this.previewUrl);

        playerView.setUseController(false);
        playerView.setUseArtwork(true);
        Player.this.url = uri.toString();
        Player.this.uri = uri;
        Player.this.previewUrl = previewUrl;
        Player.this.progressUrl = progressUrl;
        Player.this.followRedirects = followRedirects;
        Player.this.isVideoPodcast = isVideoPodcast;

        // When the progress and preview URLs are equal the preview is emitted as an empty string,
        // since the progress branch already fills both bitmaps from that URL.
        String previewUrlToLoad = previewUrl;
        if (progressUrl.equals(previewUrl))
            previewUrlToLoad = "";

        // Emits three values in order: the stream URL, the progress URL, then the preview URL. On
        // the io thread the progress value loads both bitmaps and the preview value loads
        // streamImage. Anything else, normally the stream URL, is resolved through redirects when
        // followRedirects is set, which updates uri and url; a failed resolution keeps the old
        // URL.
        Observable.just(url, progressUrl, previewUrlToLoad).doOnNext(new Consumer<String>() {
            @Override
            public void accept(String uri) throws Exception {
                if (mPlayerReleased)
                    return;

                if (uri != null && progressUrl != null && !progressUrl.isEmpty() && uri.equals(Player.this.progressUrl)) {
                    progressImage = Helper.getBitmapFromURL(progressUrl);
                    streamImage = Helper.getBitmapFromURL(progressUrl);
                } else if (uri != null && uri.equals(Player.this.previewUrl)) {
                    streamImage = Helper.getBitmapFromURL(Player.this.previewUrl);
                } else {
                    try {
                        if (uri != null) {
                            if (followRedirects) {
                                Player.this.uri = Uri.parse(Helper.resolveURL(Player.this.url));
                                Player.this.url = Player.this.uri.toString();
                            }
                        }
                    } catch (Exception e) {

                    }
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(String uri) {
                        ExoPlayerSingleton.getInstance().setIsMp3VideoPlaying(false);

                        if (mPlayerReleased)
                            return;


                        // Values other than the progress or preview URL start playback; the two
                        // image values only update the artwork.
                        if (uri == null || !(uri.equals(progressUrl) || uri.equals(Player.this.previewUrl))) {

                            if (!TextUtils.isEmpty(Player.this.url))
                                Player.this.getHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {


                                        String data = Player.this.url;

                                        // Only the path decides the format, so a query string
                                        // cannot hide the suffix: a path of /live/index.m3u8
                                        // followed by ?token=x yields .m3u8 and playHLS. .mpd
                                        // selects DASH. Anything else goes to playMP4, and .mp3
                                        // also sets the singleton's mp3 flag.
                                        if (data.contains("?")) {
                                            data = Uri.parse(data).getPath();
                                        }

                                        if (Player.this.currentPlayer == ExoPlayerSingleton.getInstance().getPlayer()) {

                                            if (data != null && data.contains(".") && data.substring(data.lastIndexOf(".")).equals(".mpd")) {
                                                playDash();
                                            } else if (data != null && data.contains(".") && data.substring(data.lastIndexOf(".")).equals(".m3u8")) {
                                                playHLS();
                                            } else {
                                                if (data != null && data.contains(".") && data.substring(data.lastIndexOf(".")).equals(".mp3"))
                                                    ExoPlayerSingleton.getInstance().setIsMp3VideoPlaying(true);
                                                playMP4();
                                            }

                                            // For video podcasts the preview URL is also shown in
                                            // the podcast image view.
                                            if (isVideoPodcast) {
                                                findViewById(R.id.podcast_image_wrapper).setVisibility(VISIBLE);
                                                Picasso.get().load(Uri.parse(Player.this.previewUrl)).into(podcast_image);
                                            }
                                        } else {

                                            playOnVideoView();
                                        }
                                    }
                                }, 500);

                        } else {

                            // On ExoPlayer the progress bitmap becomes the flipping loading image,
                            // and streamImage, which the progress branch filled from the same URL,
                            // becomes the default artwork. On the VideoView path both image views
                            // show the progress bitmap.
                            if (uri.equals(progressUrl)) {
                                if (Player.this.currentPlayer == ExoPlayerSingleton.getInstance().getPlayer()) {
                                    setLoading(progressImage);


                                    playerView.setDefaultArtwork(new BitmapDrawable(getContext().getResources(), streamImage));


                                } else {
                                    mProgressIv.setImageBitmap(progressImage);
                                    artwork.setImageBitmap(progressImage);
                                }
                            } else if (uri.equals(Player.this.previewUrl)) {
                                if (Player.this.currentPlayer == ExoPlayerSingleton.getInstance().getPlayer()) {

                                    playerView.setDefaultArtwork(new BitmapDrawable(getContext().getResources(), streamImage));

                                } else {
                                    artwork.setImageBitmap(streamImage);
                                }
                            }


                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });

    }

    /**
     * Builds a DashMediaSource whose manifest and chunks load through the same data source
     * factory; the two nulls leave out an event handler and a listener.
     */
    private void playDash() {
        Log.d(TAG, "playDash");

        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getContext(), WEB_CHROME_UA, bandwidthMeter);
        DashMediaSource videoSource = new
                DashMediaSource(uri, dataSourceFactory,
                new DefaultDashChunkSource.Factory(dataSourceFactory), null, null);
        ExoPlayerSingleton.getInstance().getPlayer().prepare(videoSource);

    }

    /**
     * Posted so the URI is set and playback starts on the UI thread; the onPrepared and onError
     * handlers from setListeners deal with the outcome.
     */
    private void playOnVideoView() {
        mVideoView.post(new Runnable() {
            @Override
            public void run() {
                mVideoView.setVideoURI(uri);
                mVideoView.start();
            }
        });
    }

    /**
     * Is responsible for showing one player and hiding the other one.
     */
    private void setCurrentPlayer(Object player) {
        // Players are compared by identity, so switching to the one already current does nothing
        // and does not interrupt playback.
        if (currentPlayer == player)
            return;

        // Stop the current player
        if (currentPlayer == ExoPlayerSingleton.getInstance().getPlayer()) {
            playerView.setVisibility(GONE);
            ExoPlayerSingleton.getInstance().getPlayer().stop(true);
        } else if (currentPlayer == mVideoView) {

            mVideoView.stopPlayback();
            mVideoView.setVisibility(GONE);
            artwork.setVisibility(GONE);


        }

        currentPlayer = player;

        // Update visibility
        if (currentPlayer == ExoPlayerSingleton.getInstance().getPlayer()) {

            playerView.setVisibility(View.VISIBLE);

        } else if (currentPlayer == mVideoView) {

            mVideoView.setVisibility(VISIBLE);
            artwork.setVisibility(VISIBLE);

        }
    }

    /**
     * Returns without preparing if playerView is missing; errors while building the HLS source are
     * only printed.
     */
    private void playHLS() {
        Log.d(TAG, "playHLS");


        try {
            if (playerView == null)
                return;

            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getContext(), WEB_CHROME_UA, bandwidthMeter);
            HlsMediaSource videoSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            ExoPlayerSingleton.getInstance().getPlayer().prepare(videoSource);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Called on every READY state but acts only on the first one after play(). It restores the
     * controller, notifies the callback and, 2,000 ms later, resumes the surface. It also shows
     * artwork when renderer 0 has no track groups, rebinds the size button, hides the loading
     * image and clears isPreparing. If neither surface is visible, isPreparing stays true.
     */
    private void onPlayerPrepared() {
        if (!isPreparing)
            return;

        if (playerView.getVisibility() == VISIBLE) {
            playerView.setUseController(controllerState);

            if (mCallback != null)
                mCallback.onPlayerPrepared();
            playerView.postDelayed(() -> {
                playerView.onResume();
                final MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
                if (mappedTrackInfo != null) {
                    if (mappedTrackInfo.getTrackGroups(0).length == 0) {
                        playerView.setUseArtwork(true);
                    }

                    player_size.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            trackSelectionHelper.showSelectionDialog((Activity) getContext(), "", mappedTrackInfo, 0, true, null);
                        }
                    });
                }


                if (Player.this.loadingImageWrapper.getVisibility() != GONE) {

                    loadingImageWrapper.setVisibility(GONE);

                }

                isPreparing = false;
            }, 2000);
        } else if (mSphericalView.getVisibility() == VISIBLE) {
            // While the spherical view is shown instead, only the resume, the callback and the
            // flag are handled after the same delay.
            mSphericalView.postDelayed(() -> {
                mSphericalView.onResume();
                if (mCallback != null)
                    mCallback.onPlayerPrepared();

                isPreparing = false;

            }, 2000);
        }
    }

    /**
     * Set by release() and cleared by play(); read by play's pipeline.
     */
    private boolean mPlayerReleased;

    /**
     * Stops the helper thread and the clock timer and drops the callback and the player and
     * station listeners, so the singletons stop calling into a detached view. The ExoPlayer is
     * not released here.
     */
    @Override
    protected void onDetachedFromWindow() {
        try {
            if (hlsThread != null) {
                try {
                    hlsThread.interrupt();
                    hlsThread = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "onDetachedFromWindow: ", e);
        }


        mCallback = null;
        ExoPlayerSingleton.getInstance().getPlayer().removeListener(mEventListener);
        if (mTimer != null)
            mTimer.cancel();

        if (mTritonListener != null) {
            TritonMediaPlayerSingleton.getInstance().removeListener(mTritonListener);
            mTritonListener = null;
        }

        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Pauses the ExoPlayer rather than stopping it, so the prepared source is kept. It also
     * removes the overlay, pauses the station and records the pause as user-initiated in
     * ExoPlayerSingleton.
     */
    public void stop() {
        ExoPlayerSingleton.getInstance().getPlayer().setPlayWhenReady(false);

        clearOverlay();
        pauseTritonStation();
        ExoPlayerSingleton.setIsPausedByUser(true);

    }

    /**
     * For ExoPlayer this returns the flag kept by the PlayerView visibility listener; both other
     * paths return false.
     */
    public boolean isControllerVisible() {

        if (currentPlayer == ExoPlayerSingleton.getInstance().getPlayer()) {
            Log.d(TAG, "isControllerVisible: " + isControllerVisible);
            return isControllerVisible;
        } else if (mMediaController != null) {
            mMediaController.isShowing();
            return false;
        } else
            return false;
    }

    /**
     * A null bitmap clears the loading image without animating. Otherwise the flip animator from
     * resources runs on mProgressIv with endless repeats of 1,000 ms each, and every call starts
     * another animator.
     */
    private void setLoading(Bitmap bitmap) {

        if (bitmap == null) {
            mProgressIv.setImageDrawable(null);
            return;
        }

        mProgressIv.setImageBitmap(bitmap);

        // load the animation
        final ObjectAnimator animation = (ObjectAnimator)
                AnimatorInflater.loadAnimator(getContext(),
                        R.animator.flipping_image);

        // set the view for the animation
        animation.setTarget(mProgressIv);

        // set the count and the duration
        animation.setRepeatCount(ObjectAnimator.INFINITE);
        animation.setDuration(1000);

        // finally, start the animation
        animation.start();

    }

    /**
     * Split content is cleared before the flag changes, so turning splitting off never leaves a
     * container visible.
     */
    public void setIsViewSplittable(boolean isViewSplittable) {
        cancelSplit();
        this.isViewSplittable = isViewSplittable;
    }

    /**
     * While the station player is not paused, its URL is reported instead of the video URL.
     */
    public String getCurrentUrl() {
        if (isTritonPlaying())
            return TritonMediaPlayerSingleton.getInstance().getUrl();
        else
            return url;
    }

    /**
     * Stops the player and runs #play(...) with the last known params
     */
    public void restartStream(Uri uri) {
        // Ignored while a play() is still preparing or when uri is null. The stored preview,
        // progress, redirect and podcast settings are reused with the new uri, always on
        // ExoPlayer.
        if (this.isPreparing || uri == null)
            return;
        play(uri, previewUrl, progressUrl, followRedirects, isVideoPodcast);
    }

    public void setListener(PlayerListener mCallback) {
        this.mCallback = mCallback;
    }

    /*
        -------------------------
        PlayerInstance implementations
        -------------------------
     */

    private TextView mPlayerPosition;
    private TextView mPlayerDuration;

    /**
     * With an overlay present the station's state answers, otherwise the current player's; for the
     * VideoView, isPlaying stands in for playWhenReady.
     */
    @Override
    public boolean getPlayWhenReady() {
        if (hasOverlay())
            return isTritonPlaying();
        else if (currentPlayer == ExoPlayerSingleton.getInstance().getPlayer()) {
            return ExoPlayerSingleton.getInstance().getPlayer().getPlayWhenReady();
        }
        return mVideoView.isPlaying();
    }

    /**
     * Routes to the station, the ExoPlayer or the VideoView, in that order of precedence, then
     * records the requested state as the user's choice.
     */
    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        Log.d(TAG, "setPlayWhenReady: " + playWhenReady);

        if (hasOverlay()) {
            if (playWhenReady)
                playTritonStation();
            else
                pauseTritonStation();
        } else if (currentPlayer == ExoPlayerSingleton.getInstance().getPlayer()) {
            ExoPlayerSingleton.getInstance().getPlayer().setPlayWhenReady(playWhenReady);
        } else {
            if (playWhenReady)
                mVideoView.start();
            else
                mVideoView.pause();
        }

        ExoPlayerSingleton.setIsPausedByUser(!playWhenReady);
    }

    /**
     * Marks the instance released so pending work from play() stops, then stops both players;
     * stop(true) also resets the ExoPlayer's source.
     */
    @Override
    public void release() {
        mPlayerReleased = true;
        mVideoView.stopPlayback();
        ExoPlayerSingleton.getInstance().getPlayer().stop(true);
    }

    /**
     * A VideoView reports a negative duration while the length is unknown, and such a stream is
     * treated as dynamic.
     */
    @Override
    public boolean isCurrentWindowDynamic() {
        if (currentPlayer == ExoPlayerSingleton.getInstance().getPlayer()) {
            return ExoPlayerSingleton.getInstance().getPlayer().isCurrentWindowDynamic();
        }
        return mVideoView.getDuration() < 0;
    }

    /**
     * The VideoView has no default position, so seeking to its duration, its end, stands in for
     * ExoPlayer's default position.
     */
    @Override
    public void seekToDefaultPosition() {
        if (currentPlayer == ExoPlayerSingleton.getInstance().getPlayer())
            ExoPlayerSingleton.getInstance().getPlayer().seekToDefaultPosition();
        else
            mVideoView.seekTo(mVideoView.getDuration());
    }

    /**
     * Cancels the progress timer, seeks the current player and restarts the timer, so the labels
     * resume one second after the seek with fresh values. Relies on setController having run,
     * since that supplies mTimer, the labels, the time bar and the progress listener. The
     * VideoView path casts the position to int milliseconds.
     */
    @Override
    public void seekTo(long timeInMs) {

        if (canSeek) {
            canSeek = false;
            mTimer.cancel();

            if (currentPlayer == ExoPlayerSingleton.getInstance().getPlayer())
                ExoPlayerSingleton.getInstance().getPlayer().seekTo(timeInMs);
            else {

                mVideoView.seekTo((int) timeInMs);

            }
            startTimer(mPlayerPosition, mPlayerDuration, mTimebar, mProgressListener);
        }
        canSeek = true;

    }

    @Override
    public long getCurrentPosition() {

        if (currentPlayer == ExoPlayerSingleton.getInstance().getPlayer())
            return ExoPlayerSingleton.getInstance().getPlayer().getCurrentPosition();
        else
            return mVideoView.getCurrentPosition();

    }

    /**
     * Maps every path onto ExoPlayer constants: an overlay or a VideoView reports READY while
     * playing and BUFFERING otherwise, so a paused VideoView reads as BUFFERING.
     */
    @Override
    public int getPlaybackState() {
        if (hasOverlay()) {
            if (isTritonPlaying())
                return ExoPlayer.STATE_READY;
            else
                return ExoPlayer.STATE_BUFFERING;
        } else {
            if (currentPlayer == ExoPlayerSingleton.getInstance().getPlayer())
                return ExoPlayerSingleton.getInstance().getPlayer().getPlaybackState();
            else {
                if (mVideoView.isPlaying())
                    return ExoPlayer.STATE_READY;
                else
                    return ExoPlayer.STATE_BUFFERING;
            }
        }
    }

    /**
     * On the VideoView path the volume goes to both channels of the MediaPlayer captured in
     * onPrepared.
     */
    @Override
    public void setVolume(float volume) {
        if (currentPlayer == ExoPlayerSingleton.getInstance().getPlayer())
            ExoPlayerSingleton.getInstance().getPlayer().setVolume(volume);
        else {
            if (mMediaPlayer != null)
                mMediaPlayer.setVolume(volume, volume);
        }
    }

    @Override
    public long getDuration() {

        if (currentPlayer == ExoPlayerSingleton.getInstance().getPlayer())
            return ExoPlayerSingleton.getInstance().getPlayer().getDuration();
        else
            return mMediaPlayer.getDuration();
    }

    /**
     * An empty language is ignored. Otherwise it waits 2,000 ms for tracks to be mapped, then
     * applies the language to renderer index 2, the one the subtitle dialog uses, but only if that
     * renderer has at least one group.
     */
    @Override
    public void setSubtitle(final String language) {
        if (TextUtils.isEmpty(language))
            return;


        playerView.postDelayed(() -> {

            final MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
            if (mappedTrackInfo != null && mappedTrackInfo.getTrackGroups(2) != null && mappedTrackInfo.getTrackGroups(2).length > 0) {
                trackSelectionHelper.setSubtitle(mappedTrackInfo, 2, language);
            }
        }, 2000);
    }

    /**
     * On the VideoView path, this and showController use the controller created by
     * setNativePlayerController.
     */
    @Override
    public void hideController() {
        if (currentPlayer == ExoPlayerSingleton.getInstance().getPlayer())
            playerView.hideController();
        else
            mMediaController.hide();
    }

    @Override
    public void showController() {
        if (currentPlayer == ExoPlayerSingleton.getInstance().getPlayer())
            playerView.showController();
        else
            mMediaController.show();
    }

    /**
     * The same listener goes on both surfaces so touches are seen whichever player is visible;
     * mSphericalView does not receive it.
     */
    @Override
    public void addOnTouchListener(OnTouchListener l) {
        mVideoView.setOnTouchListener(l);
        playerView.setOnTouchListener(l);
    }

    /**
     * Detaches the shared player from this view, drops the callback and removes every child, so
     * the instance shows no video afterwards.
     */
    @Override
    public void removePlayer() {
        playerView.setPlayer(null);
        playerWrapper.removeAllViews();
        mCallback = null;
        removeAllViews();
    }

    /**
     * Destroys any LollipopFixedWebView in the overlay frame before the frame is emptied; clearing
     * mOverlayView then routes playback calls back to the video player.
     */
    public void clearOverlay() {
        for (int i = 0; i < playerView.getOverlayFrameLayout().getChildCount(); i++) {
            if (playerView.getOverlayFrameLayout().getChildAt(i) instanceof LollipopFixedWebView) {
                ((LollipopFixedWebView) playerView.getOverlayFrameLayout().getChildAt(i)).destroy();
            }
        }

        playerView.getOverlayFrameLayout().removeAllViews();
        mOverlayView = null;
    }

    public boolean hasOverlay() {
        return mOverlayView != null;
    }

    public View getOverlayView() {
        return mOverlayView;
    }

    /**
     * Detaches the view from any old parent, empties PlayerView's overlay frame and adds the view
     * there. If the frame is not yet measured, the add waits for the next global layout pass, and
     * the listener removes itself so it runs once; until then hasOverlay() stays false. The
     * context must be an Activity to read the display metrics.
     */
    public void setOverlayView(final View view, String resellerId) {
        if (view.getParent() != null)
            ((ViewGroup) view.getParent()).removeView(view);
        final FrameLayout v = playerView.getOverlayFrameLayout();

        if (v != null) {
            v.removeAllViews();
            if (v.getMeasuredWidth() < 1) {
                v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {


                        v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // mOverlayView is assigned only at the end of this deferred block, after
                        // the size and gravity are set.
                        v.addView(view);

                        int height;
                        int width;

                        DisplayMetrics displaymetrics = new DisplayMetrics();
                        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                        height = displaymetrics.heightPixels;
                        width = displaymetrics.widthPixels;

                        // Builds a square from the screen's short side. Landscape 1920x1080: 1080
                        // exceeds 960, so the side is 960 - 20 = 940. Landscape 2400x1000: 1000
                        // does not exceed 1200, so the side is 1000 - 125 = 875. Portrait applies
                        // the same rule with width and height swapped, so 1080x1920 also gives
                        // 940.
                        if (width > height) {
                            if (height > width / 2)
                                height = width / 2 - 20;
                            else
                                height = height - (height / 8);

                            width = height;

                        } else {
                            if (width > height / 2)
                                width = height / 2 - 20;
                            else
                                width = width - (width / 8);
                            height = width;
                        }


                        view.getLayoutParams().width = width;
                        view.getLayoutParams().height = height;

                        ((LayoutParams) view.getLayoutParams()).gravity = Gravity.CENTER;

                        mOverlayView = view;


                    }

                });
            } else {
                v.addView(view);


                int height;
                int width;

                DisplayMetrics displaymetrics = new DisplayMetrics();
                ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                height = displaymetrics.heightPixels;
                width = displaymetrics.widthPixels;

                // Same square sizing as the deferred branch above.
                if (width > height) {
                    if (height > width / 2)
                        height = width / 2 - 20;
                    else
                        height = height - (height / 8);

                    width = height;

                } else {
                    if (width > height / 2)
                        width = height / 2 - 20;
                    else
                        width = width - (width / 8);
                    height = width;
                }


                view.getLayoutParams().width = width;
                view.getLayoutParams().height = height;

                ((LayoutParams) view.getLayoutParams()).gravity = Gravity.CENTER;


                mOverlayView = view;


            }

            // A few fixed ids pick a drawable background for the overlay frame, and any other id
            // gets opaque black. setTritonStationView passes its domain_id here; a null id cannot
            // be used in a String switch.
            switch (resellerId) {
                case "5cddcb1f2cdc8e83fcb14588":
                    v.setBackground(getResources().getDrawable(R.drawable.jbfm_bg));
                    break;
                case "5ce0193a2cdc8e83fcb14860":
                    v.setBackground(getResources().getDrawable(R.drawable.riofm_bg));
                    break;
                case "5ce0165f2cdcafecf8208779":
                    v.setBackground(getResources().getDrawable(R.drawable.cidade_bg_new));
                    break;
                default:
                    v.setBackgroundColor(0xff000000);

            }

        }


    }

    private LinearLayout playerWrapper;

    private ImageView artwork;
    private ImageView player_size;
    private ImageView mProgressIv;
    private LinearLayout loadingImageWrapper;
    private ImageView podcast_image;

    private ImageButton exoNext;

    /**
     * Swaps the first two children of the layout. It needs at least two children; any after the
     * second are removed and not added back.
     */
    public void reorderLikeDislikeButtons(LinearLayout like_dislike_layout) {
        int childCount = like_dislike_layout.getChildCount();
        View[] tmpChild = new View[childCount];
        for (int i = 0; i < childCount; ++i) {
            tmpChild[i] = like_dislike_layout.getChildAt(i);
        }
        like_dislike_layout.removeAllViews();
        like_dislike_layout.addView(tmpChild[1]);
        like_dislike_layout.addView(tmpChild[0]);
    }

    /**
     * Starts the station through the singleton with the application context, then builds the
     * overlay view for it.
     */
    public void playTritonStation(String resellerId, String stationId, String stationName, String image, TritonInfoCallback tritancCallback, boolean readOnly, String likeImgUrl, String likeImgActiveUrl, String dislikeImgUrl, String dislikeImgActiveUrl, boolean active, String domain_id, String api_key) {

        TritonMediaPlayerSingleton.getInstance().playStation(getContext().getApplicationContext(), stationId, stationName, resellerId, domain_id, api_key);
        setTritonStationView(image, stationName, tritancCallback, readOnly, likeImgUrl, likeImgActiveUrl, dislikeImgUrl, dislikeImgActiveUrl, active, domain_id);


    }

    /**
     * Inflates the station view and installs it as the overlay, with domain_id picking the
     * background, then prepares its web view, image and like/dislike buttons. Finally it replaces
     * any earlier station listener with one bound to this view's widgets and registers it with the
     * station singleton, which calls it for state changes, cue points and info.
     */
    public void setTritonStationView(String image, String stationName, TritonInfoCallback tritancCallback, boolean readOnly, String likeImgUrl, String likeImgActiveUrl, String dislikeImgUrl, final String dislikeImgActiveUrl, final boolean active, String domain_id) {

        // Inflated without a parent; setOverlayView attaches it.
        final View v = LayoutInflater.from(getContext()).inflate(R.layout.triton_view, null);
        setOverlayView(v, domain_id);

        final TextView stationNameTv = v.findViewById(R.id.title);
        stationNameTv.setGravity(Gravity.CENTER);
        final LollipopFixedWebView webView = v.findViewById(R.id.webview);
        final ImageView imageView = v.findViewById(R.id.img);
        final ImageView likeBtn = v.findViewById(R.id.triton_like);
        final ImageView dislikeBtn = v.findViewById(R.id.triton_dislike);
        final LinearLayout like_dislike_layout = v.findViewById(R.id.like_dislike_layout);

        if (domain_id.equals("5cfed0722cdc701f0aa718a4")) {
            reorderLikeDislikeButtons(like_dislike_layout);
        }

        // Third-party cookies are enabled only on API 21 and newer, where that setting exists;
        // cookies in general are accepted on every version.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        CookieManager.getInstance().setAcceptCookie(true);

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        // Every navigation is loaded inside this web view instead of being handed to another app;
        // returning true marks it as handled.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                view.loadUrl(url);
                return true;
            }
        });

        imageView.setVisibility(View.VISIBLE);

        // The image is evicted, then loaded with memory and network caches bypassed, so a changed
        // image at the same URL is fetched again.
        Picasso.get().invalidate(image);
        Picasso.get().load(image).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE).into(imageView);

        // Unless readOnly, a like records status 1 and shows the active like image, and when
        // active is false both buttons are then disabled. The callback is told in either case. The
        // dislike listener below mirrors this with status 2.
        if (likeBtn != null)
            likeBtn.setOnClickListener(v12 -> {

                if (!readOnly)
                    lastTritonStatus = 1;

                if (tritancCallback != null)
                    tritancCallback.like();

                if (!readOnly) {
                    if (!active) {
                        likeBtn.setEnabled(false);
                        if (dislikeBtn != null) {
                            dislikeBtn.setEnabled(false);
                        }
                    }

                    try {
                        Picasso.get().load(likeImgActiveUrl).into(likeBtn);
                    } catch (Exception e) {

                    }
                }
            });

        if (dislikeBtn != null)
            dislikeBtn.setOnClickListener(v1 -> {

                if (!readOnly)
                    lastTritonStatus = 2;

                if (tritancCallback != null)
                    tritancCallback.dislike();

                if (!readOnly) {
                    if (!active) {
                        if (likeBtn != null) {
                            likeBtn.setEnabled(false);
                        }
                        dislikeBtn.setEnabled(false);
                    }
                    try {
                        Picasso.get().load(dislikeImgActiveUrl).into(dislikeBtn);
                    } catch (Exception e) {

                    }
                }
            });

        // A listener from an earlier call is unregistered before the new one is created, and the
        // title and image are set directly.
        if (mTritonListener != null) {
            TritonMediaPlayerSingleton.getInstance().removeListener(mTritonListener);
            stationNameTv.setText(stationName);

            Picasso.get().load(image).into(imageView);

        }

        mTritonListener = new TritonMediaPlayerSingleton.Listener() {
            @Override
            public Context needRestartStation() {
                return getContext();
            }

            @Override
            public void onStateChanged(int state) {

                // Only the three codes below are handled. The buffering and stopped texts appear
                // only while the title is still empty, so an existing title is not overwritten.
                switch (state) {
                    case 201:

                        //buffering
                        if (stationNameTv.getText().length() == 0)
                            stationNameTv.setText(getContext().getString(R.string.buffering));

                        break;

                    case 202:
                        //error
                        if (Player.this.mCallback != null)
                            mCallback.onPlayerError(null);

                        break;

                    case 205:
                        //stop
                        if (stationNameTv.getText().length() == 0)
                            stationNameTv.setText(getContext().getString(R.string.stopped));
                        break;


                }
            }

            @Override
            public void onCuePointReceived(Bundle infoBundle) {

                // Each cue point disables both buttons until onInfoReceived enables them again for
                // a track. The like/dislike row is visible only with a callback plus a non-empty
                // artist name and cue title; the callback is then asked for info. The branches
                // below choose image and title: cover URL, ad by cue type (domain_id picks station
                // name or the advertisement text), sweeper or break, VAST ad, or plain track.
                try {
                    if (infoBundle != null) {

                        Log.d("OnCuePoint", "bundle: " + infoBundle.toString());
                        if (likeBtn != null)
                            likeBtn.setEnabled(false);
                        if (dislikeBtn != null)
                            dislikeBtn.setEnabled(false);

                        int visibility = View.INVISIBLE;

                        if(tritancCallback!=null && infoBundle.containsKey("track_artist_name") && infoBundle.containsKey("cue_title")) {
                            tritancCallback.getTritonInfo();
                            if(!infoBundle.getString("track_artist_name").isEmpty() && !infoBundle.getString("cue_title").isEmpty())
                                visibility = View.VISIBLE;
                        }


                    if (like_dislike_layout != null)
                        like_dislike_layout.setVisibility(visibility);

                        if (infoBundle.containsKey("track_cover_url")) {
                            imageView.setVisibility(View.VISIBLE);

                            if (!TextUtils.isEmpty(infoBundle.getString("track_cover_url"))) {
                                Picasso.get().load(infoBundle.getString("track_cover_url")).into(imageView);
                            }
                            stationNameTv.setText(TritonMediaPlayerSingleton.getInstance().getFormatedText(infoBundle));
                            webView.setVisibility(View.GONE);
                        } else if (infoBundle.containsKey("cue_type") && infoBundle.get("cue_type").equals("ad") && domain_id.equals("5cfed0722cdc701f0aa718a4")) {

                            Picasso.get().load(image).into(imageView);
                            imageView.setVisibility(View.VISIBLE);
                            stationNameTv.setText(stationName);
                        } else if (infoBundle.containsKey("cue_type") && infoBundle.get("cue_type").equals("ad") && !domain_id.equals("5cfed0722cdc701f0aa718a4")) {

                            Picasso.get().load(image).into(imageView);
                            imageView.setVisibility(View.VISIBLE);
                            stationNameTv.setText(getResources().getString(R.string.advertisement));
                        } else if (infoBundle.containsKey("cue_type") && (infoBundle.get("cue_type").equals("sweeper") || infoBundle.get("cue_type").equals("break"))) {

                            Picasso.get().load(image).into(imageView);
                            imageView.setVisibility(View.VISIBLE);
                            stationNameTv.setText(stationName);
                        } else if (infoBundle.containsKey("ad_vast_url") && !domain_id.equals("5cfed0722cdc701f0aa718a4")) {
                            Log.d(TAG, "onCuePointReceived: AD");
                            Log.d("OnCuePoint", "is ad");
                            Picasso.get().load(image).into(imageView);
                            imageView.setVisibility(View.VISIBLE);
                            stationNameTv.setText(getResources().getString(R.string.advertisement));
                        } else {

                            //track
                            imageView.setVisibility(View.VISIBLE);

                            Picasso.get().load(image).into(imageView);
                            webView.setVisibility(View.GONE);
                            stationNameTv.setText(stationName);
                        }

                    } else {
                        imageView.setVisibility(View.VISIBLE);

                        Picasso.get().load(image).into(imageView);
                        //no cue point
                        stationNameTv.setText(stationName);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onCuePointReceived: ", e);
                }

            }


            @Override
            public void onInfoReceived(Object data) {

                // Ignored unless the data is an info object of the expected type; the update runs
                // on the UI thread through the Activity context.
                if (data instanceof TritonInfo) {

                    ((Activity) getContext()).runOnUiThread(() -> {
                        final TritonInfo info = (TritonInfo) data;

                        if (!TextUtils.isEmpty(info.getImage()))
                            Picasso.get().load(info.getImage()).memoryPolicy(MemoryPolicy.NO_CACHE).into(imageView);

                        // Buttons change only when the station's last cue point is a track and
                        // both buttons exist. liked and disliked set status 1 or 2 with the
                        // matching images. An unchanged external id with another non-default
                        // status returns early, keeping the current buttons; otherwise the status
                        // resets to 0 and both buttons are enabled with their plain images.
                        if (TritonMediaPlayerSingleton.getInstance().getLastCuePoint() != null && TritonMediaPlayerSingleton.getInstance().getLastCuePoint().containsKey("cue_type") && TritonMediaPlayerSingleton.getInstance().getLastCuePoint().getString("cue_type").equals("track") && likeBtn != null && dislikeBtn != null) {
                            if (active) {

                                likeBtn.setEnabled(true);
                                dislikeBtn.setEnabled(true);
                            }
                            if (info.getStatus().equals("liked")) {
                                lastTritonStatus = 1;

                                try {
                                    Picasso.get().load(likeImgActiveUrl).into(likeBtn);
                                    Picasso.get().load(dislikeImgUrl).into(dislikeBtn);
                                } catch (Exception e) {

                                }

                            } else if (info.getStatus().equals("disliked")) {
                                lastTritonStatus = 2;

                                try {
                                    Picasso.get().load(likeImgUrl).into(likeBtn);
                                    Picasso.get().load(dislikeImgActiveUrl).into(dislikeBtn);
                                } catch (Exception e) {

                                }

                            } else if (info.getExternalId().equals(lastTritonId) && !info.getStatus().equals("default"))
                                return;
                            else {
                                lastTritonStatus = 0;
                                likeBtn.setEnabled(true);
                                dislikeBtn.setEnabled(true);


                                try {
                                    Picasso.get().load(likeImgUrl).into(likeBtn);
                                    Picasso.get().load(dislikeImgUrl).into(dislikeBtn);
                                } catch (Exception e) {

                                }
                            }
                        }

                        // Kept in a static field so later info for the same track can be
                        // recognised.
                        if (!TextUtils.isEmpty(info.getExternalId())) {
                            lastTritonId = info.getExternalId();
                        }
                    });
                }
            }
        };

        TritonMediaPlayerSingleton.getInstance().setListener(mTritonListener);
    }

    /**
     * Both toggles check the station's paused state first, so each does nothing when the station
     * is already in the requested state.
     */
    public void pauseTritonStation() {
        if (!TritonMediaPlayerSingleton.getInstance().isPaused()) {
            TritonMediaPlayerSingleton.getInstance().pause();
        }
    }

    public void playTritonStation() {
        if (TritonMediaPlayerSingleton.getInstance().isPaused()) {
            TritonMediaPlayerSingleton.getInstance().play();
        }
    }

    /**
     * Reports the station singleton's state and is true whenever it is not paused, even without an
     * overlay.
     */
    public boolean isTritonPlaying() {
        return !TritonMediaPlayerSingleton.getInstance().isPaused();
    }


    private TritonMediaPlayerSingleton.Listener mTritonListener;

    private Thread hlsThread;

    private void setTritonVolume(float volume) {
        TritonMediaPlayerSingleton.getInstance().setVolume(volume);
    }


    /**
     * Detaches the shared player from both surfaces, then after 500 ms attaches it to the given
     * view only, so the two views never hold it at the same time.
     */
    public void resetPlayer(PlayerView view) {
        this.playerView.setPlayer(null);
        this.mSphericalView.setPlayer(null);


        view.postDelayed(() -> view.setPlayer(ExoPlayerSingleton.getInstance().getPlayer()), 500);
    }

    /**
     * Picks playerView when it is visible, otherwise the spherical view.
     */
    public void resetPlayer() {
        resetPlayer(playerView.getVisibility() == VISIBLE ? playerView : mSphericalView);
    }

    private boolean usingSpherical = false;

    /**
     * Swaps which surface is visible and holds the player, pausing the one that is hidden and
     * resuming the one that is shown; the spherical branch also sets its surface's default stereo
     * mode.
     */
    public void useSphericalSurface(boolean useSpherical) {
        Log.d(TAG, "useSphericalSurface: " + useSpherical);
        if (useSpherical) {
            usingSpherical = true;
            playerView.onPause();
            playerView.setVisibility(GONE);
            mSphericalView.setVisibility(VISIBLE);
            resetPlayer(mSphericalView);
            mSphericalView.onResume();

            ((SphericalSurfaceView) mSphericalView.getVideoSurfaceView()).setDefaultStereoMode(2);
        } else {
            usingSpherical = false;
            mSphericalView.onPause();
            mSphericalView.setVisibility(GONE);
            playerView.setVisibility(VISIBLE);
            resetPlayer(playerView);
            playerView.onResume();
        }
    }

    /**
     * True when renderer index 2 has at least one track group; any exception while checking gives
     * false.
     */
    public boolean hasSubtitles() {
        try {
            final MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();

            if (mappedTrackInfo != null && mappedTrackInfo.getTrackGroups(2) != null && mappedTrackInfo.getTrackGroups(2).length > 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True only with more than one group at renderer index 1, that is, when there is something to
     * choose between.
     */
    public boolean hasAudio() {
        try {
            final MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();

            if (mappedTrackInfo != null && mappedTrackInfo.getTrackGroups(1) != null && mappedTrackInfo.getTrackGroups(1).length > 1) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Opens the selection dialog for renderer index 2 and passes the optional callback along;
     * before tracks are mapped nothing happens.
     */
    public void showSubtitlesSelectionDialog(SubtitleChangeCallback subtitleChangeCallback) {


        try {
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();

            if (mappedTrackInfo != null) {
                trackSelectionHelper.showSelectionDialog((Activity) getContext(), "", mappedTrackInfo, 2, true, subtitleChangeCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideLanguageAudioSelectioDialog() {
        trackSelectionHelper.hideSelectionDialog();
    }

    /**
     * Same dialog for renderer index 1, without a callback and with the same false flag the
     * bitrate dialog passes.
     */
    public void showAudioSelectionDialog() {
        try {

            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();

            if (mappedTrackInfo != null) {
                trackSelectionHelper.showSelectionDialog((Activity) getContext(), "", mappedTrackInfo, 1, false, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Feeds the info through the current station listener as if the station had sent it, and hands
     * a non-null image to the singleton as the cover URL.
     */
    public void setTritonInfo(TritonInfo info) {
        if (mTritonListener != null)
            mTritonListener.onInfoReceived(info);

        if(info!=null && info.getImage()!=null) {
            TritonMediaPlayerSingleton.getInstance().setCoverUrl(info.getImage());
        }
    }

    /**
     * Shows the podcast image wrapper and loads the given URL into it; play() does the same for
     * video podcasts using the preview URL.
     */
    public void setPodcastImage(String podcastImageUrl) {
        findViewById(R.id.podcast_image_wrapper).setVisibility(VISIBLE);
        Picasso.get().load(Uri.parse(podcastImageUrl)).into(podcast_image);
    }

    /**
     * Both accessors return this object, which implements each interface.
     */
    public PlayerInstance getPlayer() {
        return this;
    }

    public PlayerViewInstance getPlayerView() {
        return this;
    }

}
