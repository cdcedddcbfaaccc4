// Stand-in for ExoPlayer 2.10's SimpleExoPlayer; it decodes nothing: it keeps the player's state.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A player that renders nothing but goes through the library's states: prepare() goes to
 * BUFFERING at once and, when the source has its timeline (posted on the main looper), tells
 * listeners of the timeline and tracks and goes to READY; a source that cannot be opened gives
 * onPlayerError and IDLE instead. While READY and playWhenReady, the position advances with
 * SystemClock.elapsedRealtime(); at the end of an on-demand window the player goes to ENDED, or
 * back to 0 when the source loops. A live window has no duration and never ends. Listeners are
 * told of every change, on the main looper.
 */
public class SimpleExoPlayer implements ExoPlayer {

    /** The renderers' track types: video, audio and text (indices 0, 1 and 2). */
    private static final int[] RENDERER_TRACK_TYPES = {C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT};

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final TrackSelector trackSelector;
    private final Timeline.Window window = new Timeline.Window();
    private final MediaSource.SourceInfoRefreshListener sourceListener = this::onSourceInfoRefreshed;
    private final Runnable endOfWindow = this::onEndOfWindow;
    private final Runnable checkSourceError = this::checkSourceError;

    private MediaSource mediaSource;
    private Timeline timeline = Timeline.EMPTY;
    private TrackGroupArray trackGroups = TrackGroupArray.EMPTY;
    private TrackSelectionArray trackSelections = new TrackSelectionArray();
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private ExoPlaybackException playbackError;
    private long positionMs;
    private long positionSetAtMs;
    private float volume = 1f;

    protected SimpleExoPlayer(Context context, RenderersFactory renderersFactory, TrackSelector trackSelector,
                              DrmSessionManager<FrameworkMediaCrypto> drmSessionManager) {
        this.trackSelector = trackSelector;
        trackSelector.init(this::onTrackSelectionsInvalidated, new DefaultBandwidthMeter());
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.addIfAbsent(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void prepare(MediaSource mediaSource) {
        prepare(mediaSource, true, true);
    }

    @Override
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        playbackError = null;
        handler.removeCallbacks(endOfWindow);
        handler.removeCallbacks(checkSourceError);
        if (this.mediaSource != null) {
            this.mediaSource.releaseSource(sourceListener);
        }
        this.mediaSource = mediaSource;
        settlePosition();
        if (resetPosition) {
            positionMs = 0;
        }
        if (resetState) {
            resetTimelineAndTracks();
        }
        setPlaybackState(STATE_BUFFERING);
        for (EventListener listener : listeners) {
            listener.onLoadingChanged(true);
        }
        mediaSource.prepareSource(sourceListener, null);
        // The source error is checked once, on the next main-looper turn; the library keeps
        // checking while the source prepares, so a later failure goes unreported here.
        handler.post(checkSourceError);
    }

    @Override
    public void retry() {
        if (mediaSource != null && (playbackError != null || playbackState == STATE_IDLE)) {
            prepare(mediaSource, false, false);
        }
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        settlePosition();
        this.playWhenReady = playWhenReady;
        scheduleEndOfWindow();
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void seekToDefaultPosition() {
        seekTo(timeline.isEmpty() ? 0 : timeline.getWindow(0, window).getDefaultPositionMs());
    }

    @Override
    public void seekTo(long positionMs) {
        long durationMs = getDuration();
        if (durationMs != C.TIME_UNSET) {
            positionMs = Math.min(positionMs, durationMs);
        }
        this.positionMs = Math.max(0, positionMs);
        positionSetAtMs = SystemClock.elapsedRealtime();
        for (EventListener listener : listeners) {
            listener.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK);
        }
        if (playbackState == STATE_ENDED && (durationMs == C.TIME_UNSET || this.positionMs < durationMs)) {
            setPlaybackState(STATE_READY);
        }
        scheduleEndOfWindow();
        for (EventListener listener : listeners) {
            // onSeekProcessed comes at once here; the library calls it after its playback thread
            // has handled the seek.
            listener.onSeekProcessed();
        }
    }

    /** Stops loading and goes to IDLE; with reset, also forgets the source, error and position. */
    @Override
    public void stop(boolean reset) {
        settlePosition();
        handler.removeCallbacks(endOfWindow);
        handler.removeCallbacks(checkSourceError);
        if (mediaSource != null) {
            mediaSource.releaseSource(sourceListener);
        }
        if (reset) {
            mediaSource = null;
            playbackError = null;
            positionMs = 0;
            resetTimelineAndTracks();
        }
        setPlaybackState(STATE_IDLE);
    }

    /** Frees the player; listeners hear of nothing afterwards. */
    @Override
    public void release() {
        handler.removeCallbacksAndMessages(null);
        if (mediaSource != null) {
            mediaSource.releaseSource(sourceListener);
            mediaSource = null;
        }
        settlePosition();
        playbackState = STATE_IDLE;
        listeners.clear();
    }

    @Override
    public TrackGroupArray getCurrentTrackGroups() {
        return trackGroups;
    }

    @Override
    public TrackSelectionArray getCurrentTrackSelections() {
        return trackSelections;
    }

    @Override
    public long getDuration() {
        // Only window 0 counts here; the library reports the current window's duration.
        return timeline.isEmpty() ? C.TIME_UNSET : timeline.getWindow(0, window).getDurationMs();
    }

    @Override
    public long getCurrentPosition() {
        long position = positionMs;
        if (isAdvancing()) {
            position += SystemClock.elapsedRealtime() - positionSetAtMs;
        }
        long durationMs = getDuration();
        return durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
    }

    @Override
    public boolean isCurrentWindowDynamic() {
        return !timeline.isEmpty() && timeline.getWindow(0, window).isDynamic;
    }

    public void setVolume(float audioVolume) {
        // Only stores the value; no audio is played, unlike the library, which applies it to its
        // audio renderers.
        volume = audioVolume;
    }

    public float getVolume() {
        return volume;
    }

    private boolean isAdvancing() {
        return playWhenReady && playbackState == STATE_READY;
    }

    /** Fixes the position reached so far, before the state that moves it changes. */
    private void settlePosition() {
        positionMs = getCurrentPosition();
        positionSetAtMs = SystemClock.elapsedRealtime();
    }

    private void scheduleEndOfWindow() {
        handler.removeCallbacks(endOfWindow);
        long durationMs = getDuration();
        if (isAdvancing() && durationMs != C.TIME_UNSET) {
            handler.postDelayed(endOfWindow, Math.max(0, durationMs - getCurrentPosition()));
        }
    }

    private void onEndOfWindow() {
        settlePosition();
        // Any next window restarts window 0 at 0 here; the library would move on to that next
        // window, which may differ from window 0.
        if (timeline.getNextWindowIndex(0, REPEAT_MODE_OFF, false) != C.INDEX_UNSET) {
            positionMs = 0;
            for (EventListener listener : listeners) {
                listener.onPositionDiscontinuity(DISCONTINUITY_REASON_PERIOD_TRANSITION);
            }
            scheduleEndOfWindow();
        } else {
            setPlaybackState(STATE_ENDED);
        }
    }

    private void onSourceInfoRefreshed(MediaSource source, Timeline timeline, Object manifest) {
        if (source != mediaSource) {
            return;
        }
        handler.removeCallbacks(checkSourceError);
        this.timeline = timeline;
        for (EventListener listener : listeners) {
            listener.onTimelineChanged(timeline, manifest, TIMELINE_CHANGE_REASON_PREPARED);
        }
        trackGroups = source.getTrackGroups();
        trackSelections = trackSelector.selectTracks(RENDERER_TRACK_TYPES, trackGroups);
        for (EventListener listener : listeners) {
            listener.onTracksChanged(trackGroups, trackSelections);
        }
        for (EventListener listener : listeners) {
            // Loading ends at once here, as no media is fetched; the library keeps loading while
            // its buffer fills.
            listener.onLoadingChanged(false);
        }
        long durationMs = getDuration();
        if (durationMs != C.TIME_UNSET && positionMs > durationMs) {
            positionMs = durationMs;
        }
        positionSetAtMs = SystemClock.elapsedRealtime();
        // READY comes as soon as the timeline does; the library waits until enough media is
        // buffered to start.
        setPlaybackState(STATE_READY);
    }

    private void checkSourceError() {
        if (mediaSource == null || !timeline.isEmpty()) {
            return;
        }
        try {
            mediaSource.maybeThrowSourceInfoRefreshError();
        } catch (IOException e) {
            playbackError = ExoPlaybackException.createForSource(e);
            mediaSource.releaseSource(sourceListener);
            for (EventListener listener : listeners) {
                listener.onPlayerError(playbackError);
            }
            setPlaybackState(STATE_IDLE);
        }
    }

    private void onTrackSelectionsInvalidated() {
        if (timeline.isEmpty()) {
            return;
        }
        trackSelections = trackSelector.selectTracks(RENDERER_TRACK_TYPES, trackGroups);
        for (EventListener listener : listeners) {
            listener.onTracksChanged(trackGroups, trackSelections);
        }
    }

    private void resetTimelineAndTracks() {
        if (!timeline.isEmpty()) {
            timeline = Timeline.EMPTY;
            for (EventListener listener : listeners) {
                listener.onTimelineChanged(timeline, null, TIMELINE_CHANGE_REASON_RESET);
            }
        }
        if (!trackGroups.isEmpty()) {
            trackGroups = TrackGroupArray.EMPTY;
            trackSelections = new TrackSelectionArray();
            for (EventListener listener : listeners) {
                listener.onTracksChanged(trackGroups, trackSelections);
            }
        }
    }

    private void setPlaybackState(int playbackState) {
        if (this.playbackState == playbackState) {
            return;
        }
        this.playbackState = playbackState;
        scheduleEndOfWindow();
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }
}
