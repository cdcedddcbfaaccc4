/*
 * Runs the start with Google Play services shadowed as present and returning a fixed advertising
 * id with limited tracking. It checks the connect screen the start then leads to, and the reseller
 * setting that leaves only sign-in. The Config registers both shadows and instruments their
 * packages, since Robolectric applies shadows only to instrumented classes.
 */
package com.garrilin.streannott.startup;

import android.app.Activity;
import android.content.Context;

import com.garrilin.streannott.R;
import com.garrilin.streannott.activity.LoginActivity;
import com.garrilin.streannott.activity.LoginConnectActivity;
import com.garrilin.streannott.activity.RegisterActivity;
import com.garrilin.streannott.util.SharedPreferencesHelper;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The start on a device with Google Play services, which answer as they would there.
 */
@Config(shadows = {PlayServicesTest.PlayServicesAvailable.class, PlayServicesTest.PlayServicesAdvertisingId.class},
        instrumentedPackages = {"com.google.android.gms.common.GoogleApiAvailability", "com.google.android.gms.ads.identifier"})
public class PlayServicesTest extends StartupTestBase {

    @Test
    public void signInOrSignUpIsOfferedAndTheAdvertisingIdStored() throws Exception {
        // With Play services available, the start reaches the connect screen and stores the
        // advertising id and its limit-tracking flag in the app_store preferences.
        Activity connect = launchAndSettle(2500);
        assertTrue(connect instanceof LoginConnectActivity);
        assertEquals("ad-id-1", SharedPreferencesHelper.getAdId());
        assertTrue(connect.getSharedPreferences("app_store", 0).getBoolean("adLimitTracking", false));

        connect.findViewById(R.id.login_connect_sign_in).performClick();
        assertEquals(LoginActivity.class.getName(), nextScreen());
        connect.findViewById(R.id.login_connect_sign_up).performClick();
        assertEquals(RegisterActivity.class.getName(), nextScreen());
    }

    @Test
    public void registrationRestrictedByTheResellerLeavesOnlySignIn() throws Exception {
        // When the basic reseller restricts registration, the start goes straight to the login
        // screen rather than the connect screen.
        app.backend.resellerBasic().addProperty("restrictUserRegistrationFromApp", true);
        assertTrue(launchAndSettle(2500) instanceof LoginActivity);
    }

    // Reports Play services as available for any context.
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesAvailable {
        @Implementation
        public int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    // Returns the fixed advertising id ad-id-1 with limit ad tracking on, the two values the first
    // test finds stored.
    @Implements(AdvertisingIdClient.class)
    public static class PlayServicesAdvertisingId {
        @Implementation
        public static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
            return new AdvertisingIdClient.Info("ad-id-1", true);
        }
    }
}
