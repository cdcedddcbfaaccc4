package com.garrilin.streannott.application;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.garrilin.streannott.R;
import com.garrilin.streannott.background.retrofit.ApiInterface;
import com.garrilin.streannott.background.retrofit.HeadersInterceptor;
import com.garrilin.streannott.util.SharedPreferencesHelper;
import com.segment.analytics.Analytics;
import com.squareup.picasso.Picasso;

import io.reactivex.plugins.RxJavaPlugins;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class AppController extends Application {

    private static final String TAG = AppController.class.getSimpleName();

    private static AppController instance;

    public static boolean isUserLoggedIn;
    public static boolean isFloatingPlaying;
    public static boolean isAppInBackground = true;
    public static boolean isChangeLanguage;

    private static boolean activityVisible;
    private static boolean insideChatViewAttached;

    private static String serverBaseUrl;
    private static String loadbalancerUrl;
    private static String imageUrl;
    private static String insideAdUrl;
    private static String buyWebUrl = "";

    private static final MediaProxy proxy = new MediaProxy();

    private Retrofit retrofit;
    private ApiInterface apiInterface;
    private boolean hasConnection;
    private int startedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        isUserLoggedIn = SharedPreferencesHelper.getUserLoggedIn();

        // Errors with no consumer (e.g. a subscribe without an error handler) are logged instead
        // of ending the process.
        RxJavaPlugins.setErrorHandler(e -> Log.e(TAG, "Unhandled RxJava error", e));

        // Picasso.get() takes its context from a provider of Picasso's own manifest, which this
        // build does not merge. A host that creates the application again in one process (the
        // tests) finds the first one set.
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(this).build());
        } catch (IllegalStateException e) {
            Log.i(TAG, "Picasso is already set up");
        }

        // Segment refuses to start without the INTERNET permission.
        if (checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED) {
            Analytics.setSingletonInstance(new Analytics.Builder(this, getString(R.string.segment_write_key)).build());
        }

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
                isAppInBackground = false;
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
                isAppInBackground = startedActivities <= 0;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static AppController getInstance() {
        return instance;
    }

    public synchronized ApiInterface getApiInterface() {
        if (apiInterface == null) {
            apiInterface = getApiInterfaceRetrofit().create(ApiInterface.class);
        }
        return apiInterface;
    }

    public synchronized Retrofit getApiInterfaceRetrofit() {
        if (retrofit == null) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(new HeadersInterceptor())
                    .build();
            // Callbacks run on the main thread, as Retrofit does on a device (it only detects
            // Android on the Dalvik VM).
            Handler mainHandler = new Handler(Looper.getMainLooper());
            retrofit = new Retrofit.Builder()
                    .baseUrl(getServerBaseUrl())
                    .client(client)
                    .callbackExecutor(mainHandler::post)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
        }
        return retrofit;
    }

    /**
     * Drops the built API so the next call builds it again with the current server URL.
     */
    public static void resetApiInterface() {
        synchronized (instance) {
            instance.retrofit = null;
            instance.apiInterface = null;
        }
    }

    /**
     * The API base URL: the one set last, else the server_base_url resource. Retrofit needs it to
     * end with a slash.
     */
    public static String getServerBaseUrl() {
        String url = TextUtils.isEmpty(serverBaseUrl) ? instance.getString(R.string.server_base_url) : serverBaseUrl;
        return url.endsWith("/") ? url : url + "/";
    }

    public static void setServerBaseUrl(String url) {
        serverBaseUrl = url;
    }

    public static void setLoadbalancerUrl(String url) {
        loadbalancerUrl = url;
    }

    public static void setImageUrl(String url) {
        imageUrl = url;
    }

    public static String getInsideAdUrl() {
        return insideAdUrl;
    }

    public static void setInsideAdUrl(String url) {
        insideAdUrl = url;
    }

    public static String getBuyWebUrl() {
        return buyWebUrl;
    }

    public static void setBuyWebUrl(String url) {
        buyWebUrl = url == null ? "" : url;
    }

    public void setHasConnection(boolean connected) {
        hasConnection = connected;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static boolean isInsideChatViewAttached() {
        return insideChatViewAttached;
    }

    public static void setInsideChatViewAttached(boolean attached) {
        insideChatViewAttached = attached;
    }

    public static MediaProxy getProxy(Context context) {
        return proxy;
    }
}
