/*
 * Wraps one private preferences file. Objects go in through putObject as JSON and come back either
 * fully deserialized through getObject or, for the token and the user, as single fields read by
 * getStoredField without the model class. Every write uses apply, so a read right after sees the
 * new value in memory while the disk write happens later. The context comes from the application
 * instance unless a caller passes one. The device record is created lazily on first read, and
 * logOut removes the login keys in one batch and clears the in-memory flag.
 */
package com.garrilin.streannott.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.garrilin.streannott.application.AppController;
import com.garrilin.streannott.model.SettopboxDevicesDTO;
import com.garrilin.streannott.model.Token;
import com.garrilin.streannott.model.reseller.ApplicationLayoutDTO;
import com.garrilin.streannott.model.reseller.BasicResellerDTO;
import com.garrilin.streannott.model.reseller.ResellerDTO;
import com.garrilin.streannott.model.user.AccountProfile;
import com.garrilin.streannott.model.user.Device;
import com.garrilin.streannott.model.user.UserDTO;
import com.garrilin.streannott.model.user.UserServicesDTO;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.UUID;

/**
 * The app's one store: a single SharedPreferences file in which every object is kept as Gson
 * JSON. The storage data sources read and write the same keys through this class.
 */
public class SharedPreferencesHelper {

    /**
     * File name on disk; changing it would leave every earlier value unread.
     */
    private static final String STORE = "app_store";

    /**
     * These strings are the names stored on disk, and renaming one leaves the value saved under
     * the old name unread.
     */
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USER = "user";
    private static final String KEY_USER_SERVICES = "userServices";
    private static final String KEY_RESELLER_BASIC = "resellerBasic";
    private static final String KEY_RESELLER_FULL = "resellerFull";
    private static final String KEY_APPLICATION_LAYOUT = "applicationLayout";
    private static final String KEY_SETTOPBOX_DEVICES = "settopboxDevices";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_USER_LOGGED_IN = "userLoggedIn";
    private static final String KEY_LOGGED_WITH_SKIP = "loggedWithSkip";
    private static final String KEY_ACCOUNT_PROFILE = "lastLoggedInAccountProfile";
    private static final String KEY_DEVICE = "device";
    private static final String KEY_AD_ID = "adId";
    private static final String KEY_AD_LIMIT_TRACKING = "adLimitTracking";
    private static final String KEY_REFERRER = "referrer";
    private static final String KEY_INSTRUCTIONS = "instructions";
    private static final String KEY_REVERT_USER = "toRevertUser";
    private static final String KEY_FORCE_REDIRECT_TO_PROFILE = "userForceRedirectToProfile";
    private static final String KEY_FLOATING_PLAYER_CONTENT = "floatingPlayerContent";
    private static final String KEY_FLOATING_PLAYER_CONTENT_TYPE = "floatingPlayerContentType";
    private static final String KEY_LATITUDE = "lastKnownLatitude";
    private static final String KEY_LONGITUDE = "lastKnownLongitude";
    private static final String KEY_FCM_TOKEN = "fcmToken";
    private static final String KEY_FCM_TOKEN_CHANGED = "fcmTokenChanged";

    /**
     * One Gson instance serves every read and write; Gson instances are thread-safe.
     */
    private static final Gson gson = new Gson();

    // Both ids live as long as the process: one analytics session per app start.
    private static final String generatedSessionId = UUID.randomUUID().toString();
    private static final String appSessionId = UUID.randomUUID().toString();

    /**
     * MODE_PRIVATE limits the file to this app.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    private static SharedPreferences prefs() {
        // Uses the application instance, so these methods need no caller context but rely on
        // AppController.getInstance() returning one.
        return prefs(AppController.getInstance());
    }

    private static void putObject(String key, Object value) {
        // A null value removes the key, so getObject later returns null instead of deserializing
        // the JSON text "null".
        if (value == null) {
            prefs().edit().remove(key).apply();
        } else {
            prefs().edit().putString(key, gson.toJson(value)).apply();
        }
    }

    private static <T> T getObject(String key, Class<T> type) {
        String json = prefs().getString(key, null);
        // A missing key gives null; otherwise Gson builds an instance of the given class from the
        // stored JSON.
        return json == null ? null : gson.fromJson(json, type);
    }

    /**
     * A field of a stored object, read from its JSON; "" when the object or the field is absent.
     */
    private static String getStoredField(String key, String field) {
        // Nothing stored under the key gives "" instead of null, so callers can test isEmpty.
        String json = prefs().getString(key, null);
        if (json == null) {
            return "";
        }
        // Reads one property straight from the JSON; for example, a stored token
        // {"access_token":"abc","token_type":"bearer"} gives "abc" for access_token.
        JsonObject object = new JsonParser().parse(json).getAsJsonObject();
        JsonElement value = object.get(field);
        // An absent field and a JSON null both become "".
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    public static String getSelectedLanguage() {
        // Defaults to "en" until a language is stored.
        return prefs().getString(KEY_LANGUAGE, "en");
    }

    /**
     * Same value and default, read through a caller-given context instead of the application
     * instance.
     */
    public static String getSelectedLanguage(Context context) {
        return prefs(context).getString(KEY_LANGUAGE, "en");
    }

    public static void putLanguage(String languageCode) {
        prefs().edit().putString(KEY_LANGUAGE, languageCode).apply();
    }

    public static void putToken(Token token) {
        putObject(KEY_TOKEN, token);
    }

    public static Token getToken() {
        return getObject(KEY_TOKEN, Token.class);
    }

    /**
     * The Authorization value: token type and access token, e.g. "Bearer abc".
     */
    public static String getFullAccessToken() {
        String accessToken = getAccessToken();
        // With no access token the result is "", not a bare "Bearer ".
        if (accessToken.isEmpty()) {
            return "";
        }
        String type = getStoredField(KEY_TOKEN, "token_type");
        // A token without token_type gets "Bearer", so {"access_token":"abc"} gives "Bearer abc";
        // a stored type is kept as written, so "bearer" gives "bearer abc".
        return (type.isEmpty() ? "Bearer" : type) + " " + accessToken;
    }

    public static String getAccessToken() {
        return getStoredField(KEY_TOKEN, "access_token");
    }

    public static String getRefreshToken() {
        return getStoredField(KEY_TOKEN, "refresh_token");
    }

    public static String getXAuthToken() {
        return getStoredField(KEY_TOKEN, "x_auth_token");
    }

    public static void putUser(UserDTO user) {
        putObject(KEY_USER, user);
    }

    public static UserDTO getUser() {
        return getObject(KEY_USER, UserDTO.class);
    }

    /**
     * The stored user's id, "" when nobody is logged in.
     */
    public static String getUserId() {
        // Read from the "id" property of the stored user JSON.
        return getStoredField(KEY_USER, "id");
    }

    public static void putUserServices(UserServicesDTO services) {
        putObject(KEY_USER_SERVICES, services);
    }

    public static void putResellerBasic(BasicResellerDTO reseller) {
        putObject(KEY_RESELLER_BASIC, reseller);
    }

    public static BasicResellerDTO getResellerBasic() {
        return getObject(KEY_RESELLER_BASIC, BasicResellerDTO.class);
    }

    public static void putFullReseller(ResellerDTO reseller) {
        putObject(KEY_RESELLER_FULL, reseller);
    }

    public static ResellerDTO getFullReseller() {
        return getObject(KEY_RESELLER_FULL, ResellerDTO.class);
    }

    /**
     * The full reseller as stored JSON, for settings that are looked up by key.
     */
    public static JsonObject getFullResellerJson() {
        String json = prefs().getString(KEY_RESELLER_FULL, null);
        // Parsed fresh on each call; null when no full reseller is stored.
        return json == null ? null : new JsonParser().parse(json).getAsJsonObject();
    }

    public static void putApplicationLayout(ApplicationLayoutDTO layout) {
        putObject(KEY_APPLICATION_LAYOUT, layout);
    }

    public static ApplicationLayoutDTO getApplicationLayout() {
        return getObject(KEY_APPLICATION_LAYOUT, ApplicationLayoutDTO.class);
    }

    public static void putSettopboxDevices(SettopboxDevicesDTO[] devices) {
        // The array is stored as a JSON array, and a null array removes the key.
        putObject(KEY_SETTOPBOX_DEVICES, devices);
    }

    public static String getUsername() {
        // Gives "" rather than null when absent, so isAutoLogin can compare it directly.
        return prefs().getString(KEY_USERNAME, "");
    }

    public static void putUsername(String username) {
        prefs().edit().putString(KEY_USERNAME, username).apply();
    }

    public static String getPassword() {
        return prefs().getString(KEY_PASSWORD, "");
    }

    public static void putPassword(String password) {
        prefs().edit().putString(KEY_PASSWORD, password).apply();
    }

    public static boolean getUserLoggedIn() {
        // False until a login stores true; logOut sets it back to false.
        return prefs().getBoolean(KEY_USER_LOGGED_IN, false);
    }

    public static void putUserLoggedIn(boolean loggedIn) {
        prefs().edit().putBoolean(KEY_USER_LOGGED_IN, loggedIn).apply();
    }

    /**
     * True when the stored login is the reseller's automatic sign-in.
     */
    public static boolean isAutoLogin() {
        // No stored basic reseller means false; otherwise auto sign-in must be on and the stored
        // username must equal the reseller's auto sign-in username.
        BasicResellerDTO reseller = getResellerBasic();
        return reseller != null && reseller.isAutoSignIn()
                && getUsername().equals(reseller.getAutoSignInUsername());
    }

    public static boolean getLoggedWithSkip() {
        // Defaults to false, and logOut removes the key so it reads false again.
        return prefs().getBoolean(KEY_LOGGED_WITH_SKIP, false);
    }

    public static AccountProfile getLastLoggedInAccountProfile() {
        return getObject(KEY_ACCOUNT_PROFILE, AccountProfile.class);
    }

    public static void putLastLoggedInAccountProfile(AccountProfile profile) {
        putObject(KEY_ACCOUNT_PROFILE, profile);
    }

    /**
     * This device as sent with purchases; made from the device id, kind and OS version on first use.
     */
    public static Device getDevice() {
        Device device = getObject(KEY_DEVICE, Device.class);
        // Built and saved only when nothing is stored, so later calls return the saved record and
        // keep the OS version recorded at first use.
        if (device == null) {
            Context context = AppController.getInstance();
            device = new Device(Helper.getMacAdress(context), Helper.getDeviceKind(context), Build.VERSION.RELEASE);
            putObject(KEY_DEVICE, device);
        }
        return device;
    }

    public static String getAdId() {
        // Gives null, not "", when no advertising id was saved.
        return prefs().getString(KEY_AD_ID, null);
    }

    public static void putAdId(String adId) {
        prefs().edit().putString(KEY_AD_ID, adId).apply();
    }

    public static void putAdLimitTracking(boolean limited) {
        prefs().edit().putBoolean(KEY_AD_LIMIT_TRACKING, limited).apply();
    }

    public static String getReferrer() {
        // Gives "" when no referrer is stored.
        return prefs().getString(KEY_REFERRER, "");
    }

    public static void putInstructions(boolean show) {
        prefs().edit().putBoolean(KEY_INSTRUCTIONS, show).apply();
    }

    public static void putToRevertUser(boolean revert) {
        prefs().edit().putBoolean(KEY_REVERT_USER, revert).apply();
    }

    public static String getGeneratedSessionId() {
        return generatedSessionId;
    }

    public static String getAppSessionId() {
        return appSessionId;
    }

    public static void setUserForceRedirectToProfile(boolean force) {
        prefs().edit().putBoolean(KEY_FORCE_REDIRECT_TO_PROFILE, force).apply();
    }

    /**
     * The content the floating player plays, or nulls when it stops.
     */
    public static void putFloatingPlayerContent(String contentId, String contentType) {
        // Both keys change in one edit so the id and the type always match; putString with null
        // removes a key, so after a stop both getters return null.
        prefs().edit()
                .putString(KEY_FLOATING_PLAYER_CONTENT, contentId)
                .putString(KEY_FLOATING_PLAYER_CONTENT_TYPE, contentType)
                .apply();
    }

    public static String getFloatingPlayerContent() {
        return prefs().getString(KEY_FLOATING_PLAYER_CONTENT, null);
    }

    public static String getFloatingPlayerContentType() {
        return prefs().getString(KEY_FLOATING_PLAYER_CONTENT_TYPE, null);
    }

    public static double getLastKnownLatitude() {
        // Stored as text and parsed here; with nothing stored, both coordinates read as 0.0.
        return Double.parseDouble(prefs().getString(KEY_LATITUDE, "0"));
    }

    public static double getLastKnownLongitude() {
        return Double.parseDouble(prefs().getString(KEY_LONGITUDE, "0"));
    }

    /**
     * Forgets the login: token, user, services, credentials and the chosen profile.
     */
    public static void logOut() {
        // One batch, so the login keys disappear together; the language, reseller, layout, device,
        // ad and floating player values stay. The logged-in key is written as false, not removed,
        // which reads the same through getUserLoggedIn.
        prefs().edit()
                .remove(KEY_TOKEN)
                .remove(KEY_USER)
                .remove(KEY_USER_SERVICES)
                .remove(KEY_USERNAME)
                .remove(KEY_PASSWORD)
                .remove(KEY_ACCOUNT_PROFILE)
                .remove(KEY_LOGGED_WITH_SKIP)
                .putBoolean(KEY_USER_LOGGED_IN, false)
                .apply();
        // The in-memory flag is separate from the stored one, so it is cleared here as well.
        AppController.isUserLoggedIn = false;
    }

    /**
     * Stores a new FCM token; changed marks it as not yet reported.
     */
    public static void setFCMToken(String token, boolean changed) {
        // Token and flag are written together; passing changed as false stores the new token as
        // already reported.
        prefs().edit()
                .putString(KEY_FCM_TOKEN, token)
                .putBoolean(KEY_FCM_TOKEN_CHANGED, changed)
                .apply();
    }
}
