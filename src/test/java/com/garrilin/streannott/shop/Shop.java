package com.garrilin.streannott.shop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.garrilin.streannott.AppDriver;
import com.garrilin.streannott.R;
import com.garrilin.streannott.activity.ShopActivity;
import com.razorpay.Checkout;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;

/** The shop as a signed-in user reaches it: from the splash, signed in, through the main screen's menu. */
class Shop {

    final AppDriver app;
    Activity main;

    Shop() throws Exception {
        app = new AppDriver();
        BillingClient.testPurchases.clear();
        Checkout.testPaymentData = null;
    }

    void stop() {
        BillingClient.testPurchases.clear();
        Checkout.testPaymentData = null;
        app.stop();
    }

    /** Signs the seed user in from the splash and opens the shop from the main screen's menu. */
    ShopActivity open() throws Exception {
        main = app.startSignedIn();
        return reopen();
    }

    /** The shop again, from the main screen's menu. */
    ShopActivity reopen() throws Exception {
        Shadows.shadowOf(main).clickMenuItem(R.id.menu_main_shop);
        app.settle(1500);
        return (ShopActivity) app.current;
    }

    /** Runs the app for a while; the screen in front becomes the current one. */
    Activity idle(long millis) {
        app.idle(millis);
        app.current = app.front;
        return app.front;
    }

    /** The next screen the app starts, once it has had the time to. */
    Intent next() {
        app.idle(1500);
        Intent next = app.nextStarted();
        while (next != null && next.getComponent() == null) {
            next = app.nextStarted();
        }
        return next;
    }

    /** The plan row with this title in the shop's list. */
    View row(String title) {
        ListView list = app.current.findViewById(R.id.plan_listview);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.item_shop_title);
            if (name != null && title.contentEquals(name.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** A tap on the row of this plan in the shop's list. */
    void tapRow(String title) {
        ListView list = app.current.findViewById(R.id.plan_listview);
        View row = row(title);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** Hands a finished screen's result to the screen that started it, as the system does. */
    void returnResult(Activity finished, Activity caller) {
        Shadows.shadowOf(caller).receiveResult(finished.getIntent(), Shadows.shadowOf(finished).getResultCode(),
                Shadows.shadowOf(finished).getResultIntent());
        app.current = caller;
        app.front = caller;
        app.idle(500);
    }

    /** A tap on the shown view with this text. */
    void tap(String text) {
        View view = find(app.current.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("nothing shows " + text);
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    List<String> texts() {
        return app.visibleTexts();
    }

    String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** An object as the app stored it (Gson JSON), or null. */
    static String stored(String key) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("app_store", Context.MODE_PRIVATE).getString(key, null);
    }
}
