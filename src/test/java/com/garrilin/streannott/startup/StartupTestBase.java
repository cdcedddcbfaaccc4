package com.garrilin.streannott.startup;

import android.app.Activity;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.garrilin.streannott.AppDriver;
import com.garrilin.streannott.activity.SplashscreenActivity;
import com.garrilin.streannott.application.AppController;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertTrue;

/**
 * The app against the stand-ins for each test; the app's process-wide flags are reset afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StartupTestBase {

    protected AppDriver app;

    @Before
    public void startStandIns() throws Exception {
        app = new AppDriver();
    }

    @After
    public void stopStandIns() {
        app.stop();
        SplashscreenActivity.hasNewVersion = false;
        AppController.isFloatingPlaying = false;
        AppController.isChangeLanguage = false;
    }

    /** The class name of the next screen the app asked for. */
    protected String nextScreen() {
        return app.nextStarted().getComponent().getClassName();
    }

    /** The message of the alert on screen. */
    protected static String alertMessage() {
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        return ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
    }

    /** The screen the app reaches from the splash by itself. */
    protected Activity launchAndSettle(long millis) throws ClassNotFoundException {
        app.launchSplash(null);
        return app.settle(millis);
    }
}
