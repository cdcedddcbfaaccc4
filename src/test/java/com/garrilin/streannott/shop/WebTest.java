/*
 * Robolectric tests of WebViewActivity, the in-app web screen that the shop uses for web payments
 * and a push notification uses for plain pages. Each test gets a new Shop and stops it afterwards.
 * The payment tests check the URL and extra HTTP headers the shop hands the page, then drive the
 * page's "Android" JavaScript interface directly, standing in for the page's own scripts, and
 * check the result and message the shop screen gets back. Other tests check the page opened from a
 * push, its Back handling over the page history, and, with a Geocoder shadow, that no address
 * lookup runs on the main thread.
 */
package com.garrilin.streannott.shop;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.garrilin.streannott.AppDriver;
import com.garrilin.streannott.R;
import com.garrilin.streannott.activity.ShopActivity;
import com.garrilin.streannott.activity.WebViewActivity;
import com.garrilin.streannott.application.AppController;
import com.garrilin.streannott.fcm.GarrilinFirebaseMessagingService;
import com.garrilin.streannott.util.SharedPreferencesHelper;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** WebViewActivity: the web purchase page the shop opens, and a web page opened in the app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class WebTest {

    private Shop shop;
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        shop = new Shop();
        app = shop.app;
    }

    @After
    public void tearDown() {
        shop.stop();
    }

    @Test
    public void planIsPaidOnTheWebPage() throws Exception {
        // A "stripe" purchase type sends a plan's purchase to the web page instead of a native
        // checkout.
        app.backend.resellerFull().addProperty("purchaseTypeAndroid", "stripe");
        ShopActivity screen = shop.open();
        shop.row("Annual").findViewById(R.id.item_shop_wrapper).performClick();
        Activity page = openPage();
        ShadowWebView web = shadowOf((WebView) page.findViewById(R.id.webview));
        // For a single plan the buy URL is loaded exactly as AppController gives it, with the
        // plan's details carried in headers.
        assertEquals(AppController.getBuyWebUrl(), web.getLastLoadedUrl());
        Map<String, String> headers = web.getLastAdditionalHttpHeaders();
        assertEquals("plan_annual", headers.get("dataId"));
        assertEquals("package_plan", headers.get("datatype"));
        assertEquals("Annual", headers.get("name"));
        // The amount is sent without currency; the currency is lowercased, where the list showed
        // "USD 49.99".
        assertEquals("49.99", headers.get("amount"));
        assertEquals("usd", headers.get("currency"));
        assertEquals(SharedPreferencesHelper.getAccessToken(), headers.get("token"));
        // The logo comes from the basic reseller data.
        assertEquals(app.backend.resellerBasic().get("logo").getAsString(), headers.get("logo"));

        // The web shop takes the card and tells the backend; the page then tells the app.
        app.backend.arrangeWebPurchase(AppDriver.USERNAME, "plan_annual");
        // Called on the interface directly, as the page's script would once the backend has the
        // purchase.
        bridge(web).successfullyPaid("plan_annual", "Annual");
        shop.idle(1500);
        assertTrue(Shop.stored("userServices").contains("plan_annual"));
        assertTrue(page.isFinishing());
        // The page closes with the same RESULT_FIRST_USER code the Play screen uses, which the
        // shop shows as string_success.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(page).getResultCode());
        shop.returnResult(page, screen);
        assertTrue(shop.texts().contains(shop.string(R.string.string_success)));
    }

    @Test
    public void webPageErrorsAndBack() throws Exception {
        ShopActivity screen = shop.open();
        // The shop's pay-on-web button opens the web page with no plan chosen.
        shop.tap(shop.string(R.string.shop_pay_on_web));
        Activity page = openPage();
        ShadowWebView web = shadowOf((WebView) page.findViewById(R.id.webview));
        // Here the buy URL is a format string, filled with the access token and the lowercased
        // selected language.
        assertEquals(String.format(AppController.getBuyWebUrl(), SharedPreferencesHelper.getAccessToken(),
                SharedPreferencesHelper.getSelectedLanguage().toLowerCase()), web.getLastLoadedUrl());

        // A paymentError with empty texts leaves the page open.
        bridge(web).paymentError("", "");
        assertFalse(page.isFinishing());
        bridge(web).error("Card declined");
        shop.idle(500);
        // An error's text is shown to the user as given.
        assertTrue(shop.texts().contains("Card declined"));

        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());
        // Back with no page history closes the page as cancelled, and the shop then shows
        // payment_failed.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
        shop.returnResult(page, screen);
        assertTrue(shop.texts().contains(shop.string(R.string.payment_failed)));
    }

    @Test
    public void webPageOpensInTheApp() throws Exception {
        app.startSignedIn();
        String url = app.backend.url() + "news";
        // A push (code 16) with a link: its notification opens the page in the app.
        Bundle data = new Bundle();
        data.putString("code", "16");
        data.putString("url", url);
        data.putString("title", "News");
        data.putString("message", "Read the news");
        // Code 16 with a url posts a notification rather than opening the page at once.
        Robolectric.setupService(GarrilinFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        app.idle(300);
        NotificationManager notifications = (NotificationManager) app.current.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification's content PendingIntent is opened as if tapped, through the
        // intent it holds.
        Activity page = app.open(shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent());
        app.idle(300);

        WebView view = page.findViewById(R.id.webview);
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        // The page is loaded with a Windows desktop user agent.
        assertTrue(view.getSettings().getUserAgentString().contains("Windows NT 10.0"));
        // The title bar is hidden for a page opened this way.
        assertEquals(View.GONE, page.findViewById(R.id.webview_title_wrapper).getVisibility());

        // The page was followed to another; Back returns to the first, then closes the screen.
        shadowOf(view).pushEntryToHistory(url);
        shadowOf(view).pushEntryToHistory(url + "/today");
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // With history behind the current page, Back goes back one step and leaves the screen
        // open.
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertFalse(page.isFinishing());
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back again, at the first page, finishes the screen.
        assertTrue(page.isFinishing());
    }

    private Activity openPage() throws Exception {
        // Waits for the next screen started, checks it is the web screen, opens it and gives it
        // time to load.
        Intent next = shop.next();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        Activity page = app.open(next);
        app.idle(300);
        return page;
    }

    @Test
    @Config(shadows = GeocoderOnTheNetwork.class)
    public void theGeocoderIsNotAskedOnTheMainThread() throws Exception {
        String url = app.backend.url() + "news";
        // Reset before use, because a static flag would otherwise keep a value set by an earlier
        // test in the same run.
        GeocoderOnTheNetwork.onMainThread = false;
        // Opened directly from an intent, with no shop or sign-in before it.
        Activity page = app.open(WebViewActivity.createIntent(AppController.getInstance(), url));
        app.idle(300);
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        // Stays false whether the lookup ran on another thread or did not run at all.
        assertFalse(GeocoderOnTheNetwork.onMainThread);
    }

    /** A geocoder that asks its server for each lookup, which may take long on a slow network. */
    @Implements(Geocoder.class)
    public static class GeocoderOnTheNetwork {
        /**
         * Volatile because a lookup may write it from a background thread while the test thread
         * reads it.
         */
        static volatile boolean onMainThread;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Or-assigned, so one main-thread lookup marks it for good even if later ones run
            // elsewhere.
            onMainThread |= Looper.myLooper() == Looper.getMainLooper();
            return Collections.emptyList();
        }
    }

    private static WebViewActivity.WebAppInterface bridge(ShadowWebView web) {
        // The page's bridge object, found under the "Android" name the screen registers it with.
        return (WebViewActivity.WebAppInterface) web.getJavascriptInterface("Android");
    }
}
