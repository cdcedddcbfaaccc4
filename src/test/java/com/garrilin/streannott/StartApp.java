package com.garrilin.streannott;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (see README): the splash under Robolectric against the stand-ins; the app goes on
 * by itself, then the screen it reaches is printed and drawn to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppDriver app = new AppDriver();
        // -DautoSignIn=true: the reseller signs its own user in (BasicResellerDTO autoSignIn).
        if (Boolean.getBoolean("autoSignIn")) {
            app.backend.resellerBasic().addProperty("autoSignIn", true);
        }
        try {
            app.launchSplash(null);
            app.settle(Long.getLong("settle", 15000));
            System.out.println("Screen: " + app.current.getClass().getName());
            for (String text : app.visibleTexts()) {
                System.out.println("  " + text);
            }
            File png = new File("target/screen.png");
            app.screenshot(png);
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            app.stop();
        }
    }
}
