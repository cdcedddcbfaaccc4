package com.garrilin.streannott;

import android.view.View;

import com.garrilin.streannott.activity.SplashscreenActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void appStartsOnTheSplashScreen() {
        SplashscreenActivity splash = (SplashscreenActivity) app.launchSplash(null);
        assertFalse(splash.isFinishing());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_wrapper).getVisibility());
    }
}
