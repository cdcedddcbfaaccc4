/*
 * Runs the app's API requests and saves their results through SharedPreferencesHelper. Several
 * loads use StoreCallback, which saves a successful body; on a 401 it starts refreshTokenIfExist
 * with a label naming the load. That method gets a new token on a worker thread, saves it and
 * broadcasts the label inside this app's package. The login flow instead makes its three requests
 * one after another on its own thread, saves them only when all succeed, and posts the screen
 * change to the main looper. Calls whose answer is ignored share the LOG_ONLY callback.
 */
package com.garrilin.streannott.background.retrofit;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.garrilin.streannott.R;
import com.garrilin.streannott.activity.AccountProfileChooserActivity;
import com.garrilin.streannott.activity.MainLayoutActivity;
import com.garrilin.streannott.application.AppController;
import com.garrilin.streannott.campaign.model.Campaign;
import com.garrilin.streannott.interfaces.OnAdReceivedInterface;
import com.garrilin.streannott.listener.OnImageUploadCallback;
import com.garrilin.streannott.model.Token;
import com.garrilin.streannott.model.reseller.ApplicationLayoutDTO;
import com.garrilin.streannott.model.reseller.ResellerDTO;
import com.garrilin.streannott.model.user.UserDTO;
import com.garrilin.streannott.model.user.UserServicesDTO;
import com.garrilin.streannott.oauth.Login;
import com.garrilin.streannott.util.Helper;
import com.garrilin.streannott.util.SharedPreferencesHelper;

import java.io.File;
import java.io.IOException;

import io.reactivex.schedulers.Schedulers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Background loads and reports against the API. Results are stored through
 * SharedPreferencesHelper; a 401 refreshes the token and names the load to repeat.
 */
public class RetrofitTasks {

    private static final String TAG = RetrofitTasks.class.getSimpleName();
    /**
     * Sent as the first argument of the campaign request.
     */
    private static final String HASH = "YOUR_HASH_TOKEN";

    /**
     * Looked up on every call, so each request uses whatever ApiInterface the AppController holds
     * at that moment.
     */
    private static ApiInterface api() {
        return AppController.getInstance().getApiInterface();
    }

    /**
     * Logs the reply of a call whose answer is not used.
     */
    private static final Callback<ResponseBody> LOG_ONLY = new Callback<ResponseBody>() {
        // One stateless instance serves every fire-and-forget call; any HTTP status, even an error
        // status, arrives here and is only logged with the request URL.
        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            Log.d(TAG, call.request().url() + " -> " + response.code());
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
            Log.e(TAG, call.request().url() + " failed", t);
        }
    };

    /**
     * Stores a successful body; a 401 refreshes the token and then repeats the load named by followUp.
     */
    private abstract static class StoreCallback<T> implements Callback<T> {
        /**
         * The label is logged on errors and broadcast after a 401, so the receiver knows which
         * load to repeat.
         */
        private final String followUp;

        StoreCallback(String followUp) {
            this.followUp = followUp;
        }

        abstract void store(T body);

        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            // A 2xx with no body, for example a 204, falls to the last branch and is logged as
            // "HTTP 204" rather than stored.
            if (response.isSuccessful() && response.body() != null) {
                store(response.body());
            } else if (response.code() == 401) {
                // Only a 401 starts the refresh; other error codes, and network failures in
                // onFailure, are just logged and nothing retries them.
                refreshTokenIfExist(followUp);
            } else {
                Log.e(TAG, followUp + ": HTTP " + response.code());
            }
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            Log.e(TAG, followUp + " failed", t);
        }
    }

    /**
     * Fetches the active campaign of a placement. The listener always gets an answer on the main
     * thread: the campaign, or null when there is none or the request failed.
     */
    public static void getActiveCampaign(Context context, Object unused1, Object unused2, String placement,
                                         String userId, OnAdReceivedInterface listener, int gender, long dateOfBirth) {
        api().getActiveCampaign(HASH, placement, userId, gender, dateOfBirth).enqueue(new Callback<Campaign>() {
            @Override
            public void onResponse(Call<Campaign> call, Response<Campaign> response) {
                // Any non-2xx status gives null, and so does a 2xx with an empty body, so the
                // listener must handle null.
                listener.onAdReceivedInterface(response.isSuccessful() ? response.body() : null);
            }

            @Override
            public void onFailure(Call<Campaign> call, Throwable t) {
                Log.d(TAG, "no campaign for " + placement + ": " + t);
                // A network or parsing failure also reaches the listener, so a caller waiting for
                // an answer still gets one.
                listener.onAdReceivedInterface(null);
            }
        });
    }

    public static void putInsideAdImpression(String adId) {
        // Impression reporting is fire-and-forget; its status is only logged.
        api().putInsideAdImpression(adId).enqueue(LOG_ONLY);
    }

    /**
     * Uploads the PNG as the user's avatar, stores the updated user and hands it to the callback.
     */
    public static void uploadAvatar(File image, OnImageUploadCallback callback) {
        // The file is sent as the multipart field "image" under its own file name. On a 401 the
        // upload is not repeated here; only the label "uploadAvatar" is broadcast after the
        // refresh.
        RequestBody body = RequestBody.create(MediaType.parse("image/png"), image);
        MultipartBody.Part part = MultipartBody.Part.createFormData("image", image.getName(), body);
        api().uploadAvatar(SharedPreferencesHelper.getFullAccessToken(), part).enqueue(new StoreCallback<UserDTO>("uploadAvatar") {
            @Override
            void store(UserDTO user) {
                // The user is saved before the callback runs, so the callback can read it back
                // from preferences.
                SharedPreferencesHelper.putUser(user);
                callback.uploaded(user);
            }
        });
    }

    /**
     * Gets a new token (from the refresh token, else from the stored credentials), stores it and
     * broadcasts followUp so the waiting screen repeats its load.
     */
    public static void refreshTokenIfExist(String followUp) {
        // A separate thread is needed because requestNewToken uses blocking execute() calls, which
        // Android does not allow on the main thread.
        new Thread(() -> {
            Token token = requestNewToken();
            if (token == null) {
                Log.e(TAG, "token refresh failed for " + followUp);
                // With no token nothing is stored or broadcast, so the screen waiting for followUp
                // gets no signal.
                return;
            }
            // expires_in is in seconds, and the expiry is stored as an absolute time in
            // milliseconds: expires_in 3600 at time T gives T + 3,600,000.
            token.setExpires_at(System.currentTimeMillis() + token.getExpires_in() * 1000);
            SharedPreferencesHelper.putToken(token);
            AppController app = AppController.getInstance();
            // setPackage keeps the broadcast inside this app; the extra carries the label so the
            // receiver can pick the load to repeat.
            app.sendBroadcast(new Intent("tokenBroadcastReceiverIntent")
                    .setPackage(app.getPackageName())
                    .putExtra("tokenBroadcastInfo", followUp));
        }).start();
    }

    /**
     * Blocks, so it must run off the main thread. It tries the refresh token first and falls back
     * to a password login with the stored credentials when there is no refresh token or the
     * refresh was refused.
     */
    private static Token requestNewToken() {
        try {
            String refreshToken = SharedPreferencesHelper.getRefreshToken();
            if (!refreshToken.isEmpty()) {
                Response<Token> response = api().refreshToken("refresh_token", refreshToken, Login.CLIENT_ID).execute();
                if (response.isSuccessful() && response.body() != null) {
                    return response.body();
                }
            }
            String username = SharedPreferencesHelper.getUsername();
            String password = SharedPreferencesHelper.getPassword();
            if (!username.isEmpty() && !password.isEmpty()) {
                Response<Token> response = api().login("password", username, password, Login.CLIENT_ID).execute();
                // A successful login with an empty body returns null here, which
                // refreshTokenIfExist treats as a failure.
                if (response.isSuccessful()) {
                    return response.body();
                }
            }
        } catch (IOException e) {
            // An IOException from either request ends the attempt, so a refresh that throws does
            // not go on to the password login.
            Log.e(TAG, "token request failed", e);
        }
        // Reached when both steps are skipped or refused.
        return null;
    }

    public static void getOnlyUserServices(Context context) {
        // Sends both the full access token and the X-Auth token; a 401 is broadcast as
        // "getUserServices".
        api().getUserServices(SharedPreferencesHelper.getFullAccessToken(), SharedPreferencesHelper.getXAuthToken())
                .enqueue(new StoreCallback<UserServicesDTO>("getUserServices") {
                    @Override
                    void store(UserServicesDTO services) {
                        SharedPreferencesHelper.putUserServices(services);
                    }
                });
    }

    public static void getOnlyUser(boolean flag) {
        // Unlike the other loads this one is an RxJava stream, so errors arrive as exceptions and
        // the 401 is read from HttpException.
        api().getUser(SharedPreferencesHelper.getFullAccessToken(), SharedPreferencesHelper.getXAuthToken(), flag)
                .subscribeOn(Schedulers.io())
                .subscribe(SharedPreferencesHelper::putUser, e -> {
                    if (e instanceof HttpException && ((HttpException) e).code() == 401) {
                        // The label here is "getUserAsync", not the method name, so the broadcast
                        // receiver has to know this exact string.
                        refreshTokenIfExist("getUserAsync");
                    } else {
                        Log.e(TAG, "getUser failed", e);
                    }
                });
    }

    public static void getOnlyReseller(Context context) {
        api().getResellerFull(SharedPreferencesHelper.getFullAccessToken(), SharedPreferencesHelper.getXAuthToken())
                .enqueue(new StoreCallback<ResellerDTO>("getResellerFull") {
                    @Override
                    void store(ResellerDTO reseller) {
                        SharedPreferencesHelper.putFullReseller(reseller);
                    }
                });
    }

    public static void getOnlyApplicationLayout(Context context) {
        // Only the full access token is sent for the layout.
        api().getApplicationLayout(SharedPreferencesHelper.getFullAccessToken())
                .enqueue(new StoreCallback<ApplicationLayoutDTO>("getApplicationLayout") {
                    @Override
                    void store(ApplicationLayoutDTO layout) {
                        SharedPreferencesHelper.putApplicationLayout(layout);
                    }
                });
    }

    public static void getUserAndUserServicesAndResellerAndAppLayout(Context context) {
        // The four requests start together and finish in any order; each stores its own result, so
        // readers may briefly see a mix of old and new data.
        getOnlyUser(true);
        getOnlyUserServices(context);
        getOnlyReseller(context);
        getOnlyApplicationLayout(context);
    }

    /**
     * After a login: loads and stores the user, the full reseller and the services, marks the user
     * logged in and opens the next screen (profile choice or main), finishing the activity.
     */
    public static void getUserAndUserServicesAndResellerOnLogin(Activity activity, ProgressDialog progress, String referrerId) {
        Handler main = new Handler(Looper.getMainLooper());
        // Runs on a worker thread because every request below blocks. Results are saved only after
        // all three have succeeded, so a failure leaves the stored state untouched.
        new Thread(() -> {
            String fullToken = SharedPreferencesHelper.getFullAccessToken();
            String xAuth = SharedPreferencesHelper.getXAuthToken();
            try {
                // blockingFirst rethrows any error of the stream, including a 401, which lands in
                // the catch below instead of refreshing the token.
                UserDTO user = api().getUser(fullToken, xAuth, true).blockingFirst();
                Response<ResellerDTO> reseller = api().getResellerFull(fullToken, xAuth).execute();
                Response<UserServicesDTO> services = api().getUserServices(fullToken, xAuth).execute();
                if (!reseller.isSuccessful() || !services.isSuccessful()) {
                    // Example: reseller 200 and services 500 give "HTTP 200/500", which the user
                    // sees as the generic server error.
                    throw new IOException("HTTP " + reseller.code() + "/" + services.code());
                }
                SharedPreferencesHelper.putUser(user);
                SharedPreferencesHelper.putFullReseller(reseller.body());
                SharedPreferencesHelper.putUserServices(services.body());
                // The login flag is saved here on the worker thread, while the in-memory
                // AppController flag is set on the main thread just before the screen changes.
                SharedPreferencesHelper.putUserLoggedIn(true);
                // Dismissing the dialog and starting an activity must happen on the main thread,
                // hence the post.
                main.post(() -> {
                    AppController.isUserLoggedIn = true;
                    if (progress != null) {
                        progress.dismiss();
                    }
                    openNextScreen(activity, referrerId);
                });
            } catch (Exception e) {
                Log.e(TAG, "loading after login failed", e);
                main.post(() -> {
                    if (progress != null) {
                        progress.dismiss();
                    }
                    // Catches any Exception, including one thrown by a put call, and leaves the
                    // activity open for another try.
                    Helper.showAlert(activity, activity.getString(R.string.server_error),
                            activity.getString(R.string.server_error_try_again), activity.getString(R.string.ok));
                });
            }
        }).start();
    }

    /**
     * The screen after a login, chosen as the splash's enter() does.
     */
    private static void openNextScreen(Activity activity, String referrerId) {
        // Relies on the reseller the login flow saved just before this runs.
        ResellerDTO reseller = SharedPreferencesHelper.getFullReseller();
        Intent intent;
        // Opens the profile chooser only when the reseller has account profiles, the login was not
        // skipped, and either auto-login is off or the stored username differs from the reseller's
        // auto-sign-in name. For example, an auto-login under that very name goes straight to the
        // main layout.
        if (reseller != null && reseller.isHasAccountProfiles()
                && !SharedPreferencesHelper.getLoggedWithSkip()
                && (!SharedPreferencesHelper.isAutoLogin()
                || !SharedPreferencesHelper.getUsername().equals(reseller.getAutoSignInUsername()))) {
            intent = new Intent(activity, AccountProfileChooserActivity.class);
        } else {
            intent = new Intent(activity, MainLayoutActivity.class);
        }
        if (referrerId != null) {
            intent.putExtra("referrerId", referrerId);
        }
        // Clearing the task removes the login screens from the back stack, so Back leaves the app
        // instead of returning to them.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Claims a free plan, stores the services that come back and reloads the shop screen.
     */
    public static void buyFreePlan(Context context, String packagePlanId, String dataType) {
        api().buyFreePlan(SharedPreferencesHelper.getFullAccessToken(), SharedPreferencesHelper.getXAuthToken(),
                packagePlanId, dataType).enqueue(new Callback<UserServicesDTO>() {
            @Override
            public void onResponse(Call<UserServicesDTO> call, Response<UserServicesDTO> response) {
                // Retrofit on Android runs this callback on the main thread, so the Toast and
                // recreate are allowed here.
                if (response.isSuccessful()) {
                    SharedPreferencesHelper.putUserServices(response.body());
                    // A Toast outlives the recreate that reloads the plan list.
                    Toast.makeText(context, R.string.plan_purchased, Toast.LENGTH_LONG).show();
                    // recreate only works on an Activity; with any other Context the services are
                    // saved but the screen is not reloaded.
                    if (context instanceof Activity) {
                        ((Activity) context).recreate();
                    }
                } else {
                    if (response.code() == 401) {
                        // The purchase itself is not repeated; only the label "buyFreePlan" goes
                        // out after the refresh, and the user still sees the error toast.
                        refreshTokenIfExist("buyFreePlan");
                    }
                    Toast.makeText(context, R.string.server_error_try_again, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<UserServicesDTO> call, Throwable t) {
                Log.e(TAG, "buyFreePlan failed", t);
                Toast.makeText(context, R.string.server_error_try_again, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Tells the server that the floating player's stream ended.
     */
    public static void sendStreamEndRequest() {
        // The content and its type are read from what the floating player saved.
        api().sendStreamEnd(SharedPreferencesHelper.getFullAccessToken(),
                SharedPreferencesHelper.getFloatingPlayerContent(),
                SharedPreferencesHelper.getFloatingPlayerContentType()).enqueue(LOG_ONLY);
    }
}
