package com.garrilin.streannott;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import com.garrilin.streannott.activity.SplashscreenActivity;
import com.garrilin.streannott.application.AppController;
import com.garrilin.streannott.stubs.BackendStandIn;
import com.zalvomex.insidechat.aws.AWSController;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app as its host would: the backend stand-in on localhost, the splash launched, each screen
 * that the app starts launched in turn, the main looper run while the network answers.
 */
public class AppDriver {

    public static final String USERNAME = "demo";
    public static final String PASSWORD = "demo1234";

    public final BackendStandIn backend = new BackendStandIn();
    public Activity current;
    /** The screen resumed last (a screen that recreates itself replaces its instance). */
    public Activity front;

    public AppDriver() throws IOException {
        // A normal permission, granted at install on a device (Segment's analytics check it).
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity activity) {
                front = activity;
            }
            public void onActivityCreated(Activity activity, Bundle state) { }
            public void onActivityStarted(Activity activity) { }
            public void onActivityPaused(Activity activity) { }
            public void onActivityStopped(Activity activity) { }
            public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            public void onActivityDestroyed(Activity activity) { }
        });
        backend.start();
        AppController.setServerBaseUrl(backend.url());
        AppController.resetApiInterface();
        AWSController.setEndpoint(backend.snsUrl());
    }

    /**
     * Ends the requests still running and hands their answers to the app while it is still there, so
     * that none reaches the next test's application; then stops the stand-ins and closes the windows.
     */
    public void stop() {
        Dispatcher dispatcher = ((OkHttpClient) AppController.getInstance().getApiInterfaceRetrofit().callFactory()).dispatcher();
        dispatcher.cancelAll();
        long end = System.currentTimeMillis() + 2000;
        while (dispatcher.runningCallsCount() > 0 && System.currentTimeMillis() < end) {
            idle(20);
        }
        idle(100);
        backend.stop();
        // The windows still open go with the test's application, so that no late answer or timer
        // lays one out while the next test's application is being made.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (View window : new ArrayList<>(windows.getWindowViews())) {
            windows.removeView(window, true);
        }
    }

    public Activity launchSplash(Intent intent) {
        Intent launch = intent != null ? intent : new Intent(Intent.ACTION_MAIN);
        launch.setClass(RuntimeEnvironment.getApplication(), SplashscreenActivity.class);
        current = Robolectric.buildActivity(SplashscreenActivity.class, launch).setup().get();
        return current;
    }

    /**
     * Runs the main looper for the given time, its clock going on with the real one, so that answers
     * from the stand-ins and delayed steps are handled.
     */
    public void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** The next screen that the app asked for, or null. */
    public Intent nextStarted() {
        return Shadows.shadowOf(AppController.getInstance()).getNextStartedActivity();
    }

    /** Launches the screen of the intent, as the system would, and makes it the current one. */
    @SuppressWarnings("unchecked")
    public Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        current = controller.get();
        return current;
    }

    /** Follows the screens that the app starts by itself until it settles, for at most the given time. */
    public Activity settle(long millis) throws ClassNotFoundException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle(200);
            Intent next = nextStarted();
            while (next != null && next.getComponent() == null) {
                next = nextStarted();
            }
            if (next != null) {
                open(next);
            }
        }
        return current;
    }

    /**
     * Starts the app and signs the seed user in on the sign-in screen it reaches, as a person would;
     * returns the screen the app then settles on.
     */
    public Activity startSignedIn() throws ClassNotFoundException {
        launchSplash(null);
        settle(3000);
        ((EditText) current.findViewById(R.id.login_username)).setText(USERNAME);
        ((EditText) current.findViewById(R.id.login_password)).setText(PASSWORD);
        current.findViewById(R.id.login_button).performClick();
        return settle(4000);
    }

    /** The texts that the current screen shows. */
    public List<String> visibleTexts() {
        List<String> texts = new ArrayList<>();
        collect(current.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the current screen into a PNG file. */
    public void screenshot(File file) throws IOException {
        View root = current.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
