/*
 * Runs a full-screen player that receives its VOD either as an extra or, when only an id arrives,
 * by fetching it through the API. play() routes each VOD: a Triton station id sends it to the
 * radio path, while anything else has its URL given to both the main Player and the scrub-preview
 * manager. The ExoPlayer is shared through ExoPlayerSingleton, built before the layout inflates
 * and released in onDestroy only while this screen still owns it and is not floating. Two
 * non-exported receivers stop playback on request or react to live broadcasts, and the screen
 * finishes whenever it stops unless keepActivity is set.
 */
package com.garrilin.streannott.activity.players;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.example.tritonmediaplayer.TritonMediaPlayerSingleton;
import com.garrilin.streannott.R;
import com.garrilin.streannott.activity.BaseActivity;
import com.garrilin.streannott.activity.LoginActivity;
import com.garrilin.streannott.activity.MainLayoutActivity;
import com.garrilin.streannott.application.AppController;
import com.garrilin.streannott.model.content.VideoOnDemand;
import com.garrilin.streannott.model.content.VideoOnDemandInfo;
import com.garrilin.streannott.model.user.UserDTO;
import com.garrilin.streannott.util.FloatingPlayerService;
import com.garrilin.streannott.util.Helper;
import com.garrilin.streannott.util.SharedPreferencesHelper;
import com.github.rubensousa.previewseekbar.exoplayer.PreviewTimeBarLayout;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.TimeBar;
import com.zalvomex.exo2player.ExoPlayerManager;
import com.zalvomex.exo2player.ExoPlayerProgressChangeCallback;
import com.zalvomex.exo2player.ExoPlayerSingleton;
import com.zalvomex.exo2player.OnSplitView;
import com.zalvomex.exo2player.Player;
import com.zalvomex.exo2player.PlayerListener;
import com.zalvomex.exo2player.TritonInfo;
import com.zalvomex.exo2player.TritonInfoCallback;
import com.zalvomex.insidechat.InsideChatView;
import com.zalvomex.insidechat.aws.AWSManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The player screen: plays a VOD (or its radio station) in the player library's Player, with the
 * custom controller, the scrub preview, the track dialogs and the channel chat beside the video.
 */
public class LivePlayerWithAdsActivity extends BaseActivity implements PlayerListener, OnSplitView, TritonInfoCallback, ExoPlayerProgressChangeCallback {

    /**
     * Extra key for the VOD, used both for this screen's intent and for the floating service's
     * intent.
     */
    private static final String EXTRA_VOD = "intentVod";
    /**
     * This build's reseller, as the push service compares it; it is also the radio overlay's
     * domain.
     */
    private static final String RESELLER_ID = "5b2430092cdcdd8b74de088f";
    private static final String TRITON_API_KEY = "YOUR_TRITON_API_KEY";
    /**
     * Live-broadcast intents are matched by an action name carrying the reseller id, so
     * insideLiveReceiver reacts only to this reseller's action.
     */
    private static final String INSIDE_LIVE_ACTION = "insideLiveBroadcastReceiver" + RESELLER_ID;

    View part_controller_chat;
    View player_twitter_login_invisible;
    /**
     * Set while a system screen opened by this activity is in front, so onStop does not finish the
     * player; each onResume clears it again.
     */
    boolean keepActivity;

    private Player player;
    private SimpleExoPlayer exoPlayer;
    private PreviewTimeBarLayout previewLayout;
    private ExoPlayerManager previewManager;
    private TextView titleView;
    private View liveBadge;
    private View audioButton;
    private VideoOnDemand vod;
    private Uri streamUri;
    /**
     * Starts false in every new instance and turns true only through the consent dialog's accept
     * button, so the dialog appears again the next time the player opens.
     */
    private boolean chatAccepted;
    /**
     * True once playback has been handed to the floating service; it keeps onDestroy from
     * releasing the shared player.
     */
    private boolean floating;
    /**
     * The last station info returned by the server; votes need its external id and are skipped
     * until an answer has arrived.
     */
    private TritonInfo lastTritonInfo;
    private final CompositeDisposable disposables = new CompositeDisposable();

    private final BroadcastReceiver stopPlayerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            player.release();
            finish();
        }
    };

    /**
     * A live broadcast that starts is offered in a Snackbar; the one being watched ends the screen
     * when it stops.
     */
    private final BroadcastReceiver insideLiveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String liveId = intent.getStringExtra("insideLiveId");
            if (intent.getBooleanExtra("broadcastInsideLiveStop", false)) {
                // Only an end notice for the VOD now playing closes the screen; an end for any
                // other live is ignored.
                if (vod != null && vod.getId().equals(liveId)) {
                    Toast.makeText(LivePlayerWithAdsActivity.this, R.string.player_live_ended, Toast.LENGTH_LONG).show();
                    player.release();
                    finish();
                }
            } else if (liveId != null && (vod == null || !liveId.equals(vod.getId()))) {
                showSnackbarMessageWithAction(intent.getStringExtra("insideLiveMessage"), getString(R.string.player_watch), v -> loadVod(liveId));
            }
        }
    };

    /**
     * fromLayout and fromCategory are the caller's analytics labels; no event of this screen
     * carries them.
     */
    public static Intent getIntent(Context context, VideoOnDemand vod, String fromLayout, String fromCategory) {
        Intent intent = new Intent(context, LivePlayerWithAdsActivity.class);
        intent.putExtra(EXTRA_VOD, vod);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        // The Player view binds the shared ExoPlayer while it is inflated, so it must exist first.
        exoPlayer = ExoPlayerSingleton.getInstance().instantiatePlayer(this, getString(R.string.player_license_url), new DefaultRenderersFactory(this));
        setContentView(R.layout.player_activity_live);

        player = findViewById(R.id.player_live);
        titleView = findViewById(R.id.player_title);
        player_twitter_login_invisible = findViewById(R.id.player_twitter_login_invisible);
        player_twitter_login_invisible.setOnClickListener(v -> startActivity(new Intent(this, LoginActivity.class)));

        // The controller is inflated without a parent, so its layout params are set explicitly
        // before Player takes it with its time bar, position and duration views.
        View controller = LayoutInflater.from(this).inflate(R.layout.player_controller, null);
        controller.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        DefaultTimeBar timeBar = controller.findViewById(R.id.player_time_bar);
        player.setController(controller, timeBar, controller.findViewById(R.id.player_position),
                controller.findViewById(R.id.player_duration), true, true, this);
        previewLayout = controller.findViewById(R.id.player_preview_layout);
        PlayerView previewView = controller.findViewById(R.id.player_preview_view);
        previewView.setUseController(false);
        // The preview manager owns players of its own, which onDestroy frees through
        // releasePlayers.
        previewManager = new ExoPlayerManager(this, previewLayout, previewView);
        previewManager.createPlayers();
        // The preview shows while scrubbing; it hides when playback goes on (ExoPlayerManager).
        timeBar.addListener(new TimeBar.OnScrubListener() {
            @Override
            public void onScrubStart(TimeBar bar, long position) {
                previewLayout.showPreview();
            }

            @Override
            public void onScrubMove(TimeBar bar, long position) {
                previewManager.loadPreview(position, player.getDuration());
            }

            @Override
            public void onScrubStop(TimeBar bar, long position, boolean canceled) {
                // A finished scrub leaves the preview up until playback resumes; only a cancelled
                // scrub hides it at once.
                if (canceled)
                    previewLayout.hidePreview();
            }
        });

        liveBadge = controller.findViewById(R.id.player_live_badge);
        audioButton = controller.findViewById(R.id.player_audio);
        audioButton.setOnClickListener(v -> player.showAudioSelectionDialog());
        part_controller_chat = controller.findViewById(R.id.part_controller_chat);
        part_controller_chat.setOnClickListener(v -> toggleChat());
        controller.findViewById(R.id.player_float).setOnClickListener(v -> startFloating());
        player.setOnSplitViewCallback(this);
        player.setIsViewSplittable(true);

        // Both receivers are registered as not exported, so broadcasts from other apps do not
        // reach them; onDestroy unregisters them.
        ContextCompat.registerReceiver(this, stopPlayerReceiver, new IntentFilter(getString(R.string.stop_player_receiver)), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, insideLiveReceiver, new IntentFilter(INSIDE_LIVE_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);

        VideoOnDemand extraVod = (VideoOnDemand) getIntent().getSerializableExtra(EXTRA_VOD);
        // A full VOD extra plays at once; otherwise the intentStreamingID extra is fetched first,
        // and a failed fetch closes the screen.
        if (extraVod != null)
            play(extraVod);
        else
            loadVod(getIntent().getStringExtra("intentStreamingID"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        keepActivity = false;
    }

    /**
     * The screen ends when it leaves the front, unless it waits for a flow it started (sign-in).
     */
    @Override
    protected void onStop() {
        super.onStop();
        // A configuration change such as rotation also stops the activity, but the activity is
        // recreated then, so it must not be finished.
        if (!keepActivity && !isChangingConfigurations())
            finish();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(stopPlayerReceiver);
        unregisterReceiver(insideLiveReceiver);
        // Disposing ends a pending VOD fetch, so its callback cannot play into a destroyed screen.
        disposables.dispose();
        previewManager.releasePlayers();
        // A player screen opened over this one has built its own shared player, which stays.
        if (!floating && exoPlayer == ExoPlayerSingleton.getInstance().getPlayer()) {
            player.stop();
            player.release();
            ExoPlayerSingleton.getInstance().getPlayer().release();
            ExoPlayerSingleton.getInstance().releaseAudioFocusListener();
        }
        // The view is detached from the player in every case, the floating case included.
        player.getPlayerView().removePlayer();
        super.onDestroy();
    }

    /**
     * A live opened from a notification has no screen under it, so Back goes on to the main screen.
     */
    @Override
    public void onBackPressed() {
        if ("fromInsideLive".equals(getIntent().getStringExtra("from")))
            startActivity(new Intent(this, MainLayoutActivity.class));
        super.onBackPressed();
    }

    /**
     * A live opened from a notification comes as an id only: its VOD is loaded first.
     */
    private void loadVod(String id) {
        disposables.add(AppController.getInstance().getApiInterface().getVodById(SharedPreferencesHelper.getFullAccessToken(), id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::play, e -> {
                    Toast.makeText(this, R.string.player_error, Toast.LENGTH_LONG).show();
                    finish();
                }));
    }

    private void play(VideoOnDemand vod) {
        // Stored first, so that retry, restart, chat, floating and the live receiver all work with
        // the VOD now playing.
        this.vod = vod;
        VideoOnDemandInfo info = vod.getVideoOnDemandInfo();
        // A VOD without info shows an empty title.
        titleView.setText(info != null ? info.getTitle() : "");
        // Any open chat is closed, since it belongs to the previous VOD's channel.
        player.cancelSplit();
        // Resources are requested on every play; ResourcesErrorCallback handles the answer, and
        // playback below does not wait for it.
        AppController.getInstance().getApiInterface().getLiveResources(SharedPreferencesHelper.getFullAccessToken(), vod.getId())
                .enqueue(new ResourcesErrorCallback(this));

        String image = vod.getImage() != null ? vod.getImage() : "";
        // A non-empty station id marks a radio VOD: the video player is stopped and the station
        // plays instead, so the stream URI and the preview are never set up for it.
        if (!TextUtils.isEmpty(vod.getTritonStationId())) {
            player.stop();
            // The vote buttons' images, plain and active, are on the image server.
            String icons = AppController.getImageUrl() + "triton/";
            player.playTritonStation(RESELLER_ID, vod.getTritonStationId(), vod.getTritonStationName(), image, this, false,
                    icons + "like.png", icons + "like_active.png", icons + "dislike.png", icons + "dislike_active.png", true, RESELLER_ID, TRITON_API_KEY);
            return;
        }
        streamUri = Uri.parse(vod.getUrl());
        // The preview treats the stream as HLS when the URI path ends in .m3u8; for example
        // .../live/index.m3u8 gives true and .../movie.mp4 gives false.
        previewManager.setUri(streamUri, streamUri.getPath() != null && streamUri.getPath().endsWith(".m3u8"));
        // Player starts the source from the view's handler, which exists once it is attached.
        String poster = vod.getPosterImage() != null ? vod.getPosterImage() : "";
        player.post(() -> player.play(streamUri, image, poster, false, false, false));
    }

    /**
     * Opens the channel chat beside the video, after sign-in and the consent to the chat rules;
     * a second click closes it.
     */
    private void toggleChat() {
        // The checks run in order: an open chat closes first, then sign-in is required, then
        // consent, and the chat opens only once a VOD is set.
        if (player.isViewSplitted(Player.RIGHT)) {
            player.cancelSplit();
        } else if (!AppController.isUserLoggedIn) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.player_chat_login_message)
                    .setPositiveButton(R.string.player_sign_in, null)
                    .setNegativeButton(R.string.cancel, null)
                    .show();
            // Setting a listener on the shown button replaces the default one that dismisses the
            // dialog, so dismissal is left to LoginInvisibleClickListener, which receives the
            // dialog.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new LoginInvisibleClickListener(this, dialog));
        } else if (!chatAccepted) {
            // Created before the dialog so that both buttons report to the same callback.
            ChatAcceptedCallback callback = new ChatAcceptedCallback(this);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.player_chat_consent_title)
                    .setMessage(R.string.player_chat_consent_message)
                    .setPositiveButton(R.string.player_accept, (d, w) -> {
                        chatAccepted = true;
                        callback.isAccepted(true);
                    })
                    .setNegativeButton(R.string.cancel, (d, w) -> callback.isAccepted(false))
                    .show();
        } else if (vod != null) {
            UserDTO user = SharedPreferencesHelper.getUser();
            // The chat name is the first name when set and the username otherwise; with no stored
            // user it is empty.
            String name = user == null ? "" : !TextUtils.isEmpty(user.getFirstname()) ? user.getFirstname() : user.getUsername();
            // Each channel has its own topic, beside the chat's core topic.
            String channel = AWSManager.CHANNEL_PREFIX + vod.getId();
            // The core topic is cut after its last colon and the channel is appended; for example
            // a core topic a:b:core with channel c42 gives a:b:c42.
            String topic = AWSManager.CORE_TOPIC_ARN.substring(0, AWSManager.CORE_TOPIC_ARN.lastIndexOf(':') + 1) + channel;
            // The device endpoint is the package's ARN, a slash and the MAC address returned by
            // Helper.
            String endpoint = AWSManager.getARN(getPackageName()) + "/" + Helper.getMacAdress(this);
            player.splitView(new InsideChatView(this, topic, channel, endpoint, SharedPreferencesHelper.getUserId(), name), Player.RIGHT);
            // Once the chat opens, the user's Instagram account is requested, and
            // InstagramUserCallback handles the answer.
            AppController.getInstance().getApiInterface().getInstagramUser(SharedPreferencesHelper.getFullAccessToken(), SharedPreferencesHelper.getXAuthToken())
                    .enqueue(new InstagramUserCallback(this));
        }
    }

    /**
     * Hands the shared player to the floating window and leaves; drawing over other apps needs the
     * user's permission first, given on the system screen.
     */
    private void startFloating() {
        // Nothing plays before a VOD is set, so there is nothing to hand over.
        if (vod == null)
            return;
        // From Android 6.0 on, drawing over other apps needs the user's permission; without it the
        // system settings screen opens, and keepActivity keeps this screen alive meanwhile so the
        // user can tap again afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            keepActivity = true;
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
            return;
        }
        // Set before finish so that onDestroy leaves the shared player running.
        floating = true;
        startService(new Intent(this, FloatingPlayerService.class).putExtra(EXTRA_VOD, vod));
        finish();
    }

    /*
        PlayerListener
     */

    @Override
    public void onPlayerComplete() {
        // The screen closes when the content ends.
        finish();
    }

    @Override
    public void onPlayerIdle() {
        player.getPlayerView().showController();
    }

    @Override
    public void onPlayerPrepared() {
        // Playback starts as soon as the source is ready; the audio button shows only when the
        // player reports audio, and subtitles follow the selected app language.
        player.getPlayer().setPlayWhenReady(true);
        audioButton.setVisibility(player.hasAudio() ? View.VISIBLE : View.GONE);
        player.getPlayer().setSubtitle(SharedPreferencesHelper.getSelectedLanguage());
    }

    /**
     * e is null when the radio station fails. Retry plays the VOD anew.
     */
    @Override
    public void onPlayerError(ExoPlaybackException e) {
        showSnackbarMessageWithAction(getString(R.string.player_error), getString(R.string.player_retry), v -> play(vod));
    }

    @Override
    public void onSeekStarted(long position) {
        // Seeks from the controller also load the preview frame for the target position.
        previewManager.loadPreview(position, player.getDuration());
    }

    /**
     * Playback goes on from the new position; once it is ready the preview hides.
     */
    @Override
    public void onSeekCompleted(long position) {
        player.getPlayer().setPlayWhenReady(true);
    }

    @Override
    public void restartStream() {
        // A station restarts through the Triton path, and anything else restarts from the stored
        // stream URI.
        if (vod != null && !TextUtils.isEmpty(vod.getTritonStationId()))
            player.playTritonStation();
        else
            player.restartStream(streamUri);
    }

    /*
        OnSplitView
     */

    @Override
    public void onChanged() {
        // The chat button stays selected while the chat panel is split to the right.
        part_controller_chat.setSelected(player.isViewSplitted(Player.RIGHT));
    }

    /*
        ExoPlayerProgressChangeCallback
     */

    @Override
    public void progressChange(long positionMs) {
        // The live badge shows only while the current window is dynamic, as in a live stream, and
        // this is checked again on each progress change.
        liveBadge.setVisibility(player.getPlayer().isCurrentWindowDynamic() ? View.VISIBLE : View.GONE);
    }

    /*
        TritonInfoCallback: each answer goes back to the overlay.
     */

    @Override
    public void like() {
        vote("liked");
    }

    @Override
    public void dislike() {
        vote("disliked");
    }

    @Override
    public void getTritonInfo() {
        // Artist and title come from the last Triton cue point; without one, both are empty
        // strings.
        Bundle cue = TritonMediaPlayerSingleton.getInstance().getLastCuePoint();
        String artist = cue != null ? cue.getString("track_artist_name", "") : "";
        String title = cue != null ? cue.getString("cue_title", "") : "";
        AppController.getInstance().getApiInterface().getTritonInfo(SharedPreferencesHelper.getFullAccessToken(), vod.getTritonStationId(), artist, title)
                .enqueue(tritonInfoCallback);
    }

    /**
     * Votes concern the last received track, and their answer replaces lastTritonInfo through the
     * same callback as the info request.
     */
    private void vote(String status) {
        if (lastTritonInfo == null)
            return;
        AppController.getInstance().getApiInterface().voteTritonTrack(SharedPreferencesHelper.getFullAccessToken(), lastTritonInfo.getExternalId(), status)
                .enqueue(tritonInfoCallback);
    }

    private final Callback<TritonInfo> tritonInfoCallback = new Callback<TritonInfo>() {
        @Override
        public void onResponse(Call<TritonInfo> call, Response<TritonInfo> response) {
            // Only a successful answer with a body is stored and passed to the overlay; an error
            // answer changes nothing.
            if (response.isSuccessful() && response.body() != null) {
                lastTritonInfo = response.body();
                player.setTritonInfo(lastTritonInfo);
            }
        }

        @Override
        public void onFailure(Call<TritonInfo> call, Throwable t) {
            // A network failure only shows a short toast.
            Toast.makeText(LivePlayerWithAdsActivity.this, R.string.server_error_try_again, Toast.LENGTH_SHORT).show();
        }
    };
}
