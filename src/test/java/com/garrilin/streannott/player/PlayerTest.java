/*
 * Tests the player screen and the Player view it holds, both driving one shared ExoPlayer from
 * ExoPlayerSingleton. Most tests open the screen from a code-13 push through the PlayerApp rule,
 * then play backend files and check the player's position, tracks, views and dialogs. The tests
 * cover source choice by extension, transport and audio focus, controls and the live badge, the
 * track dialogs, split and 360 views, the scrubbing preview, retry on errors and one screen
 * replacing another. Positions are in milliseconds, and v1's file lasts 600000 ms.
 */
package com.garrilin.streannott.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.garrilin.streannott.R;
import com.garrilin.streannott.activity.players.LivePlayerWithAdsActivity;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.SinglePeriodTimeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.sun.net.httpserver.HttpServer;
import com.zalvomex.exo2player.ExoPlayerSingleton;
import com.zalvomex.exo2player.Player;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import static com.garrilin.streannott.player.PlayerApp.exo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Opens the player from a push and releases the shared player after each test.
     */
    @Rule
    public final PlayerApp pa = new PlayerApp();


    /**
     * Reads the shared player directly, whichever view holds it.
     */
    private static long position() {
        return exo().getCurrentPosition();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void playsTheVodFromItsDetailsScreen() throws Exception {
        pa.app.startSignedIn();
        // An app link opens v1's details, and the play button there starts the player screen.
        pa.app.launchSplash(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/vod/v1")));
        pa.app.settle(3000);
        pa.app.current.findViewById(R.id.playButton).performClick();
        LivePlayerWithAdsActivity live = pa.open(pa.next(LivePlayerWithAdsActivity.class));

        assertEquals(pa.app.backend.url() + "media/v1.mp4", pa.player().getCurrentUrl());
        assertTrue(ExoPlayerSingleton.getInstance().isPlaying());
        // v1.mp4 is reported with two track groups.
        assertEquals(2, exo().getCurrentTrackGroups().length);
        assertTrue(pa.app.visibleTexts().contains("The Long Road"));
        assertNotNull(((ImageView) live.findViewById(R.id.loading_image)).getDrawable());
        ShadowAudioManager audio = shadowOf((AudioManager) live.getSystemService(Context.AUDIO_SERVICE));
        // The screen asked for lasting audio focus, AUDIOFOCUS_GAIN.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, audio.getLastAudioFocusRequest().durationHint);
        // A tap shows the controls.
        pa.touch(live.findViewById(R.id.playerView), MotionEvent.ACTION_DOWN, 0.5f);
        pa.app.idle(300);
        pa.app.screenshot(new File("target/player-screen.png"));
    }

    @Test
    public void picksTheSourceByExtensionAndFollowsRedirects() throws Exception {
        Player player = pa.openFromPush("v1");
        // A live DASH stream skips 15 s; a live HLS playlist (no end tag) goes to the live edge.
        pa.play("media/live.mpd");
        exo().seekTo(60000);
        pa.click(R.id.exo_next);
        assertTrue(position() >= 75000);
        // The query string does not change the HLS choice; four track groups, and next moves the
        // position below 5000 ms.
        pa.play("media/live.m3u8?token=1");
        assertEquals(4, exo().getCurrentTrackGroups().length);
        exo().seekTo(60000);
        pa.click(R.id.exo_next);
        assertTrue(position() < 5000);
        pa.play("media/song.mp3");
        // An .mp3 gives one track group and sets the mp3 flag.
        assertEquals(1, exo().getCurrentTrackGroups().length);
        assertTrue(ExoPlayerSingleton.getInstance().isMp3VideoPlaying());

        // Port 0 takes any free loopback port; the server answers /go with a 302 pointing at the
        // backend's HLS file.
        HttpServer redirect = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        redirect.createContext("/go", exchange -> {
            exchange.getResponseHeaders().set("Location", pa.app.backend.url() + "media/film.m3u8");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        redirect.start();
        String go = "http://127.0.0.1:" + redirect.getAddress().getPort() + "/go";
        player.play(Uri.parse(go), "", "", true, false, false);
        pa.app.idle(1500);
        redirect.stop(0);
        // The player keeps the URL it ended at after the redirect and reads the HLS tracks from
        // there.
        assertEquals(pa.app.backend.url() + "media/film.m3u8", player.getCurrentUrl());
        assertEquals(4, exo().getCurrentTrackGroups().length);

        // With the fifth flag set the file plays in the VideoView, and the PlayerView is hidden.
        player.play(Uri.parse(pa.app.backend.url() + "media/v2.mp4"), "", "", false, true, false);
        pa.app.idle(1500);
        VideoView videoView = pa.live.findViewById(R.id.mVideoView);
        assertEquals(View.VISIBLE, videoView.getVisibility());
        assertEquals(pa.app.backend.url() + "media/v2.mp4", shadowOf(videoView).getVideoURIString());
        assertEquals(View.GONE, pa.live.findViewById(R.id.playerView).getVisibility());
    }

    @Test
    public void transportPausesSeeksRestartsAndGivesAudioFocusBack() throws Exception {
        Player player = pa.openFromPush("v1");
        ShadowAudioManager audio = shadowOf((AudioManager) pa.live.getSystemService(Context.AUDIO_SERVICE));
        // The listener the screen registered with its last focus request.
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;
        player.getPlayer().setPlayWhenReady(false);
        // Regaining focus while paused does not start playback.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(exo().getPlayWhenReady());
        player.getPlayer().setPlayWhenReady(true);
        // A short loss pauses playback, and regaining focus resumes it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player.getPlayer().getPlayWhenReady());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player.getPlayer().getPlayWhenReady());

        player.getPlayer().seekTo(120000);
        assertTrue(player.getPlayer().getCurrentPosition() >= 120000);
        // v1's file lasts 600000 ms, ten minutes.
        assertEquals(600000, player.getPlayer().getDuration());
        player.getPlayer().setVolume(0.5f);
        assertEquals(0.5f, exo().getVolume(), 0);
        player.getPlayer().seekToDefaultPosition();
        assertTrue(position() < 1000);
        // stop clears playWhenReady; restartStream starts playing again.
        player.stop();
        assertFalse(exo().getPlayWhenReady());
        pa.live.restartStream();
        pa.app.idle(1500);
        assertTrue(ExoPlayerSingleton.getInstance().isPlaying());

        // At the end the focus is given back and the screen closes.
        player.getPlayer().seekTo(599900);
        pa.app.idle(500);
        assertSame(focus, audio.getLastAbandonedAudioFocusListener());
        assertTrue(pa.live.isFinishing());
        // Released, a play still under way starts nothing.
        player.play(Uri.parse(pa.app.backend.url() + "media/v2.mp4"), "", "", false, false, false);
        player.getPlayer().release();
        pa.app.idle(1500);
        assertEquals(com.google.android.exoplayer2.Player.STATE_IDLE, exo().getPlaybackState());
    }

    @Test
    public void controlsSkipShowTimesAndTheLiveBadge() throws Exception {
        Player player = pa.openFromPush("v1");
        TextView position = pa.live.findViewById(R.id.player_position);
        // 600000 ms shows as "10:00", and the position starts under ten seconds.
        assertEquals("10:00", ((TextView) pa.live.findViewById(R.id.player_duration)).getText().toString());
        assertTrue(position.getText().toString().matches("00:0\\d"));
        assertEquals(View.GONE, pa.live.findViewById(R.id.player_live_badge).getVisibility());
        exo().seekTo(60000);
        // back skips 15 s: from 60000 ms to between 45000 and 50000; next returns to between 60000
        // and 65000.
        pa.click(R.id.exo_back);
        assertTrue(position() >= 45000 && position() < 50000);
        pa.click(R.id.exo_next);
        assertTrue(position() >= 60000 && position() < 65000);
        player.getPlayerView().hideController();
        assertFalse(player.isControllerVisible());
        player.getPlayerView().showController();
        assertTrue(player.isControllerVisible());

        pa.play("media/live.m3u8");
        // An HLS playlist with no end tag counts as live and shows the badge.
        assertEquals(View.VISIBLE, pa.live.findViewById(R.id.player_live_badge).getVisibility());
    }

    @Test
    public void trackDialogsChooseQualityAudioAndSubtitles() throws Exception {
        // Switches v1 to its HLS file, which has quality, audio and subtitle tracks.
        pa.app.backend.vod("v1").addProperty("url", pa.app.backend.url() + "media/v1.m3u8");
        pa.openFromPush("v1");
        // The stored language (English) picks the subtitles.
        assertEquals("en", exo().getCurrentTrackSelections().get(2).getSelectedFormat().language);

        pa.click(R.id.player_size);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the quality list is 240p, and item 1 of the audio list is Spanish.
        assertEquals("240p", dialog.getListView().getAdapter().getItem(1));
        shadowOf(dialog).clickOnItem(1);
        pa.click(R.id.player_audio);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Spanish", dialog.getListView().getAdapter().getItem(1));
        shadowOf(dialog).clickOnItem(1);
        pa.click(R.id.player_subs);
        // Item 0 of the subtitle dialog turns subtitles off, so selection 2 is null.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);

        TrackSelectionArray selections = exo().getCurrentTrackSelections();
        assertEquals(240, selections.get(0).getSelectedFormat().height);
        assertEquals("es", selections.get(1).getSelectedFormat().language);
        assertNull(selections.get(2));
    }

    @Test
    public void splitsTheViewAndSwitchesTo360() throws Exception {
        Player player = pa.openFromPush("v1");
        View chat = pa.live.findViewById(R.id.part_controller_chat);
        // A left split leaves the chat button unselected; a right split selects it.
        player.splitView(new TextView(pa.live), Player.LEFT);
        assertTrue(player.isViewSplitted(Player.LEFT));
        assertFalse(chat.isSelected());
        player.splitView(new TextView(pa.live), Player.RIGHT);
        assertTrue(chat.isSelected());
        player.cancelSplit();
        assertFalse(player.isViewSplitted(Player.LEFT) || player.isViewSplitted(Player.RIGHT));
        assertFalse(chat.isSelected());
        // Once splitting is turned off, a split request does nothing.
        player.setIsViewSplittable(false);
        player.splitView(new TextView(pa.live), Player.LEFT);
        assertFalse(player.isViewSplitted(Player.LEFT));

        PlayerView flat = pa.live.findViewById(R.id.playerView);
        PlayerView sphere = pa.live.findViewById(R.id.sphericalPlayerView);
        // The spherical view takes over the shared player and the flat view hides; 700 ms covers
        // the switch both ways.
        player.useSphericalSurface(true);
        pa.app.idle(700);
        assertEquals(View.GONE, flat.getVisibility());
        assertSame(exo(), sphere.getPlayer());
        player.useSphericalSurface(false);
        pa.app.idle(700);
        assertEquals(View.GONE, sphere.getVisibility());
        assertSame(exo(), flat.getPlayer());
    }

    @Test
    public void scrubbingShowsALowQualityPreviewUntilPlaybackResumes() throws Exception {
        pa.app.backend.vod("v1").addProperty("url", pa.app.backend.url() + "media/v1.m3u8");
        Player player = pa.openFromPush("v1");
        // Paused with the controls shown, so a touch on the time bar starts scrubbing.
        player.getPlayer().setPlayWhenReady(false);
        player.getPlayerView().showController();
        pa.app.idle(300);
        View bar = pa.live.findViewById(R.id.player_time_bar);
        View preview = pa.live.findViewById(R.id.player_preview_frame);
        pa.touch(bar, MotionEvent.ACTION_DOWN, 0.5f);
        pa.app.idle(300);
        assertEquals(View.VISIBLE, preview.getVisibility());
        PlayerView previewView = pa.live.findViewById(R.id.player_preview_view);
        // The preview frame uses its own player, limited to the 240-line video.
        assertEquals(240, previewView.getPlayer().getCurrentTrackSelections().get(0).getSelectedFormat().height);

        pa.touch(bar, MotionEvent.ACTION_UP, 0.5f);
        pa.app.idle(300);
        // Releasing at the middle of the bar seeks to about 300000 ms, half of 600000, within 30
        // s; playback then resumes and the preview hides.
        assertTrue(Math.abs(position() - 300000) < 30000);
        assertTrue(exo().getPlayWhenReady());
        assertEquals(View.INVISIBLE, preview.getVisibility());
    }

    /** A live stream that has fallen behind its window at the first attempt and plays at the next. */
    static class BehindOnce extends BaseMediaSource {
        /**
         * Counts prepare calls; the first one leaves the source failing.
         */
        int attempts;

        @Override
        protected void prepareSourceInternal(TransferListener transferListener) {
            // From the second prepare, posts a timeline with unknown duration, not seekable and
            // dynamic, which lets the player reach READY.
            if (++attempts > 1) {
                new Handler(Looper.getMainLooper()).post(() -> refreshSourceInfo(new SinglePeriodTimeline(C.TIME_UNSET, false, true), null));
            }
        }

        @Override
        public void maybeThrowSourceInfoRefreshError() throws IOException {
            // Only after the first prepare does the error check throw BehindLiveWindowException.
            if (attempts == 1) {
                throw new BehindLiveWindowException();
            }
        }

        @Override
        protected void releaseSourceInternal() {
        }

        @Override
        public TrackGroupArray getTrackGroups() {
            return TrackGroupArray.EMPTY;
        }
    }

    @Test
    public void errorsBehindTheLiveWindowRetryAndOthersReachTheScreen() throws Exception {
        Player player = pa.openFromPush("v1");
        BehindOnce source = new BehindOnce();
        exo().prepare(source);
        pa.app.idle(500);
        // The behind-window error made the player prepare again, once, without showing the error
        // text.
        assertEquals(2, source.attempts);
        assertEquals(com.google.android.exoplayer2.Player.STATE_READY, exo().getPlaybackState());
        String error = RuntimeEnvironment.getApplication().getString(R.string.player_error);
        assertFalse(pa.app.visibleTexts().contains(error));

        // A URI with no scheme fails, and the error text reaches the screen.
        player.play(Uri.parse("no-scheme.mp4"), "", "", false, false, false);
        pa.app.idle(1500);
        assertTrue(pa.app.visibleTexts().contains(error));
        // Retry plays the VOD again.
        ((View) pa.live.findViewById(com.google.android.material.R.id.snackbar_action)).performClick();
        pa.app.idle(2000);
        assertEquals(pa.app.backend.url() + "media/v1.mp4", player.getCurrentUrl());
        assertTrue(ExoPlayerSingleton.getInstance().isPlaying());
    }

    @Test
    public void aRestartAfterAFailedPlayPlaysTheVodAgain() throws Exception {
        Player player = pa.openFromPush("v1");
        // After a failed play, restartStream goes back to v1's URL instead of the failed one.
        player.play(Uri.parse("no-scheme.mp4"), "", "", false, false, false);
        pa.app.idle(1500);
        pa.live.restartStream();
        pa.app.idle(2000);
        assertEquals(pa.app.backend.url() + "media/v1.mp4", player.getCurrentUrl());
        assertTrue(ExoPlayerSingleton.getInstance().isPlaying());
    }

    private static long clocks() {
        // java.util.Timer threads are named "Timer-" plus a number by default, so this counts live
        // timers.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    /** A live pushed while the player is open opens over it; then the system ends the old screen. */
    @Test
    public void aScreenOpenedOverThePlayerKeepsPlayingWhenTheOldOneEnds() throws Exception {
        pa.openFromPush("v1");
        SimpleExoPlayer first = exo();
        // Pausing without destroying keeps the old screen alive while the new one opens with the
        // same intent.
        ActivityController<LivePlayerWithAdsActivity> old = pa.controller.pause();
        pa.open(pa.live.getIntent());
        // The player captured before the new screen opened is idle afterwards.
        assertEquals(com.google.android.exoplayer2.Player.STATE_IDLE, first.getPlaybackState());
        long clocks = clocks();
        // Destroying the old screen ends exactly one timer thread, and the new screen keeps
        // playing.
        old.stop().destroy();
        pa.app.idle(300);
        assertEquals(clocks - 1, clocks());
        assertTrue(ExoPlayerSingleton.getInstance().isPlaying());
    }
}
