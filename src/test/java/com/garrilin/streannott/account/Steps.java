package com.garrilin.streannott.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.garrilin.streannott.AppDriver;
import com.garrilin.streannott.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Steps the account tests share. */
public class Steps {

    /** A device with Play services, as the splash asks before it offers sign-up. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesPresent {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /** The app with its stand-ins. */
    static AppDriver start() throws Exception {
        return new AppDriver();
    }

    /** From the splash to the sign-up form, through LoginConnectActivity. */
    static Activity openRegister(AppDriver app) throws Exception {
        app.launchSplash(null);
        app.settle(3000);
        app.current.findViewById(R.id.login_connect_sign_up).performClick();
        return app.settle(1500);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Picks a date in the dialog that the button opens, and closes it with OK. */
    static void pickDate(AppDriver app, int button, int year, int month, int day) {
        app.current.findViewById(button).performClick();
        ((DatePicker) ShadowDialog.getLatestDialog().findViewById(R.id.register_birth_date_picker)).updateDate(year, month, day);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        app.idle(100);
    }

    static void clickDialog(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
    }

    /** The texts of the dialog shown last, or none when it is closed. */
    static List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            for (TextView view : shown(dialog.getWindow().getDecorView(), new ArrayList<>())) {
                texts.add(view.getText().toString());
            }
        }
        return texts;
    }

    static boolean alerts(AppDriver app, int message) {
        return dialogTexts().contains(app.current.getString(message));
    }

    /** Clicks the last shown view of the screen with this text (e.g. a snackbar's action). */
    static void clickText(Activity activity, String text) {
        View found = null;
        for (TextView view : shown(activity.getWindow().getDecorView(), new ArrayList<>())) {
            found = text.equals(view.getText().toString()) ? view : found;
        }
        found.performClick();
    }

    private static List<TextView> shown(View view, List<TextView> found) {
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                found.add((TextView) view);
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                shown(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /** A server answering every request with this status and API error code: codes that the stand-in gives only for input the app never sends. */
    public static HttpServer errorServer(int status, int code) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = ("{\"code\":" + code + ",\"message\":\"error " + code + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
