/*
 * Drives a small looping preview player for a seek-bar thumbnail view. Callers set a URI with
 * setUri and create the player with createPlayers. Each loadPreview call then builds and prepares
 * an HLS or progressive looping source on its first use and seeks the preview to the scrubbed
 * position. A listener registered on the shared ExoPlayerSingleton player hides the preview once
 * main playback is ready and playing. releasePlayers frees only this class's own preview player.
 */
package com.zalvomex.exo2player;

import android.content.Context;
import android.net.Uri;

import com.garrilin.streannott.activity.players.preview.WorstVideoTrackSelection;
import com.github.rubensousa.previewseekbar.PreviewSeekBarLayout;
import com.github.rubensousa.previewseekbar.base.PreviewLoader;
import com.github.rubensousa.previewseekbar.exoplayer.PreviewTimeBarLayout;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

public class ExoPlayerManager implements PreviewLoader {
    private SimpleExoPlayer player;

    private Uri uri;
    private boolean isPrepared;
    private boolean isHLS;
    private PreviewSeekBarLayout previewSeekBarLayout;

    private final Context context;
    private PlayerView preview;
    private PreviewTimeBarLayout previewTimeBarLayout;

    public ExoPlayerManager(Context context, PreviewTimeBarLayout previewTimeBarLayout, PlayerView preview) {
        this.context = context;
        this.preview = preview;
        this.previewTimeBarLayout = previewTimeBarLayout;
    }

    public void releasePlayers() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public void createPlayers() {
        // Releases any earlier preview player so repeated calls do not leave an old instance
        // running.
        if (player != null) {
            player.release();
        }
        player = createFullPlayer();
        preview.setPlayer(player);
        // Listens on the shared main player, not the preview one, so the preview is dismissed when
        // real playback starts; the singleton's player must already exist.
        ExoPlayerSingleton.getInstance().getPlayer().addListener(eventListener);
    }

    private SimpleExoPlayer createFullPlayer() {
        // Track selection goes through WorstVideoTrackSelection; this method also assigns the
        // player field itself, so createPlayers stores the same instance again.
        WorstVideoTrackSelection.Factory trackSelectionFactory = new WorstVideoTrackSelection.Factory();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(trackSelectionFactory);
        player = ExoPlayerFactory.newSimpleInstance(context, trackSelector);
        return player;
    }

    private com.google.android.exoplayer2.Player.EventListener eventListener = new Player.DefaultEventListener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Fires only when the main player is both ready and set to play, not on buffering or
            // pause; it uses the time-bar layout when one was given, otherwise the seek-bar
            // layout.
            if (playbackState == Player.STATE_READY && playWhenReady) {
                if (previewTimeBarLayout != null) {
                    previewTimeBarLayout.hidePreview();
                } else {
                    previewSeekBarLayout.hidePreview();
                }
            }
        }
    };

    @Override
    public void loadPreview(long currentPosition, long max) {
        // The first call after setUri builds the source and prepares it with play-when-ready off,
        // so the preview shows a still frame at the seek position; later calls only seek.
        if (!isPrepared) {
            if (isHLS) {
                prepareHLS();
            } else {
                prepareMP4();
            }
            player.prepare(loopingSource);
            player.setPlayWhenReady(false);
        }
        // seekTo takes the position in milliseconds.
        player.seekTo(currentPosition);
    }

    private LoopingMediaSource loopingSource;

    public void setUri(Uri uri, boolean isHLS) {
        this.uri = uri;
        this.isHLS = isHLS;
        // Resetting the flag makes the next loadPreview rebuild and re-prepare the source for the
        // new URI.
        this.isPrepared = false;
    }

    public void prepareHLS() {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DefaultDataSourceFactory mediaDataSourceFactory = new DefaultDataSourceFactory(context,
                Util.getUserAgent(context, "previewHLS"),
                bandwidthMeter);
        // LoopingMediaSource repeats the stream indefinitely, so the preview source has no end.
        HlsMediaSource videoSource = new HlsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(uri);
        loopingSource = new LoopingMediaSource(videoSource);
        isPrepared = true;
    }

    public void prepareMP4() {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DefaultDataSourceFactory mediaDataSourceFactory = new DefaultDataSourceFactory(context,
                Util.getUserAgent(context, "previewMP4"),
                bandwidthMeter);

        // ExtractorMediaSource handles progressive files and is chosen when setUri was given isHLS
        // false.
        ExtractorMediaSource videoSource = new ExtractorMediaSource.Factory(mediaDataSourceFactory).createMediaSource(uri);
        loopingSource = new LoopingMediaSource(videoSource);
        isPrepared = true;
    }
}
