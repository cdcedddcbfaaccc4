/*
 * Follows one floating-player session through the app's entry points. deliver hands the service
 * each start intent the app asked for, creating the service on first use and reusing it
 * afterwards, so it keeps its window between starts. assertFloating checks three signs of floating
 * at once: the AppController flag, the stored content id and a window PlayerView bound to the
 * shared ExoPlayer. The single test floats the video, then checks what a language change, a launch
 * of the app, a profile switch and an app link do to it.
 */
package com.garrilin.streannott.player;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.garrilin.streannott.R;
import com.garrilin.streannott.activity.MainLayoutActivity;
import com.garrilin.streannott.activity.players.LivePlayerWithAdsActivity;
import com.garrilin.streannott.application.AppController;
import com.garrilin.streannott.model.content.VideoOnDemand;
import com.garrilin.streannott.util.FloatingPlayerService;
import com.garrilin.streannott.util.SharedPreferencesHelper;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FloatingPlayerTest {

    /**
     * Signs the app in and releases the shared player after the test.
     */
    @Rule
    public final PlayerApp pa = new PlayerApp();
    /**
     * Null until the first deliver call builds the service.
     */
    private ServiceController<FloatingPlayerService> service;


    /** Hands the service the next start the app asked for, as the system does. */
    private void deliver(String action) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // A null action is what the float button sends; the other starts carry named actions.
        assertEquals(action, intent.getAction());
        if (service == null) {
            service = Robolectric.buildService(FloatingPlayerService.class, intent).create();
        }
        // Passes each intent to the same service instance, as the system does for a running
        // service.
        service.withIntent(intent).startCommand(0, 1);
        pa.app.idle(300);
    }

    private List<View> windows() {
        // Robolectric's window manager records the views the service added as windows.
        ShadowWindowManagerImpl windowManager = Shadow.extract(service.get().getSystemService(FloatingPlayerService.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    private void assertFloating(boolean floating) {
        assertEquals(floating, AppController.isFloatingPlaying);
        // While floating, the stored content id is the VOD's id, v1; without floating it is null.
        assertEquals(floating ? "v1" : null, SharedPreferencesHelper.getFloatingPlayerContent());
        assertEquals(floating, windows().stream().anyMatch(v -> v instanceof PlayerView && ((PlayerView) v).getPlayer() == PlayerApp.exo()));
    }

    private void floatTheVideo() {
        pa.click(R.id.player_float);
        // The float button closes the player screen and asks for the service to start with no
        // action.
        assertTrue(pa.live.isFinishing());
        deliver(null);
        assertFloating(true);
    }

    @Test
    public void floatingPlayerAnswersTheSplashAndTheProfileMenu() throws Exception {
        // Grants the overlay permission that a floating window needs.
        ShadowSettings.setCanDrawOverlays(true);
        // Turns on account profiles so the main screen has a profile list to tap later.
        pa.app.backend.resellerFull().addProperty("hasAccountProfiles", true);
        pa.app.startSignedIn();
        pa.app.launchSplash(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/home")));
        // The first app link settles on the main screen, which the profile step uses further down.
        Activity main = pa.app.settle(2000);
        Intent push = new Intent();
        push.putExtra("code", "13");
        push.putExtra("url", "https://live.example/watch?id=v1");
        pa.app.launchSplash(push);
        pa.open(pa.next(LivePlayerWithAdsActivity.class));
        floatTheVideo();

        // After a language change the window is built again over the main screen.
        AppController.isChangeLanguage = true;
        pa.app.launchSplash(null);
        deliver("resumeAfterLanguageChangedAction");
        assertFloating(true);
        pa.next(MainLayoutActivity.class);

        // Opening the app brings the video back to the player screen.
        pa.app.launchSplash(null);
        deliver("mainAction");
        assertFloating(false);
        Intent player = pa.next(LivePlayerWithAdsActivity.class);
        assertEquals("v1", ((VideoOnDemand) player.getSerializableExtra("intentVod")).getId());
        pa.open(player);
        floatTheVideo();

        // Switching the profile closes it.
        ViewGroup profiles = main.findViewById(R.id.main_account_profiles);
        profiles.getChildAt(0).performClick();
        deliver("close");
        assertFloating(false);

        // So does an app link.
        floatTheVideo();
        // An app link to another VOD also closes the floating window.
        pa.app.launchSplash(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/vod/v2")));
        deliver("close");
        assertFloating(false);
    }
}
