/*
 * Robolectric tests that hand Firebase data messages to the app's messaging service and check what
 * each "code" does. Depending on the code, the app posts notifications, sends badge or in-app
 * broadcasts, routes links through the splash, stops the player, logs out, exits, reloads backend
 * data or counts chat messages as unread. `setUp` creates a fresh `AppDriver` for each test and
 * `tearDown` stops it. `push` builds the service on first use and keeps it for the rest of the
 * test. `tap` launches the single shown notification's saved intent, and `app.nextStarted()`
 * returns the intent that the opened screen started next.
 */
package com.garrilin.streannott.push;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;

import androidx.appcompat.app.AlertDialog;

import com.garrilin.streannott.AppDriver;
import com.garrilin.streannott.R;
import com.garrilin.streannott.activity.MainLayoutActivity;
import com.garrilin.streannott.activity.SplashscreenActivity;
import com.garrilin.streannott.activity.WebViewActivity;
import com.garrilin.streannott.activity.players.LivePlayerWithAdsActivity;
import com.garrilin.streannott.application.AppController;
import com.garrilin.streannott.fcm.GarrilinFirebaseMessagingService;
import com.garrilin.streannott.inside_game.view.InsideGameMainActivity;
import com.garrilin.streannott.util.SharedPreferencesHelper;
import com.google.android.exoplayer2.Player;
import com.google.firebase.messaging.RemoteMessage;
import com.zalvomex.exo2player.ExoPlayerSingleton;
import com.zalvomex.insidechat.Storage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The reseller id that pushes must carry to be shown or broadcast; a push for any other
     * reseller id shows nothing.
     */
    static final String RESELLER = "5b2430092cdcdd8b74de088f";
    /**
     * The live broadcast action is the fixed prefix with `RESELLER` appended.
     */
    static final String LIVE = "insideLiveBroadcastReceiver" + RESELLER;
    /**
     * The badge broadcast reads its number from the "badge_count" extra.
     */
    static final String BADGE = "android.intent.action.BADGE_COUNT_UPDATE";

    private AppDriver app;
    /**
     * Built lazily in `push`, so tests that never push never create it.
     */
    private GarrilinFirebaseMessagingService service;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** Delivers a data message as Firebase does. */
    private void push(String... keysAndValues) {
        if (service == null)
            service = Robolectric.buildService(GarrilinFirebaseMessagingService.class).create().get();
        Bundle bundle = new Bundle();
        // Arguments are key/value pairs, so push("code", "0") becomes {code: "0"}. An odd count
        // throws on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2)
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        // The `RemoteMessage` wraps the bundle as its data, as Firebase delivers a data-only
        // message.
        service.onMessageReceived(new RemoteMessage(bundle));
        // Lets work that the handler posted to the main looper run before the test checks results.
        app.idle(100);
    }

    /** Signs the seed user in from the splash; the reseller runs no splash campaign. */
    private void signIn() throws Exception {
        // With both splash campaign entries removed, `startSignedIn` lands on the main screen
        // without an ad or poll screen in between.
        app.backend.campaign("splash").remove("insideAd");
        app.backend.campaign("splash").remove("insidePoll");
        app.startSignedIn();
        assertTrue(app.current instanceof MainLayoutActivity);
    }

    /** The live player as the splash opens it for a tapped code-13 push that the system tray showed. */
    private LivePlayerWithAdsActivity openLive(String vodId) throws Exception {
        // Mimics the extras that reach the splash when the system tray shows a code-13 push and
        // the user taps it.
        Intent tray = new Intent();
        tray.putExtra("code", "13");
        tray.putExtra("url", "https://live.example/watch?id=" + vodId);
        app.launchSplash(tray);
        // Opens the activity the splash started, then waits 1500 ms for the player to prepare.
        Activity live = app.open(app.nextStarted());
        app.idle(1500);
        return (LivePlayerWithAdsActivity) live;
    }

    private NotificationManager manager() {
        return (NotificationManager) AppController.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private List<Notification> notifications() {
        return Shadows.shadowOf(manager()).getAllNotifications();
    }

    /** Taps the one notification shown, as the system does: launches its pending intent. */
    private Activity tap() throws Exception {
        List<Notification> shown = notifications();
        // Asserting exactly one notification and then cancelling all keeps each tap tied to the
        // push just sent.
        assertEquals(1, shown.size());
        manager().cancelAll();
        return app.open(Shadows.shadowOf(shown.get(0).contentIntent).getSavedIntent());
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        // Includes every broadcast sent in the test so far, so index 0 is the first match since
        // the test began.
        for (Intent intent : Shadows.shadowOf(AppController.getInstance()).getBroadcastIntents())
            if (action.equals(intent.getAction()))
                found.add(intent);
        return found;
    }

    private SharedPreferences store() {
        // The preferences file where the app keeps values such as "userServices" and "fcmToken".
        return AppController.getInstance().getSharedPreferences("app_store", Context.MODE_PRIVATE);
    }

    @Test
    public void plainNotificationOpensTheApp() throws Exception {
        signIn();
        // Code "0" posts a plain notification, and its unread count of 3 also sends a badge
        // broadcast carrying 3.
        push("code", "0", "title", "Hello", "message", "New films", "unread_count", "3");
        Notification shown = notifications().get(0);
        assertEquals("default", shown.getChannelId());
        assertEquals(R.mipmap.ic_launcher, shown.getSmallIcon().getResId());
        assertEquals("Hello", shown.extras.getString(Notification.EXTRA_TITLE));
        // The channel sound is the `simple_bell` raw resource addressed by its package resource
        // URI.
        assertEquals(Uri.parse("android.resource://com.garrilin.streannott/" + R.raw.simple_bell), manager().getNotificationChannel("default").getSound());
        assertEquals(3, broadcasts(BADGE).get(0).getIntExtra("badge_count", 0));

        assertTrue(tap() instanceof SplashscreenActivity);
        // Waits up to 3000 ms for the splash to move on to the main screen.
        assertTrue(app.settle(3000) instanceof MainLayoutActivity);
    }

    @Test
    public void trayNotificationTappedInTheBackgroundClosesTheFloatingPlayer() throws Exception {
        signIn();
        // These static flags simulate a floating player while the app is in the background. The
        // floating flag is reset in `finally` because statics outlive the test.
        AppController.isFloatingPlaying = true;
        AppController.isAppInBackground = true;
        try {
            app.launchSplash(new Intent().putExtra("title", "Hello").putExtra("message", "New films").putExtra("normal_notification", true));
            // Clears earlier started services, so the next one read is the "close" sent to the
            // floating player while the tap is routed.
            Shadows.shadowOf(AppController.getInstance()).clearStartedServices();
            assertTrue(app.open(app.nextStarted()) instanceof MainLayoutActivity);
            assertEquals("close", Shadows.shadowOf(AppController.getInstance()).getNextStartedService().getAction());
        } finally {
            AppController.isFloatingPlaying = false;
        }
    }

    @Test
    public void linkNotificationsRouteThroughTheSplash() throws Exception {
        signIn();
        // The user's own live broadcast, and one of another reseller, show nothing.
        push("code", "13", "url", "https://live.example/watch?id=v2", "insideLiveUserId", "u1", "resellerId", RESELLER);
        // This push differs from the shown one only by reseller id.
        push("code", "13", "url", "https://live.example/watch?id=v2", "insideLiveUserId", "u7", "resellerId", "other");
        assertTrue(notifications().isEmpty());

        push("code", "13", "title", "Ana is live", "url", "https://live.example/watch?id=v2", "insideLiveUserId", "u7", "resellerId", RESELLER);
        assertTrue(tap() instanceof SplashscreenActivity);
        Intent routed = app.nextStarted();
        assertEquals(MainLayoutActivity.class.getName(), routed.getComponent().getClassName());
        // The routed data is the push URL with the broadcaster appended as a query parameter:
        // "…?id=v2" becomes "…?id=v2&insideLiveUserId=u7".
        assertEquals("https://live.example/watch?id=v2&insideLiveUserId=u7", routed.getDataString());

        // A code "11" link is passed on unchanged as the main screen's data.
        push("code", "11", "url", "https://streannott.example/vod/v1");
        assertTrue(tap() instanceof SplashscreenActivity);
        assertEquals("https://streannott.example/vod/v1", app.nextStarted().getDataString());

        push("code", "17", "url", "https://example.com/offer");
        // Code "17" marks the splash intent with `openExternalUrl`, and the splash then routes the
        // URL to the main screen as its data.
        assertTrue(tap().getIntent().getBooleanExtra("openExternalUrl", false));
        routed = app.nextStarted();
        assertEquals(MainLayoutActivity.class.getName(), routed.getComponent().getClassName());
        assertEquals("https://example.com/offer", routed.getDataString());
    }

    @Test
    public void webAndGameNotificationsOpenTheirScreens() throws Exception {
        // No sign-in here; codes "12" and "16" open the web screen with the URL in "intentWebURL",
        // and "18" opens the game screen.
        app.launchSplash(null);
        push("code", "12", "url", "https://example.com/ad");
        assertEquals("https://example.com/ad", ((WebViewActivity) tap()).getIntent().getStringExtra("intentWebURL"));
        push("code", "16", "url", "https://example.com/news");
        assertEquals("https://example.com/news", ((WebViewActivity) tap()).getIntent().getStringExtra("intentWebURL"));
        push("code", "18", "title", "Play", "message", "A new game");
        assertTrue(tap() instanceof InsideGameMainActivity);
        assertTrue(app.visibleTexts().contains(app.current.getString(R.string.screen_title_inside_game)));
    }

    @Test
    public void invalidUrlsShowNothingAndBadgesNeedANumber() throws Exception {
        app.launchSplash(null);
        // For every link code, an unparsable URL suppresses both the notification and the badge,
        // even with a valid unread count.
        for (String code : new String[]{"11", "12", "16", "17"})
            push("code", code, "url", "not a url", "unread_count", "2");
        assertTrue(notifications().isEmpty());
        assertTrue(broadcasts(BADGE).isEmpty());

        // "3a" is not an integer, so the notification is still shown but no badge broadcast is
        // sent.
        push("code", "0", "title", "Hello", "unread_count", "3a");
        assertEquals(1, notifications().size());
        assertTrue(broadcasts(BADGE).isEmpty());

        // Clears the code "0" notification, so the empty check below sees only what code "6" did.
        manager().cancelAll();
        // Code "6" shows nothing and only sends the badge count.
        push("code", "6", "unread_count", "5");
        assertTrue(notifications().isEmpty());
        assertEquals(5, broadcasts(BADGE).get(0).getIntExtra("badge_count", 0));
    }

    @Test
    public void inAppBroadcastsCarryTheirExtras() throws Exception {
        app.launchSplash(null);
        // For code "7", the push title travels as the "insideAdsId" extra.
        push("code", "7", "title", "ad_splash");
        assertEquals("ad_splash", broadcasts("insideAdBroadcastReceiver").get(0).getStringExtra("insideAdsId"));

        // Codes "14" and "13" both broadcast a live start. The id comes from the URL's `id`
        // parameter, and the broadcast URL gains the broadcaster as a parameter.
        push("code", "14", "title", "Ana is live", "url", "https://live.example/watch?id=v2", "insideLiveUserId", "u7", "resellerId", RESELLER);
        push("code", "13", "title", "Bo is live", "url", "https://live.example/watch?id=v3", "insideLiveUserId", "u8", "resellerId", RESELLER);
        // Code "15" broadcasts a stop, and its "insideLiveId" carries the pushed user id.
        push("code", "15", "insideLiveUserId", "u7");
        List<Intent> live = broadcasts(LIVE);
        assertEquals(3, live.size());
        assertEquals("Ana is live", live.get(0).getStringExtra("insideLiveMessage"));
        assertEquals("v2", live.get(0).getStringExtra("insideLiveId"));
        assertEquals("https://live.example/watch?id=v2&insideLiveUserId=u7", live.get(0).getStringExtra("broadcastInsideLiveUrl"));
        assertEquals("v3", live.get(1).getStringExtra("insideLiveId"));
        assertEquals("https://live.example/watch?id=v3&insideLiveUserId=u8", live.get(1).getStringExtra("broadcastInsideLiveUrl"));
        assertTrue(live.get(2).getBooleanExtra("broadcastInsideLiveStop", false));
        assertEquals("u7", live.get(2).getStringExtra("insideLiveId"));

        // A live start without a url is not sent.
        push("code", "14", "title", "Ana is live", "insideLiveUserId", "u7", "resellerId", RESELLER);
        // The count stays at 3 because the URL-less push was not broadcast.
        assertEquals(3, broadcasts(LIVE).size());
    }

    @Test
    public void stopPlayerPushStopsTheRunningPlayer() throws Exception {
        signIn();
        LivePlayerWithAdsActivity live = openLive("v1");
        // After `openLive`'s idle, the shared ExoPlayer is ready.
        assertEquals(Player.STATE_READY, ExoPlayerSingleton.getInstance().getPlayer().getPlaybackState());

        // Code "10" finishes the player screen and returns the shared player to idle.
        push("code", "10");
        assertTrue(live.isFinishing());
        assertEquals(Player.STATE_IDLE, ExoPlayerSingleton.getInstance().getPlayer().getPlaybackState());
    }

    @Test
    public void livePushesReachTheRunningPlayer() throws Exception {
        signIn();
        LivePlayerWithAdsActivity live = openLive("v1");
        push("code", "14", "title", "Ana is live", "url", "https://live.example/watch?id=v2", "insideLiveUserId", "u7", "resellerId", RESELLER);
        assertTrue(app.visibleTexts().contains("Ana is live"));
        assertFalse(live.isFinishing());

        // The stop finishes the player because its id equals the id being played, "v1".
        push("code", "15", "insideLiveUserId", "v1");
        assertTrue(live.isFinishing());
    }

    @Test
    public void exitPushLogsOutAndEndsTheApp() throws Exception {
        signIn();
        // Code "9" logs out and then starts the splash with the "exit" extra.
        push("code", "9");
        assertFalse(AppController.isUserLoggedIn);
        assertNull(SharedPreferencesHelper.getUser());

        Intent restart = app.nextStarted();
        assertTrue(restart.getBooleanExtra("exit", false));
        ActivityController<SplashscreenActivity> splash = Robolectric.buildActivity(SplashscreenActivity.class, restart);
        SecurityManager before = System.getSecurityManager();
        // The security manager turns `System.exit` into an exception carrying the status, so the
        // test JVM survives. Every permission check is allowed, which lets the old manager be
        // restored in `finally`.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            splash.create();
            // If `create()` returns without exiting, the test fails.
            fail("the app went on");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        // `ShadowProcess` records `killProcess` instead of killing the test process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void logoutPushRestartsAtTheSplash() throws Exception {
        signIn();
        // Code "5" clears the stored user and restarts at the splash, which then shows the login
        // form.
        push("code", "5");
        assertNull(SharedPreferencesHelper.getUser());
        assertTrue(app.open(app.nextStarted()) instanceof SplashscreenActivity);
        app.settle(3000);
        assertNotNull(app.current.findViewById(R.id.login_username));
    }

    @Test
    public void refreshPushesReloadFromTheBackend() throws Exception {
        signIn();
        // Changes the backend data and clears the stored services, so each value read after the
        // refresh pushes can only have come from a reload.
        app.backend.resellerFull().addProperty("showVodTitle", false);
        app.backend.user("demo").addProperty("firstname", "Dora");
        SharedPreferencesHelper.putUserServices(null);

        push("code", "4");
        push("code", "3");
        push("code", "2");
        // 1500 ms lets the three reload requests finish.
        app.idle(1500);
        assertFalse(SharedPreferencesHelper.getFullReseller().isShowVodTitle());
        assertNotNull(store().getString("userServices", null));
        assertEquals("Dora", SharedPreferencesHelper.getUser().getFirstname());
    }

    @Test
    public void chatPushGoesToTheOpenPanelOrIsCountedUnread() throws Exception {
        signIn();
        // With no chat panel open, the message is only counted as unread for its channel.
        push("default", "{\"channelId\":\"ch_v1\",\"userId\":\"u7\",\"userName\":\"Ana\",\"text\":\"Hi all\"}");
        assertEquals(1, Storage.getUserUnreadMessages(AppController.getInstance(), "ch_v1"));

        LivePlayerWithAdsActivity live = openLive("v1");
        live.findViewById(R.id.part_controller_chat).performClick();
        Dialog consent = ShadowDialog.getLatestDialog();
        ((AlertDialog) consent).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.idle(300);
        // Opening the panel shows the unread count in its title.
        assertTrue(app.visibleTexts().contains("Chat (1 new)"));

        // With the panel open, the message is shown and the unread count for the channel drops to
        // 0.
        push("default", "{\"channelId\":\"ch_v1\",\"userId\":\"u7\",\"userName\":\"Ana\",\"text\":\"Welcome\"}");
        assertTrue(app.visibleTexts().contains("Ana: Welcome"));
        assertEquals(0, Storage.getUserUnreadMessages(AppController.getInstance(), "ch_v1"));
    }

    @Test
    public void newTokenIsStored() throws Exception {
        app.launchSplash(null);
        // Uses a separate service instance; the new token is stored under "fcmToken".
        Robolectric.buildService(GarrilinFirebaseMessagingService.class).create().get().onNewToken("token-2");
        assertEquals("token-2", store().getString("fcmToken", null));
    }
}
