/*
 * Lists the store's package plans for the current user and starts the purchase path chosen by the
 * stored full reseller. onCreate sends analytics, builds a Play Billing client and wires the
 * views. Each onResume then reloads plans from the API, and populatePlans binds the plans that are
 * for sale to a ShopAdapter and routes taps to a buy, cancel or code dialog, or to the free-plan
 * call. buyClicked branches on the reseller's Android purchase type into "razor" order or
 * subscription lookups, the in-app BuyActivity, or a web view checkout, each started with
 * BUY_REQUEST_CODE so onActivityResult can report the outcome. The plan load fills mPlans and
 * mFullReseller, and the restore and buy paths read them later, so both expect the plans to have
 * loaded.
 */
package com.garrilin.streannott.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonObject;
import com.garrilin.streannott.R;
import com.garrilin.streannott.adapter.normal.ShopAdapter;
import com.garrilin.streannott.analytics.AnalyticsConstants;
import com.garrilin.streannott.analytics.FacebookAnalytics;
import com.garrilin.streannott.analytics.FirebaseAnalyticsBundleBuilder;
import com.garrilin.streannott.application.AppController;
import com.garrilin.streannott.background.retrofit.RetrofitTasks;
import com.garrilin.streannott.fragment.BackHandledFragment;
import com.garrilin.streannott.interfaces.ShopAdapterInteracted;
import com.garrilin.streannott.model.reseller.BasicResellerDTO;
import com.garrilin.streannott.model.reseller.PackagePlan;
import com.garrilin.streannott.model.reseller.ResellerDTO;
import com.garrilin.streannott.model.user.Device;
import com.garrilin.streannott.model.user.UserDTO;
import com.garrilin.streannott.model.user.UserServicesDTO;
import com.garrilin.streannott.storage.app.AppDatabaseProvider;
import com.garrilin.streannott.storage.user.UserDatabaseProvider;
import com.garrilin.streannott.util.Helper;
import com.garrilin.streannott.util.Logger;
import com.garrilin.streannott.util.SharedPreferencesHelper;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the fragment back handler, the adapter's buy callback and the billing purchases listener
 * for this screen.
 */
public class ShopActivity extends BaseActivity implements BackHandledFragment.BackHandlerInterface, ShopAdapterInteracted, PurchasesUpdatedListener {

    private static final String TAG = ShopActivity.class.getSimpleName();

    /**
     * Shared request code for every purchase screen started from here; onActivityResult reacts
     * only to results carrying it.
     */
    private static final int BUY_REQUEST_CODE = 567;
    /**
     * Filled in populatePlans from the full reseller, else the basic reseller, else left empty,
     * and passed to the BuyActivity and web view intents.
     */
    private String currency;
    private View progress;
    private LinearLayout mRestoreWrapper;
    private ListView plan_lv;
    private BillingClient mBillingClient;
    /**
     * Holds the whole response body, including plans not for sale, and is the list findByStoreId
     * searches during a restore.
     */
    private List<PackagePlan> mPlans;
    private ResellerDTO mFullReseller;
    private BasicResellerDTO mBasicReseller;
    private CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    /**
     * Compared with "stb" in onBackPressed to pick the registration restriction that applies.
     */
    private String mDeviceKind;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Orientation and locale are set before super.onCreate and setContentView, so the layout
        // is inflated after the language change.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Helper.changeLocale(this, SharedPreferencesHelper.getSelectedLanguage());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shop);

        new FirebaseAnalyticsBundleBuilder()
                .appendUserId(SharedPreferencesHelper.getUserId())
                .appendScreen(AnalyticsConstants.SCREEN_SHOP)
                .buildAndSend(AnalyticsConstants.EVENT_OPEN_SCREEN);

        new FirebaseAnalyticsBundleBuilder().sendSegmentScreenVisitedEvent(AnalyticsConstants.SEGMENT_SCREEN_SHOP);

        mDeviceKind = Helper.getDeviceKind(AppController.getInstance());

        // The activity registers itself as the purchases listener; the client does not connect
        // until the restore control calls startConnection.
        mBillingClient = BillingClient.newBuilder(ShopActivity.this)
                .enablePendingPurchases()
                .setListener(ShopActivity.this)
                .build();
        // Binds progress, the restore control and the plan list, which the getPlans callback
        // started from onResume later writes to.
        init();
        // Hides the buy-options panel and shows the plans panel at once; the view argument is not
        // read.
        showInApp(findViewById(R.id.buy_in_app));

        // When the launching intent carries a "success" extra, a snackbar confirms payment and its
        // OK action opens MainLayoutActivity.
        if (getIntent().hasExtra("success")) {
            showSnackbarMessageWithAction(getString(R.string.successfully_paid_title), getString(R.string.ok),
                    view -> startActivity(new Intent(ShopActivity.this, MainLayoutActivity.class)));
        }
    }

    /**
     * Connects the billing client, then sends each owned subscription that matches a known plan to
     * the backend so the user's services are restored.
     */
    @SuppressWarnings("CodeBlock2Expr")
    private void createBillingClientConnection() {
        // Device and user are read once per connection attempt and reused for every purchase
        // request sent in the callback.
        Device d = SharedPreferencesHelper.getDevice();
        UserDTO user = UserDatabaseProvider.provideUserDataSource().getUser();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    for (Purchase purchase : purchasesResult.getPurchasesList()) {
                        // Maps the store SKU back to the backend plan id; an empty result means no
                        // loaded plan matches, and that purchase is skipped.
                        String packagePlanId = findByStoreId(purchase.getSku());
                        if (!TextUtils.isEmpty(packagePlanId)) {
                            // The zip is sent as text via String.valueOf, and the time zone as the
                            // default TimeZone's toString output.
                            Observable<Response<UserServicesDTO>> request = AppController.getInstance().getApiInterface().inAppPurchasePlan(
                                    SharedPreferencesHelper.getFullAccessToken(),
                                    packagePlanId,
                                    d.getId(),
                                    d.getKind(),
                                    d.getOsVersion(),
                                    String.valueOf(user.getZip()),
                                    TimeZone.getDefault().toString(),
                                    purchase.getPackageName(),
                                    purchase.getSku(),
                                    purchase.getPurchaseToken(),
                                    true
                            );

                            // The request runs on the IO scheduler and its callbacks run on the
                            // main thread, so the UI calls below are safe to make there.
                            request.subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Observer<Response<UserServicesDTO>>() {
                                        @Override
                                        public void onSubscribe(Disposable d) {

                                        }

                                        @Override
                                        public void onNext(Response<UserServicesDTO> userServicesDTOResponse) {
                                            // The returned services replace the stored ones, so
                                            // the rest of the app sees the restored plan.
                                            SharedPreferencesHelper.putUserServices(userServicesDTOResponse.body());
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            // An error whose message contains "504" only refetches
                                            // the user's services. Any other error marks the
                                            // result cancelled and shows a refund notice whose OK
                                            // closes the screen.
                                            if (e.getMessage().contains("504")) {
                                                RetrofitTasks.getOnlyUserServices(getApplicationContext());
                                            } else {
                                                setResult(Activity.RESULT_CANCELED);
                                                showSnackbarMessageWithAction(R.string.something_went_wrong_refund, R.string.ok,
                                                        view -> finish());
                                            }
                                        }

                                        @Override
                                        public void onComplete() {

                                        }
                                    });
                        }
                    }
                    // The restore control is re-enabled only after a setup that returned OK; for
                    // any other response code it stays disabled.
                    mRestoreWrapper.setClickable(true);
                    mRestoreWrapper.setEnabled(true);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Each disconnect starts a new connection attempt with a fresh listener, which
                // reruns the whole restore when setup succeeds.
                createBillingClientConnection();
            }
        });
    }

    /**
     * Linear search of mPlans in list order, where the first plan whose Google in-app product id
     * equals the SKU wins. For example, with plans (id "7", product "gold") and (id "9", product
     * "silver"), the SKU "silver" returns "9" and an unknown SKU returns "".
     */
    public String findByStoreId(String id) {
        for (PackagePlan plan : mPlans) {
            if (plan.getGoogleInAppProductId().equals(id)) {
                return plan.getId();
            }
        }
        return "";
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Pan mode keeps the focused field visible, such as the code field in the plan dialog,
        // without resizing the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Plans are reloaded on every resume, so purchased flags refresh after returning from a
        // buy screen.
        getPlans();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == BUY_REQUEST_CODE) {
            // RESULT_FIRST_USER is the value this screen treats as success from the buy screens; it
            // is not RESULT_OK, which is -1.
            if (resultCode == Activity.RESULT_FIRST_USER) {
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.string_success), Snackbar.LENGTH_SHORT).show();
            } else if (resultCode == RESULT_CANCELED) {
                // Any other result code, including RESULT_OK, shows no message.
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.payment_failed), Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    private void getPlans() {
        // Requests the plan list with both tokens, a true flag and the "inapp" kind; the call runs
        // asynchronously on Retrofit's queue.
        AppController.getInstance().getApiInterface().getPackagePlans(
                SharedPreferencesHelper.getFullAccessToken(),
                SharedPreferencesHelper.getXAuthToken(),
                true,
                "inapp").enqueue(
                new Callback<List<PackagePlan>>() {
                    @Override
                    public void onResponse(Call<List<PackagePlan>> call, Response<List<PackagePlan>> response) {
                        // The unfiltered body is kept for restores, while the list shows only what
                        // populatePlans filters.
                        mPlans = response.body();
                        populatePlans(response.body());
                        progress.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFailure(Call<List<PackagePlan>> call, Throwable t) {
                        // On failure the progress view is not hidden; the user only sees the retry
                        // message.
                        showSnackbarMessage(R.string.server_error_try_again);
                    }
                });
    }

    /**
     * Builds the visible plan list and its tap handling from a fresh plan response; a null
     * response is treated like an empty one.
     */
    private void populatePlans(List<PackagePlan> plans) {
        List<PackagePlan> filteredPlans = new ArrayList<>();
        // Reset on each load so a currency from an earlier reseller does not carry over.
        currency = "";
        mFullReseller = SharedPreferencesHelper.getFullReseller();
        mBasicReseller = AppDatabaseProvider.provideBasicResellerDataSource().getBasicReseller();

        // The full reseller wins over the basic one, and it is also the object buyClicked later
        // reads for the purchase type.
        if (mFullReseller != null) {
            currency = mFullReseller.getCurrency();
        } else if (mBasicReseller != null) {
            currency = mBasicReseller.getCurrency();
        }

        if (plans != null) {
            for (PackagePlan plan : plans) {
                // Only plans flagged for sale are shown; with none left, the screen offers only a
                // back action.
                if (plan.getIsForSale()) {
                    filteredPlans.add(plan);
                }
            }
        }

        if (filteredPlans.size() > 0) {
            ShopAdapter adapter = new ShopAdapter(this, this);
            adapter.addAll(filteredPlans);
            // A trailing null entry is added after the plans; the click handler below ignores taps
            // on it.
            adapter.add(null);
            plan_lv.setAdapter(adapter);
            plan_lv.setOnItemClickListener((adapterView, view, i, l) -> {
                PackagePlan packagePlan = (PackagePlan) adapterView.getItemAtPosition(i);
                if (packagePlan == null) {
                    return;
                }

                // Plans the user already owns do nothing when tapped, including those marked
                // purchased by a successful code in submitCode.
                if (packagePlan.isPurchasedByUser()) {
                    return;
                }

                // A paid plan opens a dialog offering buy, cancel or an access code. A price of
                // zero buys the free plan directly, and a negative price does nothing.
                if (packagePlan.getPrice() > 0) {
                    final View dialogView = getLayoutInflater().inflate(R.layout.dialog_shop, null);

                    AlertDialog.Builder builder = new AlertDialog.Builder(ShopActivity.this);
                    builder.setView(dialogView).setCancelable(true);

                    final AlertDialog dialog = builder.create();
                    dialog.show();

                    // All three buttons first close the dialog; only buy and enter then act on the
                    // plan.
                    final View buy = dialogView.findViewById(R.id.dialog_shop_buy);
                    final View cancel = dialogView.findViewById(R.id.dialog_shop_cancel);
                    final View enter = dialogView.findViewById(R.id.dialog_shop_enter);

                    buy.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.cancel();
                            buyClicked(packagePlan);
                        }
                    });

                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.cancel();
                        }
                    });

                    enter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.cancel();
                            // The code is read from the dialog view after cancel, which still
                            // works because the view reference is held. Whitespace-only input is
                            // dropped, while other input is sent untrimmed.
                            String code = ((TextView) dialogView.findViewById(R.id.dialog_shop_code)).getText().toString();
                            if (!code.trim().isEmpty()) {
                                submitCode(packagePlan, code);
                            }
                        }
                    });
                } else if (packagePlan.getPrice() == 0) {
                    // A free plan is claimed directly as a "package_plan", without any payment
                    // screen.
                    RetrofitTasks.buyFreePlan(this, packagePlan.getId(), "package_plan");
                }
            });
        } else
            showSnackbarMessageWithAction(getString(R.string.dont_have_shop), getString(R.string.ok), view -> onBackPressed());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy when the activity is finishing or being recreated.
        mCompositeDisposable.dispose();
    }

    /**
     * Starts the payment for a plan based on the full reseller's Android purchase type, which
     * expects populatePlans to have stored a full reseller. The "razor" type is checked first and
     * skips the profile check that the other types need.
     */
    private void buyClicked(PackagePlan plan) {
        UserDTO user = UserDatabaseProvider.provideUserDataSource().getUser();

        if (mFullReseller.getPurchaseTypeAndroid().equals("razor")) {
            ProgressDialog pD = new ProgressDialog(ShopActivity.this, R.style.ProgressDialog);
            pD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pD.setMessage(getString(R.string.loading));
            pD.show();

            // A payment type of "subscription" asks the backend for a subscription id; any other
            // type asks for a one-time order id.
            if (plan.getPaymentType().equals("subscription")) {
                getRazorSubId(plan, pD, ShopActivity.this);
            } else {
                getRazorPlanId(plan, pD, ShopActivity.this);
            }

        } else if (user == null || user.getCountry() == null || user.getCountry().equals("")) {
            // Non-"razor" purchases need a stored user with a non-empty country; otherwise the
            // snackbar's action opens the profile screen.
            showSnackbarMessageWithAction(getString(R.string.need_more_info_text), getString(R.string.ok),
                    view -> startActivity(new Intent(ShopActivity.this, ProfileActivity.class)));
        } else {
            // Handles "inapp" and "stripe"; any other purchase type leaves the tap with no effect.
            if (mFullReseller.getPurchaseTypeAndroid().equals("inapp")) {
                try {
                    // An analytics failure is logged and swallowed so it cannot stop the checkout
                    // below.
                    FacebookAnalytics.logInitiateCheckoutEvent("package_plan", plan.getId(), plan.getPrice().intValue());
                } catch (Exception e) {
                    Log.e("FacebookAnalytics", "logInitiateCheckoutEvent: ", e);
                }

                // The price goes through Helper.convertPrice before being sent as text, while the
                // "razor" paths send the raw price.
                startActivityForResult(BuyActivity.createIntent(this,
                        "package_plan",
                        plan.getId(),
                        plan.getPackagePlanInfo().getName(),
                        String.valueOf(Helper.convertPrice(plan.getPrice())),
                        SharedPreferencesHelper.getAccessToken(),
                        currency,
                        plan.getGoogleInAppProductId(),
                        plan.getPaymentType()), BUY_REQUEST_CODE);
            } else if (mFullReseller.getPurchaseTypeAndroid().equals("stripe")) {
                navigateToStripe(plan);
            }
        }
    }

    /**
     * Redeems an access code for a plan. On a successful, non-empty reply it stores the returned
     * services and marks the plan purchased locally.
     */
    private void submitCode(PackagePlan plan, String code) {
        AppController.getInstance().getApiInterface().setCouponCode(
                SharedPreferencesHelper.getFullAccessToken(),
                SharedPreferencesHelper.getXAuthToken(),
                code, plan.getId()
        ).enqueue(
                new Callback<UserServicesDTO>() {
                    @Override
                    public void onResponse(Call<UserServicesDTO> call, Response<UserServicesDTO> response) {
                        Logger.log("setCouponCode response ");
                        if (response.isSuccessful() && response.body() != null) {
                            SharedPreferencesHelper.putUserServices(response.body());
                            // Only the in-memory plan is updated; the next onResume reload brings
                            // the server's view.
                            plan.setPurchased(true);
                            showSnackbarMessageWithAction(R.string.plan_purchased, R.string.ok);
                        } else {
                            // An error status or an empty body is reported as a wrong code, while
                            // a network failure shows the server error below.
                            showSnackbarMessageWithAction(R.string.wrong_access_code, R.string.ok);
                        }
                    }

                    @Override
                    public void onFailure(Call<UserServicesDTO> call, Throwable t) {
                        Logger.logError("setCouponCode ", t);
                        showSnackbarMessageWithAction(R.string.server_error, R.string.ok);
                    }
                });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> list) {

    }

    /**
     * Fetches a one-time order id for the plan, then opens BuyRazorActivity as a
     * "package_plan_one_time" purchase.
     */
    private void getRazorPlanId(PackagePlan plan, ProgressDialog pD, Activity activity) {
        Log.e("RAZOR_", "payment one time initialized");
        Observable<JsonObject> request = AppController.getInstance().getApiInterface().getOrderIdPlan(SharedPreferencesHelper.getFullAccessToken(),
                plan.getId());

        request.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<JsonObject>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                    }

                    @Override
                    public void onNext(@NonNull JsonObject jsonObject) {
                        pD.dismiss();
                        // The order id is read from the reply's "id" field as a string.
                        String packageId = jsonObject.get("id").getAsString();
                        String title = "dfr";

                        // Currency comes from the plan, then the full reseller, then the basic
                        // reseller, else it stays empty. For example, a plan with no currency and
                        // a full reseller with "inr" gives "INR" after toUpperCase.
                        String currency = "";
                        if (plan.getCurrency() != null && !plan.getCurrency().isEmpty()) {
                            currency = plan.getCurrency();
                        } else if (mFullReseller != null) {
                            currency = mFullReseller.getCurrency();
                        } else if (mBasicReseller != null) {
                            currency = mBasicReseller.getCurrency();
                        }

                        Intent intent = BuyRazorActivity.createIntent(activity,
                                "package_plan_one_time",
                                packageId,
                                title,
                                String.valueOf(plan.getPrice()),
                                currency.toUpperCase());

                        // The buy screen is started with the shared request code, and this screen
                        // then finishes right away.
                        startActivityForResult(intent, BUY_REQUEST_CODE);
                        finish();
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        pD.dismiss();
                        // The progress dialog is dismissed on both success and error, so the
                        // spinner never stays up.
                        Snackbar.make(activity.findViewById(android.R.id.content), getString(R.string.error), Snackbar.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Same flow as getRazorPlanId, but it asks for a subscription id and opens the buy screen as a
     * "package_plan" purchase.
     */
    private void getRazorSubId(PackagePlan plan, ProgressDialog pD, Activity activity) {
        Log.e("RAZOR_", "payment subscription initialized");
        Observable<JsonObject> request = AppController.getInstance().getApiInterface().getSubscriptionId(SharedPreferencesHelper.getFullAccessToken(),
                plan.getId());

        request.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<JsonObject>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                    }

                    @Override
                    public void onNext(@NonNull JsonObject jsonObject) {
                        pD.dismiss();
                        // The subscription id is read from the reply's "id" field.
                        String packageId = jsonObject.get("id").getAsString();
                        String title = "dfr";

                        String currency = "";
                        if (plan.getCurrency() != null && !plan.getCurrency().isEmpty()) {
                            currency = plan.getCurrency();
                        } else if (mFullReseller != null) {
                            currency = mFullReseller.getCurrency();
                        } else if (mBasicReseller != null) {
                            currency = mBasicReseller.getCurrency();
                        }

                        // The price is passed as String.valueOf of the raw plan price, and the
                        // currency is upper-cased as in the one-time path.
                        Intent intent = BuyRazorActivity.createIntent(activity,
                                "package_plan",
                                packageId,
                                title,
                                String.valueOf(plan.getPrice()),
                                currency.toUpperCase());

                        startActivityForResult(intent, BUY_REQUEST_CODE);
                        finish();
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        pD.dismiss();
                        Snackbar.make(activity.findViewById(android.R.id.content), getString(R.string.error), Snackbar.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Looks up the views that later callbacks write to and arms the restore control.
     */
    private void init() {
        progress = findViewById(R.id.progress);
        mRestoreWrapper = findViewById(R.id.restore_wrapper);
        plan_lv = findViewById(R.id.plan_listview);

        mRestoreWrapper.setOnClickListener(view -> {
            // The control is disabled while billing connects so repeated taps cannot start
            // overlapping restores; the billing setup callback turns it back on.
            mRestoreWrapper.setClickable(false);
            mRestoreWrapper.setEnabled(false);
            createBillingClientConnection();
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The options menu is shown only to logged-in users.
        if (AppController.isUserLoggedIn)
            return super.onCreateOptionsMenu(menu);

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button behaves like back, with the same fragment and login routing.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        // The selected fragment handles back first; otherwise logged-out users are sent to login.
        if (selectedFragment != null && selectedFragment.onBackPressed()) {
            // Handled by the fragment.
        } else {
            if (!AppController.isUserLoggedIn) {
                // Chooses where a logged-out user goes when leaving. Registration is restricted
                // separately for "stb" and for other device kinds; when it is restricted, the user
                // goes to plain login. Before the plans load, or with no full reseller stored, the
                // basic reseller that the splash stored tells.
                BasicResellerDTO reseller = mFullReseller != null ? mFullReseller : AppDatabaseProvider.provideBasicResellerDataSource().getBasicReseller();
                // For example, with device kind "stb" and the STB restriction set, the user goes
                // to LoginActivity; with that restriction off, the user goes to
                // LoginConnectActivity.
                if ((reseller.isRestrictUserRegistrationFromApp() && !mDeviceKind.equals("stb"))
                        || (reseller.isRestrictUserRegistrationFromAppSTB() && mDeviceKind.equals("stb")))
                    startActivity(new Intent(this, LoginActivity.class));
                else
                    startActivity(new Intent(this, LoginConnectActivity.class));
            } else {
                // Logged-in users get the default back behaviour.
                super.onBackPressed();
            }
        }
    }

    @Override
    public void buy(Object oPlan) {
        // Adapter callback; the object is cast to PackagePlan and goes through the same path as
        // the dialog's buy button.
        buyClicked((PackagePlan) oPlan);
    }

    /**
     * Switches from the buy-options panel to the plans panel; it is also called directly from
     * onCreate.
     */
    public void showInApp(View v) {
        findViewById(R.id.buy_options).setVisibility(View.GONE);
        findViewById(R.id.plans_wrapper).setVisibility(View.VISIBLE);
    }

    public void showThirdParty(View v) {
        // With a web buy URL configured, formats it with the access token and the lower-cased
        // language and opens it in a web view. With no URL configured, nothing happens.
        String buyWebUrl = AppController.getBuyWebUrl();
        if (!TextUtils.isEmpty(buyWebUrl)) {
            startActivityForResult(
                    WebViewActivity.createIntent(this,
                            String.format(buyWebUrl, SharedPreferencesHelper.getAccessToken(), SharedPreferencesHelper.getSelectedLanguage().toLowerCase()),
                            "package_plan",
                            SharedPreferencesHelper.getAccessToken(),
                            currency,
                            SharedPreferencesHelper.getSelectedLanguage().toLowerCase()),
                    BUY_REQUEST_CODE);
        }
    }

    /**
     * Opens the web checkout for one plan, passing the URL unformatted along with the plan id,
     * name, converted price, token, currency and language. With no URL configured, the tap has no
     * effect.
     */
    private void navigateToStripe(PackagePlan plan) {
        String buyWebUrl = AppController.getBuyWebUrl();
        if (!TextUtils.isEmpty(buyWebUrl)) {
            startActivityForResult(
                    WebViewActivity.createIntent(this,
                            buyWebUrl,
                            "package_plan",
                            plan.getId(),
                            plan.getPackagePlanInfo().getName(),
                            String.valueOf(Helper.convertPrice(plan.getPrice())),
                            SharedPreferencesHelper.getAccessToken(),
                            currency,
                            SharedPreferencesHelper.getSelectedLanguage().toLowerCase()),
                    BUY_REQUEST_CODE);
        }
    }

}
