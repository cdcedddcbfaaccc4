/*
 * Covers the start of a user already signed in, where user, reseller, layout and token are
 * refreshed. It also covers signing in from the start through auto sign-in, the login screen and
 * the set-top box login dialog. Signed-in tests call app.startSignedIn first and only then edit
 * the backend. So the values asserted afterwards, such as the first name and showVodTitle, can
 * only come from the reload during the next launch. withoutSplashCampaign removes both inside ad
 * and poll from the splash campaign for tests that look only at the sign-in route.
 */
package com.garrilin.streannott.startup;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.garrilin.streannott.AppDriver;
import com.garrilin.streannott.R;
import com.garrilin.streannott.activity.AccountProfileChooserActivity;
import com.garrilin.streannott.activity.MainLayoutActivity;
import com.garrilin.streannott.application.AppController;
import com.garrilin.streannott.model.Token;
import com.garrilin.streannott.util.SharedPreferencesHelper;
import com.google.gson.Gson;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Signing in from the start, and the start of a signed-in user.
 */
public class SignInTest extends StartupTestBase {

    @Test
    public void signedInUserIsRefreshedAndMovesOnToTheMainScreen() throws Exception {
        app.startSignedIn();
        app.backend.user("demo").addProperty("firstname", "Dora");
        app.backend.resellerFull().addProperty("showVodTitle", false);
        // The splash campaign cannot be read: it still calls back (with null) and the splash goes on.
        app.backend.campaign("splash").addProperty("insideAd", "unreadable");

        Activity next = launchAndSettle(3000);
        assertTrue(next instanceof MainLayoutActivity);
        // The main screen is started with the from extra that marks a user who was already logged
        // in.
        assertEquals("SPLASH USER LOGGED IN ALREADY", next.getIntent().getStringExtra("from"));
        assertEquals("Dora", SharedPreferencesHelper.getUser().getFirstname());
        assertFalse(SharedPreferencesHelper.getFullReseller().isShowVodTitle());
    }

    @Test
    public void expiredTokenIsRefreshedBeforeTheReload() throws Exception {
        withoutSplashCampaign();
        app.startSignedIn();
        Token token = SharedPreferencesHelper.getToken();
        // An expires_at of 1 sets the expiry one millisecond after the epoch, so the token counts
        // as expired and must be refreshed before the reload. The new token differs and expires in
        // the future.
        token.setExpires_at(1);
        SharedPreferencesHelper.putToken(token);
        app.backend.user("demo").addProperty("firstname", "Dora");

        assertTrue(launchAndSettle(3000) instanceof MainLayoutActivity);
        assertNotEquals(token.getAccess_token(), SharedPreferencesHelper.getToken().getAccess_token());
        assertTrue(SharedPreferencesHelper.getToken().getExpires_at() > System.currentTimeMillis());
        assertEquals("Dora", SharedPreferencesHelper.getUser().getFirstname());
    }

    @Test
    public void tokenTheServerRefusesIsRenewedAndEachLoadRepeated() throws Exception {
        withoutSplashCampaign();
        app.startSignedIn();
        // Gson reads this single-quoted JSON leniently. The stale token expires 3600000 ms, one
        // hour, ahead, so only the server's refusal can trigger the renewal, and the current
        // refresh token is kept for it.
        SharedPreferencesHelper.putToken(new Gson().fromJson("{access_token: 'stale', refresh_token: '"
                + SharedPreferencesHelper.getRefreshToken() + "', expires_at: " + (System.currentTimeMillis() + 3600000) + "}", Token.class));
        // With the stored layout cleared, the two categories asserted below must come from a
        // layout load repeated after the renewal.
        SharedPreferencesHelper.putApplicationLayout(null);
        app.backend.user("demo").addProperty("firstname", "Dora");
        app.backend.resellerFull().addProperty("showVodTitle", false);

        launchAndSettle(3000);
        assertNotEquals("stale", SharedPreferencesHelper.getToken().getAccess_token());
        assertEquals("Dora", SharedPreferencesHelper.getUser().getFirstname());
        assertFalse(SharedPreferencesHelper.getFullReseller().isShowVodTitle());
        assertEquals(2, SharedPreferencesHelper.getApplicationLayout().getAppLayout().getCategories().size());
    }

    @Test
    public void resellerWithAccountProfilesSendsTheUserToChooseOne() throws Exception {
        withoutSplashCampaign();
        app.backend.resellerFull().addProperty("hasAccountProfiles", true);
        // With account profiles, the signed-in start already lands on the profile chooser, and a
        // later launch goes there again instead of the main screen.
        assertTrue(app.startSignedIn() instanceof AccountProfileChooserActivity);

        assertTrue(launchAndSettle(3000) instanceof AccountProfileChooserActivity);
    }

    @Test
    public void autoSignInSignsTheResellersUserInAndMovesOn() throws Exception {
        // Auto sign-in uses the reseller's credentials, here the demo user, and reaches the main
        // screen with the user's data stored.
        app.backend.resellerBasic().addProperty("autoSignIn", true);

        assertTrue(launchAndSettle(4000) instanceof MainLayoutActivity);
        assertTrue(AppController.isUserLoggedIn);
        assertEquals("demo", SharedPreferencesHelper.getUsername());
        assertEquals("Dana", SharedPreferencesHelper.getUser().getFirstname());
    }

    @Test
    public void autoSignInWithBadCredentialsShowsTheError() {
        app.backend.resellerBasic().addProperty("autoSignIn", true);
        // A wrong auto sign-in password leaves the splash showing the invalid-parameters alert,
        // with no next screen, no stored token and Enter still enabled.
        app.backend.resellerBasic().addProperty("autoSignInPassword", "wrong");
        Activity splash = app.launchSplash(null);
        app.idle(3000);

        assertEquals(splash.getString(R.string.invalid_parameters), alertMessage());
        assertNull(app.nextStarted());
        assertNull(SharedPreferencesHelper.getToken());
        assertTrue(splash.findViewById(R.id.login_enter_btn).isEnabled());
    }

    @Test
    public void loginScreenSignsInWithTheSavedCredentials() throws Exception {
        // Saved credentials are filled into the login form. A wrong password first gives the
        // alert, then the right one signs in.
        SharedPreferencesHelper.putUsername(AppDriver.USERNAME);
        SharedPreferencesHelper.putPassword(AppDriver.PASSWORD);
        Activity login = launchAndSettle(2500);
        EditText password = login.findViewById(R.id.login_password);
        assertEquals(AppDriver.USERNAME, ((EditText) login.findViewById(R.id.login_username)).getText().toString());
        assertEquals(AppDriver.PASSWORD, password.getText().toString());

        password.setText("wrong");
        login.findViewById(R.id.login_button).performClick();
        app.idle(1500);
        assertEquals(login.getString(R.string.invalid_parameters), alertMessage());

        password.setText(AppDriver.PASSWORD);
        login.findViewById(R.id.login_button).performClick();
        assertTrue(app.settle(3000) instanceof MainLayoutActivity);
        assertTrue(AppController.isUserLoggedIn);
    }

    @Test
    public void setTopBoxSignsInThroughTheLoginDialog() throws Exception {
        // The leanback feature makes the device count as a set-top box, so the splash hides its
        // wrapper and shows the login dialog under the tag loginDialog.
        shadowOf(AppController.getInstance().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        Activity splash = app.launchSplash(null);
        app.idle(2500);

        DialogFragment fragment = (DialogFragment) splash.getFragmentManager().findFragmentByTag("loginDialog");
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.splash_wrapper).getVisibility());
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        ((EditText) dialog.findViewById(R.id.login_username)).setText(AppDriver.USERNAME);
        ((EditText) dialog.findViewById(R.id.login_password)).setText(AppDriver.PASSWORD);
        // The positive button submits the dialog fields, and on success the username is stored.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertTrue(app.settle(3000) instanceof MainLayoutActivity);
        assertEquals(AppDriver.USERNAME, SharedPreferencesHelper.getUsername());
    }

    private void withoutSplashCampaign() {
        app.backend.campaign("splash").remove("insideAd");
        app.backend.campaign("splash").remove("insidePoll");
    }
}
