package com.garrilin.streannott.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.garrilin.streannott.AppDriver;
import com.garrilin.streannott.R;
import com.garrilin.streannott.activity.AccountProfileActivity;
import com.garrilin.streannott.activity.AccountProfileChooserActivity;
import com.garrilin.streannott.activity.MainLayoutActivity;
import com.garrilin.streannott.activity.ProfileActivity;
import com.garrilin.streannott.activity.SettingsActivity;
import com.garrilin.streannott.activity.ShopActivity;
import com.garrilin.streannott.application.AppController;
import com.garrilin.streannott.model.Token;
import com.garrilin.streannott.model.user.AccountProfile;
import com.garrilin.streannott.util.SharedPreferencesHelper;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The profile and the account profiles of a user signed in from the start (no Play services: LoginActivity). */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = Steps.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private Activity openProfile() throws Exception {
        Shadows.shadowOf(app.startSignedIn()).clickMenuItem(R.id.menu_main_profile);
        return app.settle(1000);
    }

    @Test
    public void profileFromTheMainMenuIsFilledFromTheStoredUser() throws Exception {
        Activity profile = openProfile();
        assertTrue(profile instanceof ProfileActivity);
        assertEquals("demo", Steps.text(profile, R.id.register_username));
        assertFalse(profile.findViewById(R.id.register_username).isEnabled());
        assertEquals("Dana", Steps.text(profile, R.id.register_firstname));
        assertEquals("demo@example.com", Steps.text(profile, R.id.register_email));
        assertEquals("+15550100", Steps.text(profile, R.id.register_phone));
        assertEquals(R.id.female, ((RadioGroup) profile.findViewById(R.id.genderRadioGroup)).getCheckedRadioButtonId());
        assertFalse(Steps.text(profile, R.id.register_birth_date).isEmpty());
    }

    @Test
    public void autoSignInUserIsSentToSettings() throws Exception {
        app.backend.resellerBasic().addProperty("autoSignIn", true);
        app.launchSplash(null);
        Shadows.shadowOf(app.settle(4000)).clickMenuItem(R.id.menu_main_profile);
        assertTrue(app.settle(1000) instanceof SettingsActivity);
    }

    @Test
    public void forceUpdateMarksBirthDateAndGenderAsRequired() throws Exception {
        app.backend.resellerFull().addProperty("redirectToProfileScreenAfterLogin", true);
        JsonObject user = app.backend.user("demo");
        user.remove("dateOfBirth");
        user.addProperty("gender", -1);
        Activity profile = openProfile();
        String required = profile.getString(R.string.required_field);
        assertEquals(required, ((EditText) profile.findViewById(R.id.register_birth_date)).getError().toString());
        assertEquals(required, ((TextView) profile.findViewById(R.id.male)).getError().toString());
        assertTrue(app.visibleTexts().contains(profile.getString(R.string.force_user_update_profile_message)));

        Steps.type(profile, R.id.register_firstname, "Danielle");
        profile.findViewById(R.id.register_button).performClick();
        app.idle(500);
        assertEquals("Dana", user.get("firstname").getAsString());
    }

    @Test
    public void saveChecksUpdatesTheUserAndRetriesAfterA401() throws Exception {
        Activity profile = openProfile();
        View save = profile.findViewById(R.id.register_button);
        Steps.type(profile, R.id.register_email, "not-an-email");
        save.performClick();
        assertTrue(Steps.alerts(app, R.string.invalid_value_for_email));
        Steps.type(profile, R.id.register_email, "dana@example.com");
        Steps.type(profile, R.id.register_firstname, " ");
        save.performClick();
        assertTrue(Steps.alerts(app, R.string.invalid_value_for_firstname));
        Steps.pickDate(app, R.id.pick_date_btn, 2100, 0, 1);
        assertTrue(Steps.alerts(app, R.string.invalid_value_for_birthdate));

        Steps.type(profile, R.id.register_firstname, "Danielle");
        save.performClick();
        app.idle(1000);
        JsonObject user = app.backend.user("demo");
        assertEquals(631152000000L, user.get("dateOfBirth").getAsLong());
        assertEquals("Danielle", user.get("firstname").getAsString());
        assertEquals("dana@example.com", user.getAsJsonArray("emails").get(0).getAsString());
        assertEquals("Danielle", SharedPreferencesHelper.getUser().getFirstname());
        // The seed country is one the profile lists, so it is sent back; the password stays.
        assertEquals("United States", user.get("country").getAsString());
        assertEquals(AppDriver.PASSWORD, SharedPreferencesHelper.getPassword());
        assertTrue(Steps.alerts(app, R.string.successfully_edited_text));
        Steps.clickDialog(BUTTON_POSITIVE);
        assertTrue(save.isEnabled());

        // The server no longer knows the access token: the app refreshes it and saves again.
        Gson gson = new Gson();
        JsonObject token = gson.toJsonTree(SharedPreferencesHelper.getToken()).getAsJsonObject();
        token.addProperty("access_token", "revoked");
        SharedPreferencesHelper.putToken(gson.fromJson(token, Token.class));
        Steps.type(profile, R.id.register_lastname, "Dawson");
        save.performClick();
        app.idle(2000);
        assertEquals("Dawson", user.get("lastname").getAsString());
        assertTrue(Steps.alerts(app, R.string.successfully_edited_text));
    }

    @Test
    public void saveWorksWithNoResellerStored() throws Exception {
        Activity main = app.startSignedIn();
        SharedPreferencesHelper.putFullReseller(null);
        Shadows.shadowOf(main).clickMenuItem(R.id.menu_main_profile);
        Activity profile = app.settle(1000);
        Steps.type(profile, R.id.register_firstname, "Danielle");
        profile.findViewById(R.id.register_button).performClick();
        app.idle(1000);
        assertEquals("Danielle", app.backend.user("demo").get("firstname").getAsString());
    }

    @Test
    public void aFailedSaveCanBeTriedAgain() throws Exception {
        Activity profile = openProfile();
        HttpServer server = Steps.errorServer(500, 500);
        AppController.setServerBaseUrl("http://localhost:" + server.getAddress().getPort() + "/");
        AppController.resetApiInterface();
        View save = profile.findViewById(R.id.register_button);
        save.performClick();
        app.idle(1000);
        server.stop(0);
        assertTrue(Steps.alerts(app, R.string.server_error_try_again));
        assertTrue(save.isEnabled());
    }

    @Test
    public void changePasswordChecksAndChangesIt() throws Exception {
        Activity profile = openProfile();
        profile.findViewById(R.id.register_password).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText old = dialog.findViewById(R.id.change_password_old);
        EditText fresh = dialog.findViewById(R.id.change_password_new);
        EditText again = dialog.findViewById(R.id.change_password_new_again);
        View ok = ((androidx.appcompat.app.AlertDialog) dialog).getButton(BUTTON_POSITIVE);

        fresh.setText("newpass1");
        again.setText("newpass2");
        ok.performClick();
        assertEquals(profile.getString(R.string.password_mismatch), fresh.getError().toString());
        fresh.setText("short");
        again.setText("short");
        ok.performClick();
        assertEquals(profile.getString(R.string.invalid_value_for_password), fresh.getError().toString());

        old.setText("wrong-old");
        fresh.setText("newpass1");
        again.setText("newpass1");
        ok.performClick();
        app.idle(1000);
        assertTrue(Steps.alerts(app, R.string.invalid_old_password_text));
        assertTrue(app.backend.checkPassword("demo", "demo1234"));

        Steps.clickDialog(BUTTON_POSITIVE);
        old.setText("demo1234");
        ok.performClick();
        app.idle(1000);
        assertTrue(Steps.alerts(app, R.string.password_successfully_changed_text));
        assertFalse(dialog.isShowing());
        assertTrue(app.backend.checkPassword("demo", "newpass1"));
        assertEquals("newpass1", SharedPreferencesHelper.getPassword());
    }

    @Test
    public void avatarFromTheCropperIsUploadedAndShown() throws Exception {
        Activity profile = openProfile();
        profile.findViewById(R.id.ivSelectIcon).performClick();
        Intent crop = app.nextStarted();
        Activity cropper = app.open(crop);
        File picked = new File(profile.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent pick = Shadows.shadowOf(cropper).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Shadows.shadowOf(cropper).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Shadows.shadowOf(profile).receiveResult(crop, Shadows.shadowOf(cropper).getResultCode(), Shadows.shadowOf(cropper).getResultIntent());
        app.idle(1500);

        String image = app.backend.user("demo").get("image").getAsString();
        assertTrue(image.contains("avatars/"));
        assertEquals(image, SharedPreferencesHelper.getUser().getImage());
        assertTrue(((ImageView) profile.findViewById(R.id.ivSelectIcon)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void shopSendsAUserWithoutCountryToTheProfile() throws Exception {
        app.backend.user("demo").remove("country");
        Shadows.shadowOf(app.startSignedIn()).clickMenuItem(R.id.menu_main_shop);
        Activity shop = app.settle(1500);
        assertTrue(shop instanceof ShopActivity);
        Shadows.shadowOf((ListView) shop.findViewById(R.id.plan_listview)).performItemClick(1);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_shop_buy).performClick();
        app.idle(200);
        assertTrue(app.visibleTexts().contains(shop.getString(R.string.need_more_info_text)));
        Steps.clickText(shop, shop.getString(R.string.ok));
        Activity profile = app.settle(1000);
        assertTrue(profile instanceof ProfileActivity);
        assertEquals("Dana", Steps.text(profile, R.id.register_firstname));
    }

    // Account profiles (a reseller with them): the sign-in opens the chooser.

    private RecyclerView list(Activity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        return list;
    }

    private Activity chooser() throws Exception {
        app.backend.resellerFull().addProperty("hasAccountProfiles", true);
        return app.startSignedIn();
    }

    private void choose(Activity chooser, int position) {
        list(chooser, R.id.account_profile_chooser_list).getChildAt(position).findViewById(R.id.account_profile_iv).performClick();
    }

    /** Types the PIN into the dialog shown last and confirms it, once its buttons have their listeners. */
    private void enterPin(String pin) {
        app.idle(100);
        ((EditText) Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).setText(pin);
        Steps.clickDialog(BUTTON_POSITIVE);
        app.idle(100);
    }

    private String lastProfileId() {
        AccountProfile profile = SharedPreferencesHelper.getLastLoggedInAccountProfile();
        return profile == null ? null : profile.getId();
    }

    @Test
    public void chooserStoresTheChosenProfileAndOpensMain() throws Exception {
        Activity chooser = chooser();
        assertTrue(chooser instanceof AccountProfileChooserActivity);
        assertTrue(app.visibleTexts().containsAll(Arrays.asList("Dana", "Kids")));
        choose(chooser, 0);
        assertEquals("p1", lastProfileId());
        assertTrue(app.settle(1500) instanceof MainLayoutActivity);
    }

    @Test
    public void wrongPinOffersAResetThatReloadsTheUser() throws Exception {
        Activity chooser = chooser();
        choose(chooser, 1);
        enterPin("0000");
        assertNull(lastProfileId());
        assertTrue(Steps.alerts(app, R.string.profile_forgot_pin));

        Steps.clickDialog(BUTTON_POSITIVE);
        app.idle(1500);
        assertTrue(Steps.alerts(app, R.string.profile_reset_pin_info_message));
        String pin = app.backend.user("demo").getAsJsonArray("accountProfiles").get(1).getAsJsonObject().get("pin").getAsString();
        assertNotEquals("1234", pin);
        assertEquals(pin, SharedPreferencesHelper.getUser().getAccountProfiles().get(1).getPin());

        choose(chooser, 1);
        enterPin(pin);
        assertEquals("p2", lastProfileId());
        assertEquals(MainLayoutActivity.class.getName(), app.nextStarted().getComponent().getClassName());
    }

    /** Offline, asks for a PIN reset in the dialog shown last; says whether the failure went unhandled. */
    private boolean resetFailsUnhandled() {
        app.backend.stop();
        Steps.clickDialog(BUTTON_POSITIVE);
        app.idle(1500);
        return ShadowLog.getLogsForTag("AppController").stream().anyMatch(log -> log.msg.startsWith("Unhandled"));
    }

    @Test
    public void chooserPinResetWithoutTheServerHandlesTheFailure() throws Exception {
        choose(chooser(), 1);
        enterPin("0000");
        assertFalse(resetFailsUnhandled());
    }

    @Test
    public void menuPinResetWithoutTheServerHandlesTheFailure() throws Exception {
        choose(chooser(), 0);
        list(app.settle(1500), R.id.main_account_profiles).getChildAt(1).performClick();
        enterPin("0000");
        assertFalse(resetFailsUnhandled());
    }

    @Test
    public void menuSwitchesProfileWithPinAndAddOpensTheEditor() throws Exception {
        choose(chooser(), 0);
        Activity main = app.settle(1500);
        RecyclerView menu = list(main, R.id.main_account_profiles);
        assertEquals(3, menu.getAdapter().getItemCount());
        menu.getChildAt(1).performClick();
        enterPin("1234");
        app.idle(500);
        assertEquals("p2", lastProfileId());
        assertEquals("close", Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        Activity reloaded = app.front;
        assertTrue(reloaded instanceof MainLayoutActivity && reloaded != main);
        menu = list(reloaded, R.id.main_account_profiles);
        assertEquals(Color.WHITE, ((CardView) menu.getChildAt(1).findViewById(R.id.account_profile_menu_cv)).getCardBackgroundColor().getDefaultColor());

        menu.getChildAt(2).performClick();
        Intent add = app.nextStarted();
        assertEquals(AccountProfileActivity.class.getName(), add.getComponent().getClassName());
        assertTrue(add.hasExtra("accountProfileData"));
    }

    @Test
    public void addIsRefusedWithSixProfiles() throws Exception {
        JsonArray profiles = app.backend.user("demo").getAsJsonArray("accountProfiles");
        for (int i = 3; i <= 6; i++) {
            JsonObject profile = new JsonObject();
            profile.addProperty("id", "p" + i);
            profile.addProperty("name", "Guest " + i);
            profiles.add(profile);
        }
        choose(chooser(), 0);
        Activity main = app.settle(1500);
        RecyclerView menu = list(main, R.id.main_account_profiles);
        menu.scrollToPosition(6);
        menu.layout(0, 0, 1000, 1000);
        menu.findViewHolderForAdapterPosition(6).itemView.performClick();
        app.idle(300);
        assertNull(app.nextStarted());
        assertTrue(app.visibleTexts().contains(main.getString(R.string.max_account_profile_reached)));
    }
}
