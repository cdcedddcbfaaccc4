/*
 * Checks where the splash sends the user for each way it can be started: an app link, notification
 * extras with a code and url, a running floating player, an exit extra, and a new intent delivered
 * to a splash already running. Most routes are checked right after launch through the next started
 * intent. The floating player cases read the service the app started instead of an activity. The
 * static AppController flags set here drive the floating player routes.
 */
package com.garrilin.streannott.startup;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;

import com.garrilin.streannott.activity.LoginActivity;
import com.garrilin.streannott.activity.MainLayoutActivity;
import com.garrilin.streannott.activity.SplashscreenActivity;
import com.garrilin.streannott.activity.players.LivePlayerWithAdsActivity;
import com.garrilin.streannott.application.AppController;
import com.garrilin.streannott.inside_game.view.InsideGameMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.security.Permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class LaunchRoutingTest extends StartupTestBase {

    /**
     * An app link in the app's own scheme, used as intent data by the link tests.
     */
    private static final Uri LINK = Uri.parse("streannott://vod/v1");

    @Test
    public void appLinkOpensTheMainScreenWithItsData() {
        // An ACTION_VIEW intent carrying the link makes the splash start the main screen with the
        // same data and finish itself.
        Activity splash = app.launchSplash(new Intent(Intent.ACTION_VIEW, LINK));

        Intent next = app.nextStarted();
        assertEquals(new ComponentName(splash, MainLayoutActivity.class), next.getComponent());
        assertEquals(LINK, next.getData());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void notificationCodesOpenTheirScreenAndNothingReplacesIt() {
        // Code 13 with a live url starts the live player, with the stream id taken from the url's
        // id parameter and from set to fromInsideLive.
        Activity live = app.launchSplash(new Intent().putExtra("url", "streannott://live?id=live7").putExtra("code", "13"));
        Intent player = app.nextStarted();
        assertEquals(new ComponentName(live, LivePlayerWithAdsActivity.class), player.getComponent());
        assertEquals("live7", player.getStringExtra("intentStreamingID"));
        assertEquals("fromInsideLive", player.getStringExtra("from"));

        // Code 18 needs no url and opens the game screen.
        Activity game = app.launchSplash(new Intent().putExtra("code", "18"));
        assertEquals(InsideGameMainActivity.class.getName(), nextScreen());

        // No later auto-enter opens another screen over the player or the game.
        app.idle(2500);
        assertNull(app.nextStarted());
        assertTrue(live.isFinishing() && game.isFinishing());
    }

    @Test
    public void urlWithAnotherCodeIsCarriedIntoTheNextScreen() throws Exception {
        // Code 11 has no route of its own here, so the splash runs its usual start and the url
        // ends up as the data of the login screen.
        app.launchSplash(new Intent().putExtra("url", "streannott://vod/v2").putExtra("code", "11"));
        Activity next = app.settle(2500);

        assertTrue(next instanceof LoginActivity);
        assertEquals(Uri.parse("streannott://vod/v2"), next.getIntent().getData());
    }

    @Test
    public void runningFloatingPlayerTakesOver() {
        // With the floating player flag set before launch, the splash hands over to the player
        // service with mainAction, finishes, and clears the flag.
        AppController.isFloatingPlaying = true;
        Activity splash = app.launchSplash(null);
        assertEquals("mainAction", shadowOf(AppController.getInstance()).getNextStartedService().getAction());
        assertTrue(splash.isFinishing());
        assertFalse(AppController.isFloatingPlaying);

        AppController.isFloatingPlaying = true;
        // With a language change pending, the service gets resumeAfterLanguageChangedAction
        // instead and the flag stays set, which the app link case below relies on.
        AppController.isChangeLanguage = true;
        app.launchSplash(null);
        assertEquals("resumeAfterLanguageChangedAction", shadowOf(AppController.getInstance()).getNextStartedService().getAction());
        assertTrue(AppController.isFloatingPlaying);

        // An app link while the floating player is on screen only closes the player.
        AppController.isAppInBackground = false;
        splash = app.launchSplash(new Intent(Intent.ACTION_VIEW, LINK));
        assertEquals("close", shadowOf(AppController.getInstance()).getNextStartedService().getAction());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void exitExtraEndsTheProcess() {
        int[] exitStatus = {-1};
        SecurityManager previous = System.getSecurityManager();
        // The security manager lets every permission through and intercepts only exit. It records
        // the status and throws, so the test JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit " + status);
            }
        });
        // SecurityException is a RuntimeException, so the refused exit lands in the catch. The
        // AssertionError from fail is not caught, so the test fails if the launch returns. The
        // finally restores the previous manager in both cases.
        try {
            app.launchSplash(new Intent().putExtra("exit", true));
            fail("the process went on");
        } catch (RuntimeException refusedExit) {
        } finally {
            System.setSecurityManager(previous);
        }
        // The splash exits with status 0 and also kills its own process, which Robolectric's
        // process shadow records.
        assertEquals(0, exitStatus[0]);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void newIntentRoutesTheRunningSplash() {
        // The activity is built through a controller so that newIntent can be delivered to the
        // same running splash.
        ActivityController<SplashscreenActivity> splash = Robolectric.buildActivity(SplashscreenActivity.class,
                new Intent(AppController.getInstance(), SplashscreenActivity.class)).setup();
        app.idle(600);

        // A new intent with code 13 routes the running splash to the live player, just as a fresh
        // launch would.
        splash.newIntent(new Intent().putExtra("url", "streannott://live?id=live9").putExtra("code", "13"));
        assertEquals("live9", app.nextStarted().getStringExtra("intentStreamingID"));

        // Extras with neither a code nor a url press Enter.
        splash.newIntent(new Intent().putExtra("title", "Hello"));
        assertEquals(LoginActivity.class.getName(), nextScreen());
    }
}
