/*
 * Runs a Razorpay Checkout payment for an order or subscription id passed in the intent and
 * reports the outcome. onCreate preloads Checkout and opens it at once, and the result arrives in
 * onPaymentSuccess or onPaymentError. For the one-time types "vod" and "package_plan_one_time",
 * the app's server checks the payment signature before success is reported. "vod" ends the
 * activity with RESULT_FIRST_USER or RESULT_CANCELED, while the other types hide the progress bar,
 * show a snackbar and stay open.
 */
package com.garrilin.streannott.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonObject;
import com.razorpay.Checkout;
import com.razorpay.PaymentData;
import com.razorpay.PaymentResultWithDataListener;
import com.garrilin.streannott.R;
import com.garrilin.streannott.application.AppController;
import com.garrilin.streannott.util.SharedPreferencesHelper;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyRazorActivity extends BaseActivity implements PaymentResultWithDataListener {

    private ProgressBar progress;

    /**
     * orderId holds either an order id or a subscription id; startRazorPayment decides which from
     * paymentType.
     */
    public static Intent createIntent(final Context context,
                                      final String paymentType,
                                      final String orderId,
                                      final String name,
                                      final String amount,
                                      final String currency) {
        Intent intent = new Intent(context, BuyRazorActivity.class);
        intent.putExtra("orderId", orderId);
        intent.putExtra("name", name);
        intent.putExtra("paymentType", paymentType);
        intent.putExtra("amount", amount);
        intent.putExtra("currency", currency);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy);

        Checkout.preload(getApplicationContext());

        startRazorPayment();
    }

    private void startRazorPayment() {
        final Checkout co = new Checkout();
        // The Checkout key is read from string resources.
        co.setKeyID(getString(R.string.razor_key));

        try {
            JSONObject options = new JSONObject();
            options.put("theme.color", "");

            // The reseller's button color replaces the earlier theme.color only when it is
            // non-empty.
            String themeColor = SharedPreferencesHelper.getFullReseller().getAppButtonsColor();
            if (!themeColor.isEmpty()) {
                options.put("theme.color", themeColor);
            }

            options.put("name", getString(R.string.app_name));
            // Amount is sent as the string extra unchanged, and currency is uppercased.
            options.put("amount", getIntent().getStringExtra("amount"));
            options.put("currency", getIntent().getStringExtra("currency").toUpperCase());

            // Only "vod" and "package_plan_one_time" send the id as order_id; every other
            // paymentType sends it as subscription_id.
            if (getIntent().getStringExtra("paymentType").equals("vod") ||
                    getIntent().getStringExtra("paymentType").equals("package_plan_one_time")) {
                options.put("order_id", getIntent().getStringExtra("orderId"));
            } else {
                options.put("subscription_id", getIntent().getStringExtra("orderId"));
            }

            Log.e("RAZOR_", "options: " + options);

            co.open(this, options);
        } catch (JSONException e) {
            // A JSONException only prints its trace, so Checkout is not opened and the activity
            // stays on its layout.
            e.printStackTrace();
        }
    }


    @Override
    public void onPaymentSuccess(String s, PaymentData paymentData) {

        // For one-time types, the server validates the order id, payment id and signature before
        // anything is shown. Other types go straight to the success snackbar without that call.
        if (getIntent().getStringExtra("paymentType").equals("vod") ||
                getIntent().getStringExtra("paymentType").equals("package_plan_one_time")) {
            final String paymentId = paymentData.getPaymentId();
            final String signature = paymentData.getSignature();
            final Activity activity = this;

            AppController.getInstance().getApiInterface().validateRazorSignature(SharedPreferencesHelper.getFullAccessToken(),
                    getIntent().getStringExtra("orderId"), paymentId, signature)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<JsonObject>() {

                @Override
                public void onSubscribe(Disposable d) {

                }
                @Override
                public void onNext(JsonObject jsonObject) {

                    // The server reply is read for a boolean "success" field.
                    boolean success = jsonObject.get("success").getAsBoolean();

                    // "vod" returns the outcome to the caller and finishes, with RESULT_FIRST_USER
                    // meaning a verified payment.
                    if (getIntent().getStringExtra("paymentType").equals("vod")) {
                        if (success) {
                            BuyRazorActivity.this.setResult(RESULT_FIRST_USER);
                            finish();
                        } else {
                            BuyRazorActivity.this.setResult(RESULT_CANCELED);
                            finish();
                        }
                    }

                    // "package_plan_one_time" keeps the activity open and reports the outcome in a
                    // snackbar after hiding the progress bar.
                    if (getIntent().getStringExtra("paymentType").equals("package_plan_one_time")) {
                        if (success) {
                            findViewById(R.id.buy_progess).setVisibility(View.GONE);
                            Snackbar.make(activity.findViewById(android.R.id.content),
                                    BuyRazorActivity.this.getString(R.string.string_success), Snackbar.LENGTH_SHORT).show();
                        } else {
                            findViewById(R.id.buy_progess).setVisibility(View.GONE);
                            Snackbar.make(activity.findViewById(android.R.id.content),
                                    BuyRazorActivity.this.getString(R.string.payment_failed), Snackbar.LENGTH_SHORT).show();                        }
                    }
                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onComplete() { }

            });
        } else {
            findViewById(R.id.buy_progess).setVisibility(View.GONE);
            Snackbar.make(findViewById(android.R.id.content),
                    getString(R.string.string_success), Snackbar.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPaymentError(int i, String s, PaymentData paymentData) {
        Log.e("RAZOR_", s.toString());
        // A failed "vod" payment finishes with RESULT_CANCELED; every other type stays open and
        // shows a failure snackbar.
        if (getIntent().getStringExtra("paymentType").equals("vod")) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            findViewById(R.id.buy_progess).setVisibility(View.GONE);
            Snackbar.make(findViewById(android.R.id.content),
                    getString(R.string.payment_failed), Snackbar.LENGTH_SHORT).show();        }
    }
}
