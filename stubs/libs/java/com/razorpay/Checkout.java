// Stand-in for Razorpay Checkout: a payment service that answers unpaid (open ends in onPaymentError); only a test, through testPaymentData, makes it succeed.
package com.razorpay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class Checkout {

    /** Test hook, set only by tests: the payment that checkouts report as made. Null (unpaid) by default. */
    public static PaymentData testPaymentData;

    private static final int PAYMENT_CANCELED = 0;

    private String keyId;

    public static void preload(Context context) {
        // Nothing to load ahead: this stand-in shows no checkout page.
    }

    public void setKeyID(String keyId) {
        this.keyId = keyId;
    }

    /** The activity must implement PaymentResultWithDataListener; it is told the result on the main thread. */
    public void open(Activity activity, JSONObject options) {
        PaymentResultWithDataListener listener = (PaymentResultWithDataListener) activity;
        PaymentData payment = testPaymentData;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (payment != null) {
                listener.onPaymentSuccess(payment.getPaymentId(), payment);
            } else {
                listener.onPaymentError(PAYMENT_CANCELED, "Payment cancelled (key " + keyId + ")",
                        new PaymentData(null, null));
            }
        });
    }
}
