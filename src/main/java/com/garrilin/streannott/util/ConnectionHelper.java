/*
 * Checks whether the device has a connected active network, and shows a blocking dialog that
 * either rebuilds the current screen or closes it. Both methods are static, hold no state and do
 * not call each other.
 */
package com.garrilin.streannott.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.appcompat.app.AlertDialog;

import com.garrilin.streannott.R;

public class ConnectionHelper {

    public static boolean isConnectedToInternet(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService can return null when the service is unavailable, and that case counts
        // as offline.
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline; a network that exists but is not
        // yet connected also counts as offline.
        return info != null && info.isConnected();
    }

    /**
     * Tells the user there is no connection. Retry starts the screen again; Close leaves it.
     */
    public static void showNetworkProblemDialog(Activity activity) {
        // A dialog on a finishing activity would attach to a window that is going away, so nothing
        // is shown.
        if (activity.isFinishing()) {
            return;
        }
        // Because it cannot be canceled, Back and outside taps do nothing, and the user must
        // choose between recreate and finish.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.util_no_connection_title)
                .setMessage(R.string.util_no_connection_message)
                .setCancelable(false)
                .setPositiveButton(R.string.util_retry, (dialog, which) -> activity.recreate())
                .setNegativeButton(R.string.util_close, (dialog, which) -> activity.finish())
                .show();
    }
}
