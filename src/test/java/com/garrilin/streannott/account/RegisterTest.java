/*
 * Robolectric tests that drive the sign-up screen from the splash through the sign-up button and
 * check its views, its dialogs, the screens it starts, the saved login and the users the backend
 * ends up holding. Each test gets a fresh AppDriver in setUp and stops it in tearDown, and most
 * tests follow the same order: change the backend's reseller data, open the form, fill it, click,
 * then idle so that the app's background work finishes before any assertion. Shared steps such as
 * typing, picking a date, and reading or clicking dialogs come from Steps.
 */
package com.garrilin.streannott.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.garrilin.streannott.AppDriver;
import com.garrilin.streannott.R;
import com.garrilin.streannott.activity.LanguageActivity;
import com.garrilin.streannott.activity.LoginActivity;
import com.garrilin.streannott.activity.LoginConnectActivity;
import com.garrilin.streannott.activity.RegisterActivity;
import com.garrilin.streannott.activity.WebViewActivity;
import com.garrilin.streannott.application.AppController;
import com.garrilin.streannott.campaign.CampaignView;
import com.garrilin.streannott.campaign.GoogleImaPlayerFragment;
import com.garrilin.streannott.util.SharedPreferencesHelper;
import com.garrilin.streannott.util.constants.CountryDetails;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The PlayServicesPresent shadow makes GoogleApiAvailability report success, so the splash goes on
 * to offer sign-up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Steps.PlayServicesPresent.class)
public class RegisterTest {

    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = Steps.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Types the same email into both email fields and the same password into both password fields,
     * so the match checks pass; the birth date is left to pickDate.
     */
    private void fill(Activity a, String email) {
        Steps.type(a, R.id.register_firstname, "Rita");
        Steps.type(a, R.id.register_lastname, "Reed");
        Steps.type(a, R.id.register_email, email);
        Steps.type(a, R.id.register_email_retype, email);
        Steps.type(a, R.id.register_password, "secret12");
        Steps.type(a, R.id.confirm_password, "secret12");
    }

    /** The sign-up form reached from the start and filled in, birth date included. */
    private Activity filled(String email) throws Exception {
        Activity register = Steps.openRegister(app);
        fill(register, email);
        // The month is zero-based: 4 gives May, stored as "1990-05-17" (see the ordering test).
        Steps.pickDate(app, R.id.date_pick_btn, 1990, 4, 17);
        return register;
    }

    /**
     * Class name of the next started intent; this fails with a NullPointerException if nothing was
     * started.
     */
    private String started() {
        return app.nextStarted().getComponent().getClassName();
    }

    @Test
    public void formShowsResellerColoursAndCountriesWithDialCodes() throws Exception {
        Activity register = Steps.openRegister(app);
        assertTrue(register instanceof RegisterActivity);
        Button button = register.findViewById(R.id.register_button);
        assertEquals(Color.parseColor("#e50914"), ((GradientDrawable) button.getBackground()).getColor().getDefaultColor());
        assertEquals(Color.WHITE, button.getCurrentTextColor());

        Spinner countries = register.findViewById(R.id.register_country);
        // Position 0 holds the "select country" prompt, so the count is one more than the country
        // list and every country index is shifted by one.
        assertEquals(CountryDetails.country.length + 1, countries.getCount());
        assertEquals(register.getString(R.string.select_country_android), countries.getItemAtPosition(0));
        countries.setSelection(Arrays.asList(CountryDetails.country).indexOf("Albania") + 1);
        // The idle lets the selection listener run and put the country's dial code into the phone
        // field.
        app.idle(100);
        assertEquals("+355", Steps.text(register, R.id.register_phone));
    }

    @Test
    public void registerAfterTermsCreatesTheAccountAndGoesToSignIn() throws Exception {
        Activity register = filled("rita@example.com");
        register.findViewById(R.id.register_button).performClick();
        // While the reseller data has "info", the first Register click opens the terms panel
        // instead of sending the account.
        assertEquals(View.VISIBLE, register.findViewById(R.id.part_terms).getVisibility());
        assertTrue(Steps.text(register, R.id.terms_text).startsWith("By creating an account"));

        register.findViewById(R.id.terms_agree).performClick();
        // Agreeing sends the registration; the 1500 ms idle lets the request and its reply finish
        // before the backend and preferences are read.
        app.idle(1500);
        assertEquals("Rita", app.backend.user("rita@example.com").get("firstname").getAsString());
        assertTrue(app.backend.checkPassword("rita@example.com", "secret12"));
        assertEquals("rita@example.com", SharedPreferencesHelper.getUsername());
        assertEquals("secret12", SharedPreferencesHelper.getPassword());
        // sendMail is left at its default here, so the mail alert appears, and only its OK button
        // moves on to LoginConnectActivity.
        assertTrue(Steps.alerts(app, R.string.send_mail_text));

        Steps.clickDialog(BUTTON_POSITIVE);
        Intent next = app.nextStarted();
        assertEquals(LoginConnectActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("fromRegister", false));
    }

    @Test
    public void withoutTermsOrMailRegisterGoesStraightToSignInFilled() throws Exception {
        // Without "info" there is no terms panel, and with sendMail false there is no mail alert,
        // so one click registers the user and opens LoginActivity with the new credentials already
        // filled in.
        app.backend.resellerBasic().remove("info");
        app.backend.resellerBasic().addProperty("sendMail", false);
        filled("rita@example.com").findViewById(R.id.register_button).performClick();
        Activity login = app.settle(1500);
        assertTrue(login instanceof LoginActivity);
        assertEquals("rita@example.com", Steps.text(login, R.id.login_username));
        assertEquals("secret12", Steps.text(login, R.id.login_password));
    }

    @Test
    public void registerChecksTheFormInOrderAndRefusesLaterBirthDates() throws Exception {
        Activity register = Steps.openRegister(app);
        View button = register.findViewById(R.id.register_button);
        // Each step types one field, then Register names the first check that fails.
        Object[][] steps = {
                {R.id.register_password, "short", R.string.invalid_value_for_firstname},
                {R.id.register_firstname, "Rita", R.string.invalid_value_for_lastname},
                {R.id.register_lastname, "Reed", R.string.invalid_value_for_password},
                {R.id.register_password, "secret12", R.string.invalid_value_for_confirm_password},
                {R.id.confirm_password, "secret12", R.string.invalid_value_for_email},
                {R.id.register_email, "rita@example", R.string.emails_mismatch},
                {R.id.register_email_retype, "rita@example", R.string.invalid_value_for_email},
                {R.id.register_email_retype, "rita@example.com", R.string.emails_mismatch},
                {R.id.register_email, "rita@example.com", R.string.invalid_value_for_birthdate},
        };
        for (Object[] step : steps) {
            Steps.type(register, (Integer) step[0], (String) step[1]);
            button.performClick();
            assertTrue(Steps.alerts(app, (Integer) step[2]));
        }
        // A date later than yesterday is refused and not kept.
        Steps.pickDate(app, R.id.date_pick_btn, 2100, 0, 1);
        assertTrue(Steps.alerts(app, R.string.invalid_value_for_birthdate));
        assertEquals("", Steps.text(register, R.id.register_birth_date));
        // The alert is closed first so that the next click has to show a fresh birth date alert,
        // proving that the refused date was not kept.
        Steps.clickDialog(BUTTON_POSITIVE);
        app.idle(100);
        button.performClick();
        assertTrue(Steps.alerts(app, R.string.invalid_value_for_birthdate));

        Steps.pickDate(app, R.id.date_pick_btn, 1990, 4, 17);
        assertEquals("1990-05-17", Steps.text(register, R.id.register_birth_date));
        // With no active network the connection check fails before any request is sent, so 300 ms
        // later the backend still has no such user.
        Shadows.shadowOf((ConnectivityManager) register.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        button.performClick();
        assertTrue(Steps.alerts(app, R.string.util_no_connection_message));
        app.idle(300);
        assertNull(app.backend.user("rita@example.com"));
    }

    @Test
    public void termsCancelHidesThePanelAndRegisterWorksAgain() throws Exception {
        Activity register = filled("rita@example.com");
        View button = register.findViewById(R.id.register_button);
        button.performClick();
        // The button stays disabled while the terms panel is open.
        assertFalse(button.isEnabled());
        register.findViewById(R.id.terms_cancel).performClick();
        assertEquals(View.GONE, register.findViewById(R.id.part_terms).getVisibility());
        assertTrue(button.isEnabled());

        button.performClick();
        // Back pressed while the panel is open closes it just as Cancel does, and no account is
        // created.
        register.onBackPressed();
        assertEquals(View.GONE, register.findViewById(R.id.part_terms).getVisibility());
        assertTrue(button.isEnabled());
        assertNull(app.backend.user("rita@example.com"));
    }

    @Test
    public void backendErrorsGiveTheirAlerts() throws Exception {
        app.backend.resellerBasic().remove("info");
        Activity register = filled("demo@example.com");
        View button = register.findViewById(R.id.register_button);
        button.performClick();
        app.idle(1000);
        assertTrue(Steps.alerts(app, R.string.username_mail_exist_title));
        assertTrue(button.isEnabled());

        // Overwrites the email fields with an address not yet taken; the birth date picked earlier
        // stays.
        fill(register, "rita@example.com");
        // Each row is an HTTP status, an API error code and the alert that should follow.
        int[][] errors = {{400, 633, R.string.coupon_is_not_active_text}, {400, 632, R.string.coupon_is_not_exist_text},
                {500, 500, R.string.server_error_try_again}};
        for (int[] error : errors) {
            HttpServer server = Steps.errorServer(error[0], error[1]);
            // The new base URL takes effect only after resetApiInterface rebuilds the API client,
            // so these two calls keep this order.
            AppController.setServerBaseUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/");
            AppController.resetApiInterface();
            button.performClick();
            app.idle(1000);
            // The server is stopped only after the idle, so the app has already received its
            // reply.
            server.stop(0);
            assertTrue(Steps.alerts(app, error[2]));
            // For the coupon codes 632 and 633 the username is saved and the alert's OK button
            // opens LoginActivity; the 500 row only shows the retry alert.
            if (error[1] != 500) {
                assertEquals("rita@example.com", SharedPreferencesHelper.getUsername());
                Steps.clickDialog(BUTTON_POSITIVE);
                assertEquals(LoginActivity.class.getName(), started());
            }
        }
    }

    @Test
    public void actionBarAndBackLeadOut() throws Exception {
        Activity register = Steps.openRegister(app);
        // Home in the action bar returns to LoginConnectActivity with CLEAR_TOP set.
        Shadows.shadowOf(register).clickMenuItem(android.R.id.home);
        Intent home = app.nextStarted();
        assertEquals(LoginConnectActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // The language item opens LanguageActivity, and Back then starts LoginConnectActivity
        // again.
        register.onOptionsItemSelected(new RoboMenuItem(R.id.menu_login_language).setTitle(register.getString(R.string.menu_language)));
        assertEquals(LanguageActivity.class.getName(), started());
        register.onBackPressed();
        assertEquals(LoginConnectActivity.class.getName(), started());
    }

    /** Runs the ad page's calls on a thread of its own, as the WebView calls its JavaScript bridge. */
    private void page(Runnable calls) throws Exception {
        // join waits for the bridge calls, then the idle runs the UI work they posted to the main
        // looper.
        Thread thread = new Thread(calls);
        thread.start();
        thread.join();
        app.idle(1000);
    }

    @Test
    public void registerCampaignAdShowsCountsAndCollapses() throws Exception {
        Activity register = Steps.openRegister(app);
        CampaignView campaign = register.findViewById(R.id.campaignView);
        assertTrue(Shadows.shadowOf(campaign.getAdPlayerView()).getLastLoadedUrl().contains("id=ad_register"));
        // The ad page's JavaScript bridge is registered under the name "Android".
        RegisterActivity.WebAppInterface bridge = (RegisterActivity.WebAppInterface)
                Shadows.shadowOf(campaign.getAdPlayerView()).getJavascriptInterface("Android");

        page(() -> {
            bridge.startAd();
            bridge.learnMore("https://example.com/offer");
            bridge.stopAd();
        });
        // startAd counts one impression; learnMore starts WebViewActivity with the URL; after
        // stopAd the player stays visible and the ad wrapper's weight is 0.
        assertEquals(1, app.backend.impressions("ad_register"));
        assertEquals(View.VISIBLE, campaign.getAdPlayerView().getVisibility());
        Intent learnMore = app.nextStarted();
        assertEquals(WebViewActivity.class.getName(), learnMore.getComponent().getClassName());
        assertEquals("https://example.com/offer", learnMore.getStringExtra("intentWebURL"));
        View ads = register.findViewById(R.id.register_ads_wrapper);
        assertEquals(0f, ((LinearLayout.LayoutParams) ads.getLayoutParams()).weight, 0f);

        // Setting the weight to 2 first shows that adError collapses the wrapper back to weight 0.
        ads.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2f));
        page(bridge::adError);
        assertEquals(0f, ((LinearLayout.LayoutParams) ads.getLayoutParams()).weight, 0f);
    }

    @Test
    public void vastAdGoesToTheImaPlayer() throws Exception {
        // An insideAd of type "vast" whose URL points at the backend makes CampaignView place a
        // GoogleImaPlayerFragment in its container.
        JsonObject ad = app.backend.campaign("register").getAsJsonObject("insideAd");
        ad.addProperty("type", "vast");
        ad.addProperty("url", app.backend.url() + "vast.xml");
        CampaignView campaign = Steps.openRegister(app).findViewById(R.id.campaignView);
        assertTrue(app.current.getFragmentManager().findFragmentById(campaign.getContainerView().getId()) instanceof GoogleImaPlayerFragment);
    }
}
