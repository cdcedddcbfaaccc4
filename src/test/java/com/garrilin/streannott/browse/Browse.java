package com.garrilin.streannott.browse;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrilin.streannott.AppDriver;
import com.garrilin.streannott.R;

import org.robolectric.Shadows;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Steps the browsing tests share: the app started with its stand-ins, waits on the app, and taps on
 * what the screen shows.
 */
class Browse {

    static AppDriver start() throws Exception {
        return new AppDriver();
    }

    /** Runs the app until the condition holds, for at most the given time. */
    static void await(AppDriver app, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            app.idle(100);
        }
    }

    /** The next screen the app starts, waited for. */
    static Intent started(AppDriver app, long millis) {
        Intent[] next = new Intent[1];
        await(app, () -> (next[0] = app.nextStarted()) != null, millis);
        return next[0];
    }

    /** Opens the screen the app starts next and makes it the current one. */
    static Activity follow(AppDriver app) throws Exception {
        return app.open(started(app, 5000));
    }

    /** Moves the main looper's clock on without waiting, for the app's own timers. */
    static void later(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Moves the clock on with the screen drawn every frame, as a device's display does: Robolectric
     * draws nothing by itself, and a ViewPager's smooth scroll advances only while it is drawn.
     */
    static void frames(AppDriver app, long millis) {
        View root = app.current.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (long t = 0; t < millis; t += 16) {
            later(16);
            root.draw(canvas);
        }
    }

    /** The view under root showing this text. */
    static View text(View root, String text) {
        View found = find(root, text);
        assertNotNull("no view shows " + text, found);
        return found;
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the poster of the VOD with this title in a row of the main screen. */
    static void tapPoster(Activity main, String title) {
        View item = (View) text(main.getWindow().getDecorView(), title).getParent();
        item.findViewById(R.id.item_vod_image).performClick();
    }

    /** From the main screen, opens the details of the VOD with this title and waits for them. */
    static Activity details(AppDriver app, String title) throws Exception {
        tapPoster(app.current, title);
        Activity details = follow(app);
        await(app, () -> ((TextView) details.findViewById(R.id.movieTitle)) != null, 5000);
        return details;
    }
}
