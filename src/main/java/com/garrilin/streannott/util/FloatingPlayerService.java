/*
 * Holds a small, non-focusable overlay anchored at the bottom right and bound to the shared
 * ExoPlayer, and routes each start intent by its action. Two fields carry the state: the added
 * view and the VOD it plays. showWindow sets the global floating flag and the stored floating
 * content. close clears both, releases the shared player and stops the service. onDestroy only
 * detaches the view and leaves the player running, so releasing the player happens only on the
 * close path.
 */
package com.garrilin.streannott.util;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.garrilin.streannott.R;
import com.garrilin.streannott.activity.MainLayoutActivity;
import com.garrilin.streannott.activity.players.LivePlayerWithAdsActivity;
import com.garrilin.streannott.application.AppController;
import com.garrilin.streannott.model.content.VideoOnDemand;
import com.google.android.exoplayer2.ui.PlayerView;
import com.zalvomex.exo2player.ExoPlayerSingleton;

/**
 * The floating player: a small window over other apps that keeps showing the shared player after
 * the player screen handed it over (started with the VOD in "intentVod"). Actions: "close" ends it,
 * "mainAction" brings the video back to the player screen, "resumeAfterLanguageChangedAction"
 * builds the window again and reopens the app under it.
 */
public class FloatingPlayerService extends Service {

    private static final String EXTRA_VOD = "intentVod";

    private WindowManager windowManager;
    private View floatingView;
    private VideoOnDemand vod;

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound, so there is no binder.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched once here because showWindow and removeWindow both add and remove views through
        // it.
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no branch, so the call just returns.
        String action = intent != null ? intent.getAction() : null;
        if ("close".equals(action)) {
            close();
        } else if ("mainAction".equals(action)) {
            openPlayerScreen();
        } else if ("resumeAfterLanguageChangedAction".equals(action)) {
            // After a language change the window is rebuilt only while a VOD is still held;
            // otherwise the service shuts itself down.
            if (vod != null)
                showWindow();
            else
                close();
            // NEW_TASK is required to start an activity from a service, and CLEAR_TASK drops the
            // existing activities so the main screen starts fresh under the overlay.
            startActivity(new Intent(this, MainLayoutActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        } else if (intent != null && intent.hasExtra(EXTRA_VOD)) {
            // Any other start that carries the VOD extra replaces the VOD that was playing and
            // rebuilds the window for it.
            vod = (VideoOnDemand) intent.getSerializableExtra(EXTRA_VOD);
            showWindow();
        }
        // Not sticky, so the system does not restart the service without an intent if it is
        // killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Only the view is detached here; unlike close, the shared player is not released and the
        // flags are not cleared.
        removeWindow();
        super.onDestroy();
    }

    private void showWindow() {
        // Removing first keeps at most one overlay view added, so repeated starts replace the
        // window instead of stacking new ones.
        removeWindow();
        floatingView = LayoutInflater.from(this).inflate(R.layout.player_floating, null);
        PlayerView playerView = floatingView.findViewById(R.id.player_floating_view);
        // With the controller off, the overlay only renders video and shows no playback controls.
        playerView.setUseController(false);
        playerView.setPlayer(ExoPlayerSingleton.getInstance().getPlayer());

        // The size is given in dp and converted to pixels at a 16:9 ratio, so on a density of 2.0
        // the window is 480 by 270 pixels.
        float density = getResources().getDisplayMetrics().density;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams((int) (240 * density), (int) (135 * density),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM | Gravity.END;
        windowManager.addView(floatingView, params);

        AppController.isFloatingPlaying = true;
        // Dereferences vod, so this method is reached only after vod is set from the intent or
        // checked to be non-null.
        SharedPreferencesHelper.putFloatingPlayerContent(vod.getId(), "vod");
    }

    private void removeWindow() {
        if (floatingView != null) {
            ((PlayerView) floatingView.findViewById(R.id.player_floating_view)).setPlayer(null);
            windowManager.removeView(floatingView);
            floatingView = null;
        }
    }

    /**
     * The player screen builds a new shared player, so the floating one is closed first.
     */
    private void openPlayerScreen() {
        // Copied before close() clears the field.
        VideoOnDemand content = vod;
        close();
        // Without a VOD, the main screen opens instead; the two nulls are the remaining arguments
        // of the player screen intent.
        Intent intent = content != null ? LivePlayerWithAdsActivity.getIntent(this, content, null, null) : new Intent(this, MainLayoutActivity.class);
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Also sent when nothing floats; then only the flags are cleared.
     */
    private void close() {
        // The player is released only when a window existed, so a close with nothing floating
        // leaves the shared player untouched.
        if (floatingView != null) {
            removeWindow();
            ExoPlayerSingleton.getInstance().getPlayer().release();
            ExoPlayerSingleton.getInstance().releaseAudioFocusListener();
        }
        vod = null;
        AppController.isFloatingPlaying = false;
        SharedPreferencesHelper.putFloatingPlayerContent(null, null);
        // The service stops even when nothing was shown.
        stopSelf();
    }
}
