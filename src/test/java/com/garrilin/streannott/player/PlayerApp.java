package com.garrilin.streannott.player;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.garrilin.streannott.AppDriver;
import com.garrilin.streannott.R;
import com.garrilin.streannott.activity.players.LivePlayerWithAdsActivity;
import com.garrilin.streannott.fcm.GarrilinFirebaseMessagingService;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.firebase.messaging.RemoteMessage;
import com.zalvomex.exo2player.ExoPlayerSingleton;
import com.zalvomex.exo2player.Player;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;

import static org.junit.Assert.fail;

/**
 * The app signed in from its splash, with the player screen opened as the app opens it; after a
 * test the screen ends as the system would end it, so that the shared player is released.
 */
class PlayerApp extends ExternalResource {

    AppDriver app;
    LivePlayerWithAdsActivity live;
    ActivityController<LivePlayerWithAdsActivity> controller;
    private boolean stopped;

    @Override
    protected void before() throws IOException {
        // The shared player outlives a test's application; a new process holds no audio focus.
        ExoPlayerSingleton.getInstance().releaseAudioFocusListener();
        app = new AppDriver();
    }

    /** Signs in, then a tapped code-13 push reaches the splash, which opens the player on the VOD. */
    Player openFromPush(String vodId) throws Exception {
        app.startSignedIn();
        Intent push = new Intent();
        push.putExtra("code", "13");
        push.putExtra("url", "https://live.example/watch?id=" + vodId);
        app.launchSplash(push);
        open(next(LivePlayerWithAdsActivity.class));
        return player();
    }

    /** The next screen the app asked for that is of the given class. */
    Intent next(Class<?> type) {
        for (Intent i = app.nextStarted(); i != null; i = app.nextStarted()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                return i;
            }
        }
        fail("not started: " + type.getSimpleName());
        return null;
    }

    LivePlayerWithAdsActivity open(Intent intent) {
        controller = Robolectric.buildActivity(LivePlayerWithAdsActivity.class, intent).setup();
        app.current = live = controller.get();
        app.idle(2500);
        return live;
    }

    Player player() {
        return live.findViewById(R.id.player_live);
    }

    static SimpleExoPlayer exo() {
        return ExoPlayerSingleton.getInstance().getPlayer();
    }

    /** Plays a file of the backend stand-in on the screen's player, as the host does. */
    void play(String path) {
        player().play(Uri.parse(app.backend.url() + path), "", "", false, false, false);
        app.idle(1500);
    }

    void click(int id) {
        live.findViewById(id).performClick();
        app.idle(300);
    }

    /** A touch at x (a fraction of the width) on the view. */
    void touch(View view, int action, float x) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, view.getWidth() * x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A push, handed by Firebase to the app's messaging service. */
    void push(String key, String value) {
        Bundle data = new Bundle();
        data.putString(key, value);
        Robolectric.buildService(GarrilinFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        app.idle(300);
    }

    /** The screen goes to the background, as when another screen covers it. */
    void leave() {
        controller.pause().stop();
        stopped = true;
    }

    @Override
    protected void after() {
        if (controller != null && !live.isDestroyed()) {
            player().cancelSplit();
            (stopped ? controller : controller.pause().stop()).destroy();
        }
        app.stop();
    }
}
