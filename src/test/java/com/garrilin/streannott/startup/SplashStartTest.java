/*
 * Follows the splash from launch to the next screen with no user signed in. It covers server url
 * resolution, storing the basic reseller, language and layout on first launch, the update prompt,
 * and the branded image or video. It also covers set-top box registration, the install referrer
 * and the headers on API requests. Most tests launch and settle on the login screen, then check
 * what the backend recorded in its request log or what landed in preferences and the app database.
 */
package com.garrilin.streannott.startup;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.garrilin.streannott.R;
import com.garrilin.streannott.activity.LoginActivity;
import com.garrilin.streannott.activity.SplashscreenActivity;
import com.garrilin.streannott.application.AppController;
import com.garrilin.streannott.storage.app.AppDatabaseProvider;
import com.garrilin.streannott.util.Helper;
import com.garrilin.streannott.util.SharedPreferencesHelper;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the splash loads and shows on its way to the next screen.
 */
public class SplashStartTest extends StartupTestBase {

    @Test
    public void serverUrlAnswerReplacesTheApiBase() throws Exception {
        String base = app.backend.url();
        // The base is changed to another host name for the same address. A match with the original
        // afterwards shows that the server urls answer replaced it in the stored base, the API
        // client and the inside ad url.
        AppController.setServerBaseUrl(base.replace("127.0.0.1", "localhost"));
        AppController.resetApiInterface();

        launchAndSettle(2000);

        assertEquals(base, AppController.getServerBaseUrl());
        assertEquals(base, AppController.getInstance().getApiInterfaceRetrofit().baseUrl().toString());
        assertEquals(base + "insidead", AppController.getInsideAdUrl());
    }

    @Test
    public void firstLaunchStoresResellerAndLanguageLaterLaunchDoesNot() throws Exception {
        JsonObject language = app.backend.resellerBasic().getAsJsonObject("defaultLanguage");
        language.addProperty("languageCode", "es");
        assertTrue(launchAndSettle(2500) instanceof LoginActivity);
        assertEquals(app.backend.url() + "img/logo.png", AppDatabaseProvider.provideBasicResellerDataSource().getBasicReseller().getLogo());
        assertEquals("es", SharedPreferencesHelper.getSelectedLanguage());

        // The second launch sees a different default language, yet the stored choice stays es.
        language.addProperty("languageCode", "fr");
        assertTrue(launchAndSettle(2500) instanceof LoginActivity);
        assertEquals("es", SharedPreferencesHelper.getSelectedLanguage());
    }

    @Test
    public void newerAppVersionBlocksEnterAndOpensTheStore() {
        // An app version of 999 in the basic reseller is newer than the app, so the splash shows
        // the update alert and Enter starts nothing.
        app.backend.resellerBasic().addProperty("ottAppVersion", 999);
        app.backend.resellerBasic().remove("defaultLanguage");
        Activity splash = app.launchSplash(null);
        app.idle(2500);

        assertEquals(splash.getString(R.string.new_version_available_text), alertMessage());
        splash.findViewById(R.id.login_enter_btn).performClick();
        assertNull(app.nextStarted());
        // Without a default language a first launch stores "ES".
        assertEquals("ES", SharedPreferencesHelper.getSelectedLanguage());

        // Dismissing the alert opens the store page for the app's package.
        ShadowDialog.getLatestDialog().dismiss();
        app.idle(200);
        assertEquals(Uri.parse("market://details?id=com.garrilin.streannott"), app.nextStarted().getData());
    }

    @Test
    public void storeLinkOfTheUpdateIsKeptAfterAReferrer() {
        app.backend.resellerBasic().addProperty("ottAppVersion", 999);
        app.launchSplash(null);
        // The referrer arrives after launch but before the alert is dismissed, and the store link
        // must still be the data of the started intent.
        sendReferrer();
        app.idle(2500);
        ShadowDialog.getLatestDialog().dismiss();
        app.idle(200);
        assertEquals(Uri.parse("market://details?id=com.garrilin.streannott"), app.nextStarted().getData());
    }

    @Test
    public void firstLaunchStoresTheLayoutWhichLocksPhonesToPortrait() throws Exception {
        launchAndSettle(2500);
        assertEquals(2, AppDatabaseProvider.provideApplicationLayoutDataSource().getApplicationLayout()
                .getAppLayout().getCategories().size());

        // A phone-sized launch with the stored layout is locked to portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.launchSplash(null).getRequestedOrientation());
        // The seed layout allows landscape on tablets.
        RuntimeEnvironment.setQualifiers("sw600dp");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, app.launchSplash(null).getRequestedOrientation());
    }

    @Test
    public void brandedImageIsShown() {
        Activity splash = app.launchSplash(null);
        app.idle(1500);

        ImageView background = splash.findViewById(R.id.splash_background);
        assertEquals(View.VISIBLE, background.getVisibility());
        assertNotNull(background.getDrawable());
        assertTrue(paths().contains("GET /img/splash-portrait.png"));
    }

    @Test
    public void brandedVideoPlaysThroughTheProxyAndItsEndMovesOn() {
        String video = app.backend.url() + "media/splash.mp4";
        app.backend.resellerBasic().addProperty("useSplashScreenVideo", true);
        app.backend.resellerBasic().addProperty("splashScreenPortraitVideo", video);
        Activity splash = app.launchSplash(null);
        app.idle(2000);

        VideoView view = splash.findViewById(R.id.splash_background_video);
        // The VideoView plays the proxy's url for the video rather than the backend url, and no
        // screen starts while it plays.
        assertEquals(AppController.getProxy(splash).getProxyUrl(video), shadowOf(view).getVideoPath());
        assertNull(app.nextStarted());

        // Completion hides the video at once, and the login screen follows within the next 1500
        // ms.
        shadowOf(view).getOnCompletionListener().onCompletion(null);
        assertEquals(View.GONE, view.getVisibility());
        app.idle(1500);
        assertEquals(LoginActivity.class.getName(), nextScreen());
    }

    @Test
    public void firstKeyOnEnterRegistersTheMakerAsSetTopBox() {
        // The shadowed manufacturer name is what the first Enter key press registers.
        ShadowBuild.setManufacturer("Zidoo");
        SplashscreenActivity splash = (SplashscreenActivity) app.launchSplash(null);

        View enter = splash.findViewById(R.id.login_enter_btn);
        // onKey returns false, leaving the key event unconsumed. The maker then reaches both the
        // backend's set-top box list and the settopboxDevices string in app_store.
        assertFalse(splash.onKey(enter, KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)));
        app.idle(1000);

        assertTrue(app.backend.settopBoxNames().contains("Zidoo"));
        assertTrue(splash.getSharedPreferences("app_store", 0).getString("settopboxDevices", "").contains("Zidoo"));
    }

    @Test
    public void noAdvertisingIdWithoutPlayServices() throws Exception {
        // Without the Play services shadows, no advertising id is stored.
        launchAndSettle(1500);
        assertNull(SharedPreferencesHelper.getAdId());
    }

    @Test
    public void installReferrerIsCarriedIntoTheNextScreen() throws Exception {
        app.launchSplash(null);
        sendReferrer();

        Activity next = app.settle(2500);
        assertTrue(next instanceof LoginActivity);
        assertEquals(Uri.parse("campaign42"), next.getIntent().getData());
    }

    @Test
    public void everyApiRequestCarriesTheAppHeaders() throws Exception {
        launchAndSettle(2500);

        AppController context = AppController.getInstance();
        assertTrue(paths().containsAll(Arrays.asList("GET /serverurls", "GET /reseller/basic", "GET /applicationlayout")));
        // Image requests are skipped. Every other recorded request must carry the five app
        // headers, with its path as the failure message so the offending request is named.
        for (Map<String, String> request : app.backend.requests()) {
            if (request.get("path").startsWith("GET /img/")) {
                continue;
            }
            assertEquals(request.get("path"), context.getPackageName(), request.get("x-app-name"));
            assertEquals("android", request.get("x-app-platform"));
            assertEquals(Helper.getApplicationVersion(context), request.get("x-app-version"));
            assertEquals(Build.VERSION.RELEASE, request.get("x-os-version"));
            assertEquals(Helper.getMacAdress(context), request.get("x-device-id"));
        }
    }

    /**
     * Sends the install referrer broadcast limited to the app's package with referrerId
     * campaign42, which the tests expect as the next screen's data.
     */
    private static void sendReferrer() {
        AppController.getInstance().sendBroadcast(new Intent("broadcastInstallReferrrer")
                .setPackage(AppController.getInstance().getPackageName()).putExtra("referrerId", "campaign42"));
    }

    /**
     * Lists the method and path of every request the backend recorded, in the form used by the
     * assertions, such as GET /reseller/basic.
     */
    private List<String> paths() {
        return app.backend.requests().stream().map(request -> request.get("path")).collect(Collectors.toList());
    }
}
