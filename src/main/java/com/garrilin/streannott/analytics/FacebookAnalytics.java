package com.garrilin.streannott.analytics;

import android.util.Log;

/**
 * Stand-in for the Facebook App Events logger (the Facebook SDK is not on the class path): each
 * event is written to the log with its parameters.
 */
public class FacebookAnalytics {

    private static final String TAG = "FacebookAnalytics";

    public static void logInitiateCheckoutEvent(String contentType, String contentId, int price) {
        Log.i(TAG, "fb_mobile_initiated_checkout content_type=" + contentType + " content_id=" + contentId + " price=" + price);
    }

    public static void logPurchaseEvent(String dataType, String dataId, int amount) {
        Log.i(TAG, "fb_mobile_purchase content_type=" + dataType + " content_id=" + dataId + " amount=" + amount);
    }

    public static void logSubscribeEvent() {
        Log.i(TAG, "Subscribe");
    }
}
