// Stand-in for ExoPlayer 2.10's PlayerControlView, built in code; it decodes nothing.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;

/**
 * The controls over a player. It has no layout of its own: its children are the views a
 * PlayerView was given in XML. Among them it drives, when present, the views with the ids
 * exo_play and exo_pause (play/pause buttons) and exo_progress (a TimeBar: position every
 * second while shown, scrubbing seeks). Shown, it hides itself after the show timeout while
 * the player plays.
 */
public class PlayerControlView extends FrameLayout {

    public interface VisibilityListener {
        void onVisibilityChange(int visibility);
    }

    public static final int DEFAULT_SHOW_TIMEOUT_MS = 5000;

    private final Runnable hideAction = this::hide;
    private final Runnable updateProgressAction = this::updateProgress;
    private final Player.EventListener playerListener = new Player.EventListener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            updatePlayPauseButton();
            updateProgress();
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            updateProgress();
        }
    };
    private final TimeBar.OnScrubListener scrubListener = new TimeBar.OnScrubListener() {
        @Override
        public void onScrubStart(TimeBar timeBar, long position) {
            removeCallbacks(hideAction);
            scrubbing = true;
        }

        @Override
        public void onScrubMove(TimeBar timeBar, long position) {
        }

        @Override
        public void onScrubStop(TimeBar timeBar, long position, boolean canceled) {
            scrubbing = false;
            if (!canceled && player != null) {
                player.seekTo(position);
            }
            hideAfterTimeout();
        }
    };

    private Player player;
    private PlaybackPreparer playbackPreparer;
    private VisibilityListener visibilityListener;
    private int showTimeoutMs = DEFAULT_SHOW_TIMEOUT_MS;
    private boolean scrubbing;
    private View playButton;
    private View pauseButton;
    private TimeBar timeBar;

    public PlayerControlView(Context context) {
        this(context, null);
    }

    public PlayerControlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setVisibility(GONE);
    }

    /** Finds the controls among the children; call it after children are added. */
    void bindControls() {
        playButton = findControl("exo_play");
        pauseButton = findControl("exo_pause");
        View progress = findControl("exo_progress");
        if (playButton != null) {
            playButton.setOnClickListener(v -> {
                if (player == null) {
                    return;
                }
                if (player.getPlaybackState() == Player.STATE_IDLE && playbackPreparer != null) {
                    playbackPreparer.preparePlayback();
                } else if (player.getPlaybackState() == Player.STATE_ENDED) {
                    player.seekToDefaultPosition();
                }
                player.setPlayWhenReady(true);
            });
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(v -> {
                if (player != null) {
                    player.setPlayWhenReady(false);
                }
            });
        }
        if (timeBar != null) {
            timeBar.removeListener(scrubListener);
        }
        timeBar = progress instanceof TimeBar ? (TimeBar) progress : null;
        if (timeBar != null) {
            timeBar.addListener(scrubListener);
        }
        updatePlayPauseButton();
        updateProgress();
    }

    public void setPlayer(Player player) {
        if (this.player == player) {
            return;
        }
        if (this.player != null) {
            this.player.removeListener(playerListener);
        }
        this.player = player;
        if (player != null) {
            player.addListener(playerListener);
        }
        updatePlayPauseButton();
        updateProgress();
    }

    public void setPlaybackPreparer(PlaybackPreparer playbackPreparer) {
        this.playbackPreparer = playbackPreparer;
    }

    public void setVisibilityListener(VisibilityListener listener) {
        this.visibilityListener = listener;
    }

    /** How long the controls stay once shown; 0 or less keeps them until hidden. */
    public void setShowTimeoutMs(int showTimeoutMs) {
        this.showTimeoutMs = showTimeoutMs;
        if (isVisible()) {
            hideAfterTimeout();
        }
    }

    public int getShowTimeoutMs() {
        return showTimeoutMs;
    }

    public void show() {
        if (!isVisible()) {
            setVisibility(VISIBLE);
            if (visibilityListener != null) {
                visibilityListener.onVisibilityChange(VISIBLE);
            }
            updatePlayPauseButton();
            updateProgress();
        }
        hideAfterTimeout();
    }

    public void hide() {
        if (isVisible()) {
            setVisibility(GONE);
            if (visibilityListener != null) {
                visibilityListener.onVisibilityChange(GONE);
            }
            removeCallbacks(updateProgressAction);
            removeCallbacks(hideAction);
        }
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    @Override
    protected void onDetachedFromWindow() {
        // No onAttachedToWindow follows this, so a hide or progress update removed here is not
        // posted again when the view is reattached. The library resumes both on attach.
        super.onDetachedFromWindow();
        removeCallbacks(updateProgressAction);
        removeCallbacks(hideAction);
    }

    private void hideAfterTimeout() {
        removeCallbacks(hideAction);
        if (showTimeoutMs > 0 && !scrubbing) {
            postDelayed(hideAction, showTimeoutMs);
        }
    }

    private View findControl(String idName) {
        int id = getResources().getIdentifier(idName, "id", getContext().getPackageName());
        return id == 0 ? null : findViewById(id);
    }

    private void updatePlayPauseButton() {
        boolean playing = player != null && player.getPlayWhenReady()
                && player.getPlaybackState() != Player.STATE_IDLE && player.getPlaybackState() != Player.STATE_ENDED;
        if (playButton != null) {
            playButton.setVisibility(playing ? GONE : VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? VISIBLE : GONE);
        }
    }

    private void updateProgress() {
        removeCallbacks(updateProgressAction);
        if (timeBar == null || !isVisible()) {
            return;
        }
        long duration = player == null ? C.TIME_UNSET : player.getDuration();
        timeBar.setDuration(duration);
        timeBar.setPosition(player == null ? 0 : player.getCurrentPosition());
        timeBar.setEnabled(player != null && duration != C.TIME_UNSET);
        if (player != null && player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY) {
            // The next update comes a flat 1000 ms later. The library aims it at the next whole
            // second of position, scaled by playback speed, and also keeps updating once a second
            // while paused or buffering.
            postDelayed(updateProgressAction, 1000);
        }
    }
}
