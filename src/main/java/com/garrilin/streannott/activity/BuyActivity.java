/*
 * Runs a Google Play Billing purchase for one product described by intent extras, then registers
 * it with the app's server. onCreate connects the BillingClient. A successful setup queries
 * details for the storeId, which launch the billing flow, and the outcome comes back through
 * onPurchasesUpdated. Each purchase goes to the server by datatype: package plans are acknowledged
 * after the server accepts them, and everything else is consumed. The activity reports
 * RESULT_FIRST_USER for a completed purchase and RESULT_CANCELED otherwise, and mProcessing blocks
 * the back button from the moment a purchase is handled until it is acknowledged or consumed.
 */
package com.garrilin.streannott.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.garrilin.streannott.R;
import com.garrilin.streannott.analytics.AnalyticsConstants;
import com.garrilin.streannott.analytics.FacebookAnalytics;
import com.garrilin.streannott.analytics.FirebaseAnalyticsBundleBuilder;
import com.garrilin.streannott.application.AppController;
import com.garrilin.streannott.background.retrofit.RetrofitTasks;
import com.garrilin.streannott.model.user.Device;
import com.garrilin.streannott.model.user.UserDTO;
import com.garrilin.streannott.model.user.UserServicesDTO;
import com.garrilin.streannott.storage.user.UserDatabaseProvider;
import com.garrilin.streannott.util.SharedPreferencesHelper;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import retrofit2.Response;

public class BuyActivity extends BaseActivity implements PurchasesUpdatedListener {

    /**
     * Set once a purchase reaches handlePurchase and cleared only after acknowledge or consume
     * succeeds. While it is true, onBackPressed does nothing, so after a failed step the
     * snackbar's OK action is the way out.
     */
    private boolean mProcessing;
    /**
     * Built in onCreate with this activity as the purchase listener and released in onDestroy;
     * every later billing call goes through it.
     */
    private BillingClient mBillingClient;

    /**
     * Packs the purchase description into string extras that the class reads back by the same
     * keys. storeId is the Play product id, paymentType selects subscription or one-time, datatype
     * selects plan or item handling, and amount is parsed as an integer for the analytics event.
     */
    public static Intent createIntent(final Context context,
                                      final String dataType,
                                      final String dataId,
                                      final String name,
                                      final String amount,
                                      final String token,
                                      final String currency,
                                      final String storeId,
                                      final String paymentType) {
        Intent intent = new Intent(context, BuyActivity.class);
        intent.putExtra("datatype", dataType);
        intent.putExtra("dataId", dataId);
        intent.putExtra("name", name);
        intent.putExtra("amount", amount);
        intent.putExtra("token", token);
        intent.putExtra("currency", currency);
        intent.putExtra("storeId", storeId);
        intent.putExtra("paymentType", paymentType);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy);

        mProcessing = false;
        // Purchase results from this client are delivered to onPurchasesUpdated on this activity.
        mBillingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
        createBillingClientConnection();
        new FirebaseAnalyticsBundleBuilder()
                .appendUserId(SharedPreferencesHelper.getUserId())
                .appendScreen(AnalyticsConstants.SCREEN_BUY)
                .buildAndSend(AnalyticsConstants.EVENT_OPEN_SCREEN);
    }

    private void createBillingClientConnection() {

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only an OK setup moves on to the product query; any other setup result leaves
                // the screen open with no flow launched.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    querySkuDetails();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Reconnects at once with a fresh listener, so a successful reconnection runs the
                // product query again.
                createBillingClientConnection();
            }
        });
    }

    private void querySkuDetails() {

        // The query asks for exactly one product, the storeId extra, with the product type taken
        // from paymentType.
        List<String> skuList = new ArrayList<>();
        skuList.add(getIntent().getStringExtra("storeId"));
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(getBuyType());
        mBillingClient.querySkuDetailsAsync(params.build(),
                (billingResult, skuDetailsList) -> {
                    // A failed query, a null list or an empty list all end in the 301 error
                    // snackbar; its OK action finishes with RESULT_CANCELED already set.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null && skuDetailsList.size() > 0) {
                        String storeId = getIntent().getStringExtra("storeId");
                        for (SkuDetails s : skuDetailsList) {
                            // Only the entry whose SKU equals storeId launches the flow; if none
                            // matches, neither the flow nor the error path runs.
                            if (s.getSku().equals(storeId)) {
                                startBillingFlow(s);
                                break;
                            }
                        }
                    } else {
                        setResult(RESULT_CANCELED);
                        showSnackbarMessageWithAction("301 - " + getString(R.string.server_error),
                                getString(R.string.ok), view -> finish());
                    }
                }
        );
    }

    /**
     * Exactly "subscription" maps to SUBS. Any other value, including null, maps to INAPP, because
     * the literal is the receiver of equals.
     */
    private String getBuyType() {
        String paymentType = getIntent().getStringExtra("paymentType");
        if ("subscription".equals(paymentType)) {
            return BillingClient.SkuType.SUBS;
        } else {
            return BillingClient.SkuType.INAPP;
        }
    }

    private void startBillingFlow(SkuDetails s) {
        // The billing UI opens over this activity; its outcome arrives later in
        // onPurchasesUpdated, not from this call.
        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(s).build();
        mBillingClient.launchBillingFlow(this, flowParams);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

        // OK and ITEM_ALREADY_OWNED with a purchase list are handled the same way, so an owned
        // product is still registered with the server and then acknowledged or consumed.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            for (Purchase p : list) {
                handlePurchase(p);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED && list != null) {
            for (Purchase p : list) {
                handlePurchase(p);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            setResult(RESULT_CANCELED);
            showSnackbarMessageWithAction(R.string.refund_is_in_process, R.string.ok, view -> finish());
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Called once per purchase in the update list. A datatype equal to "package_plan" takes the
     * plan endpoint; any other value takes the item endpoint.
     */
    private void handlePurchase(Purchase p) {
        mProcessing = true;
        String datatype = getIntent().getStringExtra("datatype");
        if (datatype.equals("package_plan")) {
            handlePackagePurchase(p);
        } else {
            handleItemPurchase(p);
        }
    }

    /**
     * Logs the purchase to Facebook analytics, then posts it to the server on the io scheduler and
     * handles the reply on the main thread. The purchase is consumed only after the server
     * replies.
     */
    private void handleItemPurchase(final Purchase purchase) {

        Device device = SharedPreferencesHelper.getDevice();
        UserDTO userDTO = UserDatabaseProvider.provideUserDataSource().getUser();
        // One-time purchases log the amount parsed as an integer. A non-numeric or missing amount
        // throws inside the try and is only logged, so it never stops the server call below.
        if (getBuyType().equals(BillingClient.SkuType.INAPP)) {
            try {
                FacebookAnalytics.logPurchaseEvent(getIntent().getStringExtra("datatype"), getIntent().getStringExtra("dataId"), Integer.parseInt(getIntent().getStringExtra("amount")));
            } catch (Exception e) {
                Log.e("FacebookAnalytics", "logPurchaseEvent: ", e);
            }
        } else {
            try {
                FacebookAnalytics.logSubscribeEvent();
            } catch (Exception e) {
                Log.e("FacebookAnalytics", "logSubscribeEvent: ", e);
            }
        }
        // The server receives the store package name, storeId and Play purchase token, together
        // with device details, the user's zip code and the default time zone's toString form.
        AppController.getInstance().getApiInterface().inAppPurchaseVod(SharedPreferencesHelper.getFullAccessToken(), getIntent().getStringExtra("dataId"), device.getId(), device.getKind(), device.getOsVersion(),
                String.valueOf(userDTO.getZip()), TimeZone.getDefault().toString(), purchase.getPackageName(),
                getIntent().getStringExtra("storeId"), purchase.getPurchaseToken()).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Response<UserServicesDTO>>() {

            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(@io.reactivex.annotations.NonNull Response<UserServicesDTO> userServicesDTOResponse) {
                // onNext receives the Retrofit Response itself, so its body is stored as given
                // before consuming.
                SharedPreferencesHelper.putUserServices(userServicesDTOResponse.body());
                // Consuming lets the same item be bought again; the consume callback sets the
                // final result and finishes.
                consume(purchase);
                new FirebaseAnalyticsBundleBuilder()
                        .appendUserId(SharedPreferencesHelper.getUserId())
                        .appendVodId(getIntent().getStringExtra("dataId"))
                        .appendVodName(getIntent().getStringExtra("name"))
                        .buildAndSend(AnalyticsConstants.EVENT_BUY_MOVIE_SUCCESS);
            }


            @Override
            public void onError(@io.reactivex.annotations.NonNull Throwable e) {
                // After a failed server call the purchase is neither consumed nor acknowledged,
                // and the user is told a refund is expected.
                setResult(RESULT_CANCELED);
                showSnackbarMessageWithAction(R.string.something_went_wrong_refund, R.string.ok, view -> finish());
                new FirebaseAnalyticsBundleBuilder()
                        .appendUserId(SharedPreferencesHelper.getUserId())
                        .appendVodId(getIntent().getStringExtra("dataId"))
                        .appendVodName(getIntent().getStringExtra("name"))
                        .buildAndSend(AnalyticsConstants.EVENT_BUY_MOVIE_ERROR);
            }

            @Override
            public void onComplete() {

            }

        });
    }

    /**
     * Follows the same flow as handleItemPurchase but calls the plan endpoint with an extra false
     * argument. The purchase is acknowledged instead of consumed, so it stays owned.
     */
    private void handlePackagePurchase(final Purchase purchase) {

        Device device = SharedPreferencesHelper.getDevice();
        UserDTO userDTO = UserDatabaseProvider.provideUserDataSource().getUser();
        if (getBuyType().equals(BillingClient.SkuType.INAPP)) {
            try {
                FacebookAnalytics.logPurchaseEvent(getIntent().getStringExtra("datatype"), getIntent().getStringExtra("dataId"), Integer.parseInt(getIntent().getStringExtra("amount")));
            } catch (Exception e) {
                Log.e("FacebookAnalytics", "logPurchaseEvent: ", e);
            }
        } else {
            try {
                FacebookAnalytics.logSubscribeEvent();
            } catch (Exception e) {
                Log.e("FacebookAnalytics", "logSubscribeEvent: ", e);
            }
        }
        AppController.getInstance().getApiInterface().inAppPurchasePlan(SharedPreferencesHelper.getFullAccessToken(), getIntent().getStringExtra("dataId"), device.getId(), device.getKind(), device.getOsVersion(),
                String.valueOf(userDTO.getZip()), TimeZone.getDefault().toString(), purchase.getPackageName(),
                getIntent().getStringExtra("storeId"), purchase.getPurchaseToken(), false).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Response<UserServicesDTO>>() {

            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(@io.reactivex.annotations.NonNull Response<UserServicesDTO> userServicesDTOResponse) {
                // Stored services are updated before acknowledging, and the acknowledge callback
                // finishes the activity.
                SharedPreferencesHelper.putUserServices(userServicesDTOResponse.body());
                acknowledgePurchase(purchase);
                new FirebaseAnalyticsBundleBuilder()
                        .appendUserId(SharedPreferencesHelper.getUserId())
                        .appendServiceId(getIntent().getStringExtra("dataId"))
                        .appendServiceName(getIntent().getStringExtra("name"))
                        .buildAndSend(AnalyticsConstants.EVENT_BUY_SERVICE_SUCCESS);
            }

            @Override
            public void onError(@io.reactivex.annotations.NonNull Throwable e) {

                // An error message containing "504" is treated as a purchase the server may still
                // have recorded: user services are refetched in the background, and the purchase
                // is acknowledged and logged as a success. Any other error shows the refund
                // message and logs a failure.
                if (e.getMessage().contains("504")) {
                    RetrofitTasks.getOnlyUserServices(getApplicationContext());
                    acknowledgePurchase(purchase);
                    new FirebaseAnalyticsBundleBuilder()
                            .appendUserId(SharedPreferencesHelper.getUserId())
                            .appendServiceId(getIntent().getStringExtra("dataId"))
                            .appendServiceName(getIntent().getStringExtra("name"))
                            .buildAndSend(AnalyticsConstants.EVENT_BUY_SERVICE_SUCCESS);
                } else {
                    setResult(RESULT_CANCELED);
                    showSnackbarMessageWithAction(R.string.something_went_wrong_refund, R.string.ok, view -> finish());
                    new FirebaseAnalyticsBundleBuilder()
                            .appendUserId(SharedPreferencesHelper.getUserId())
                            .appendServiceId(getIntent().getStringExtra("dataId"))
                            .appendServiceName(getIntent().getStringExtra("name"))
                            .buildAndSend(AnalyticsConstants.EVENT_BUY_SERVICE_ERROR);
                }
            }

            @Override
            public void onComplete() {

            }

        });
    }

    /**
     * Acknowledges only purchases not yet acknowledged; an already acknowledged one goes straight
     * to the success result. Success in either branch sets RESULT_FIRST_USER, clears mProcessing
     * and finishes. A failed acknowledgement shows the refund message and leaves mProcessing set.
     */
    private void acknowledgePurchase(final Purchase purchase) {

        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken()).build();
            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    showErrorWithRefund();
                } else {
                    setResult(RESULT_FIRST_USER);
                    mProcessing = false;
                    finish();
                }
            });
        } else {
            mProcessing = false;
            setResult(RESULT_FIRST_USER);
            finish();
        }

    }

    /**
     * Consumes using the purchase's developer payload and token. An OK result clears mProcessing
     * and finishes with RESULT_FIRST_USER; any other code shows the refund message.
     */
    private void consume(final Purchase purchase) {

        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setDeveloperPayload(purchase.getDeveloperPayload()).setPurchaseToken(purchase.getPurchaseToken()).build();

        mBillingClient.consumeAsync(consumeParams, (billingResult, s) -> {
            Log.d("t", "consume:  " + billingResult);

            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                showErrorWithRefund();
            } else {
                mProcessing = false;
                setResult(RESULT_FIRST_USER);
                finish();
            }
        });
    }

    private void showErrorWithRefund() {

        // RESULT_CANCELED is set before the snackbar, so finishing from its OK action reports the
        // failure to the caller.
        setResult(RESULT_CANCELED);
        showSnackbarMessageWithAction(R.string.something_went_wrong_refund, R.string.ok, view -> finish());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the billing connection together with the activity.
        mBillingClient.endConnection();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a purchase is being registered, acknowledged or consumed.
        if (!mProcessing) {
            super.onBackPressed();
        }
    }
}
