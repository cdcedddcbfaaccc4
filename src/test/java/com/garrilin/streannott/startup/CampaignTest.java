/*
 * Drives the splash through its campaign paths, editing the backend's splash campaign before each
 * launch. The campaign can be a web inside ad that calls back through the JavaScript bridge
 * registered as "Android", a VAST ad hosted in an IMA player fragment, a poll, or a poll weighted
 * ahead of an ad. Each test launches the splash and waits for the campaign to appear. It then
 * finds the ad or poll among the direct children of the campaign view with the child helper. The
 * campaign JSON is read through campaign() on each call, so edits made after a launch feed the
 * next launch or, in the banner test, go to the view directly.
 */
package com.garrilin.streannott.startup;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import com.garrilin.streannott.R;
import com.garrilin.streannott.activity.LoginActivity;
import com.garrilin.streannott.activity.MainLayoutActivity;
import com.garrilin.streannott.activity.SplashscreenActivity;
import com.garrilin.streannott.campaign.CampaignView;
import com.garrilin.streannott.campaign.GoogleImaPlayerFragment;
import com.garrilin.streannott.campaign.inside_ad.AdPlayerView;
import com.garrilin.streannott.campaign.inside_ad.model.InsideAd;
import com.garrilin.streannott.campaign.inside_poll.PollView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The splash campaign: an inside ad (web page or VAST) or a poll over the splash.
 */
public class CampaignTest extends StartupTestBase {

    @Test
    public void webAdTalksToTheSplashThroughItsBridge() {
        // Opening the campaign to signed-out users lets it run on this launch, which has no
        // signed-in user.
        campaign().addProperty("signedInUsersOnly", false);
        Activity splash = app.launchSplash(null);
        // The lookups below expect the ad view to be attached to the campaign view by the end of
        // this wait.
        app.idle(1500);

        WebView ad = child(splash, AdPlayerView.class);
        // The ad page is loaded from the backend's insidead endpoint, with the campaign's ad id
        // and type in the query.
        assertTrue(shadowOf(ad).getLastLoadedUrl().startsWith(app.backend.url() + "insidead?id=ad_splash&type=local_video"));
        // The bridge object is taken from the shadow and its methods are called directly, as the
        // page script would call them.
        SplashscreenActivity.WebAppInterface bridge = (SplashscreenActivity.WebAppInterface) shadowOf(ad).getJavascriptInterface("Android");

        bridge.startAd();
        app.idle(500);
        // startAd counts exactly one impression for ad_splash and leaves the ad visible.
        assertEquals(1, app.backend.impressions("ad_splash"));
        assertEquals(View.VISIBLE, ad.getVisibility());

        bridge.learnMore("https://example.com/offer");
        // learnMore starts a screen whose intentWebURL extra carries the given link.
        assertEquals("https://example.com/offer", app.nextStarted().getStringExtra("intentWebURL"));

        bridge.stopAd();
        app.idle(200);
        // stopAd removes the ad player from the campaign view and brings back the Enter button.
        // With no user signed in, Enter leads to the login screen.
        assertNull(child(splash, AdPlayerView.class));
        View enter = splash.findViewById(R.id.login_enter_btn);
        assertEquals(View.VISIBLE, enter.getVisibility());
        enter.performClick();
        assertEquals(LoginActivity.class.getName(), nextScreen());
    }

    @Test
    public void adPageStartingAfterEnterIsIgnored() {
        campaign().addProperty("signedInUsersOnly", false);
        Activity splash = app.launchSplash(null);
        app.idle(1500);
        WebView ad = child(splash, AdPlayerView.class);
        splash.findViewById(R.id.login_enter_btn).performClick();
        assertEquals(LoginActivity.class.getName(), nextScreen());
        ((SplashscreenActivity.WebAppInterface) shadowOf(ad).getJavascriptInterface("Android")).startAd();
        app.idle(300);
        assertEquals(0, app.backend.impressions("ad_splash"));
    }

    @Test
    public void pollAloneStaysWhenTheSplashVideoEnds() throws Exception {
        // Without the inside ad, only the poll remains in the campaign.
        campaign().remove("insideAd");
        // The splash video is set on the full reseller data for this signed-in start.
        app.backend.resellerFull().addProperty("useSplashScreenVideo", true);
        app.backend.resellerFull().addProperty("splashScreenPortraitVideo", app.backend.url() + "media/splash.mp4");
        app.startSignedIn();
        Activity splash = app.launchSplash(null);
        app.idle(1500);
        // Firing the video's completion listener by hand ends the splash video. The poll must stay
        // and no screen may start on its own, so the user leaves only through Enter, which goes to
        // the main screen.
        shadowOf((VideoView) splash.findViewById(R.id.splash_background_video)).getOnCompletionListener().onCompletion(null);
        app.idle(1500);
        assertNotNull(child(splash, PollView.class));
        assertNull(app.nextStarted());
        splash.findViewById(R.id.login_enter_btn).performClick();
        assertEquals(MainLayoutActivity.class.getName(), nextScreen());
    }

    @Test
    public void heavierPollComesFirstThenTheAd() throws Exception {
        // Raising the poll's load-balancing weight to 5 makes it show first, with no ad player
        // attached until the poll is answered.
        campaign().getAsJsonObject("insidePoll").addProperty("adLoadbalancingWeight", 5);
        app.startSignedIn();
        Activity splash = app.launchSplash(null);
        app.idle(1500);

        PollView poll = child(splash, PollView.class);
        assertNull(child(splash, AdPlayerView.class));
        // The first answer: answering tells the splash, which closes the poll and shows the ad.
        ((ViewGroup) poll.getChildAt(0)).getChildAt(1).performClick();
        app.idle(500);
        assertNull(child(splash, PollView.class));
        WebView ad = child(splash, AdPlayerView.class);
        assertTrue(shadowOf(ad).getLastLoadedUrl().contains("id=ad_splash"));

        ((SplashscreenActivity.WebAppInterface) shadowOf(ad).getJavascriptInterface("Android")).adError();
        app.idle(200);
        assertNull(child(splash, AdPlayerView.class));
        splash.findViewById(R.id.login_enter_btn).performClick();
        assertEquals(MainLayoutActivity.class.getName(), nextScreen());
    }

    @Test
    public void vastAdPlaysOverTheImaStandInAndAFailedOneGoesAway() {
        JsonObject ad = campaign().getAsJsonObject("insideAd");
        campaign().addProperty("signedInUsersOnly", false);
        // Switching the ad type to vast with the backend's vast URL makes the splash host the ad
        // in a GoogleImaPlayerFragment instead of the web view.
        ad.addProperty("type", "vast");
        ad.addProperty("url", app.backend.url() + "vast");
        Activity splash = app.launchSplash(null);
        app.idle(1200);

        // Ready: the ad area is shown and the impression counted.
        assertNotNull(imaPlayer(splash));
        assertEquals(View.VISIBLE, ((CampaignView) splash.findViewById(R.id.campaignView)).getContainerView().getVisibility());
        assertEquals(1, app.backend.impressions("ad_splash"));
        // Completed after its two seconds: the ad player is gone.
        app.idle(2500);
        assertNull(imaPlayer(splash));

        // A second launch points at vast/none. The request is made, but no player stays and the
        // impression count stays at 1, so a failed ad records no impression.
        ad.addProperty("url", app.backend.url() + "vast/none");
        splash = app.launchSplash(null);
        app.idle(1500);
        assertTrue(app.backend.requests().stream().anyMatch(r -> r.get("path").equals("GET /vast/none")));
        assertNull(imaPlayer(splash));
        assertEquals(1, app.backend.impressions("ad_splash"));
    }

    @Test
    public void aBannerStillWaitingGoesWithTheAdPlayer() {
        campaign().addProperty("signedInUsersOnly", false);
        Activity splash = app.launchSplash(null);
        app.idle(1500);
        JsonObject ad = campaign().getAsJsonObject("insideAd");
        // The campaign is edited after the launch and handed straight to showAd as an
        // affiliate-banners ad that waits one second before it starts.
        ad.addProperty("type", "affiliate_banners");
        ad.addProperty("startAfterSeconds", 1);
        CampaignView view = splash.findViewById(R.id.campaignView);
        view.showAd(new Gson().fromJson(ad, InsideAd.class), 0);
        // Destroying the player right after showAd, before the one-second delay runs out, must
        // also drop the pending banner, so no ad player view is attached after the wait.
        view.destroyAdPlayer();
        app.idle(1500);
        assertNull(child(splash, AdPlayerView.class));
    }

    private JsonObject campaign() {
        return app.backend.campaign("splash");
    }

    /**
     * Returns the first IMA player fragment among the splash's fragments, or null if none is
     * attached.
     */
    private static Fragment imaPlayer(Activity splash) {
        for (Fragment fragment : splash.getFragmentManager().getFragments()) {
            if (fragment instanceof GoogleImaPlayerFragment) {
                return fragment;
            }
        }
        return null;
    }

    /**
     * Scans only the direct children of the campaign view and returns the first of the given type,
     * or null. Views nested deeper are not found.
     */
    private static <T extends View> T child(Activity splash, Class<T> type) {
        ViewGroup campaignView = splash.findViewById(R.id.campaignView);
        for (int i = 0; i < campaignView.getChildCount(); i++) {
            if (type.isInstance(campaignView.getChildAt(i))) {
                return type.cast(campaignView.getChildAt(i));
            }
        }
        return null;
    }
}
