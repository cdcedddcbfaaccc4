/*
 * Runs the launch screen. It first sends notification, deep-link, exit and floating-player
 * launches straight to another screen. Otherwise it fetches server URLs and the splash campaign,
 * loads cached or remote reseller settings for an image or muted-video background, and moves on by
 * pressing its own Enter button. Several asynchronous results (reseller response, campaign
 * response, video end or error) each call skipScreen, which folds them into one delayed check of
 * the shared flags versionChecked, hasNewVersion, mActiveInsideAd and mActivePoll. An active
 * inside ad or poll holds that jump back until it ends. enter then picks the destination from
 * login state and reseller options, while two non-exported receivers collect an install referrer
 * and token-refresh follow-ups.
 */
package com.garrilin.streannott.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.squareup.picasso.Picasso;
import com.garrilin.streannott.R;
import com.garrilin.streannott.activity.players.LivePlayerWithAdsActivity;
import com.garrilin.streannott.analytics.AnalyticsConstants;
import com.garrilin.streannott.analytics.FirebaseAnalyticsBundleBuilder;
import com.garrilin.streannott.application.AppController;
import com.garrilin.streannott.background.retrofit.RetrofitTasks;
import com.garrilin.streannott.campaign.CampaignAnalytics;
import com.garrilin.streannott.campaign.CampaignFragment;
import com.garrilin.streannott.campaign.CampaignView;
import com.garrilin.streannott.campaign.GoogleImaPlayerFragment;
import com.garrilin.streannott.campaign.inside_ad.model.InsideAd;
import com.garrilin.streannott.campaign.inside_poll.PollView;
import com.garrilin.streannott.campaign.inside_poll.model.Poll;
import com.garrilin.streannott.campaign.model.Campaign;
import com.garrilin.streannott.fragment.LoginDialogFragment;
import com.garrilin.streannott.inside_game.view.InsideGameMainActivity;
import com.garrilin.streannott.interfaces.OnAdReceivedInterface;
import com.garrilin.streannott.model.ServerUrl;
import com.garrilin.streannott.model.SettopboxDevicesDTO;
import com.garrilin.streannott.model.Token;
import com.garrilin.streannott.model.reseller.ApplicationLayoutDTO;
import com.garrilin.streannott.model.reseller.BasicResellerDTO;
import com.garrilin.streannott.model.reseller.ResellerDTO;
import com.garrilin.streannott.model.user.UserDTO;
import com.garrilin.streannott.oauth.Login;
import com.garrilin.streannott.storage.app.AppDatabaseProvider;
import com.garrilin.streannott.storage.user.UserDatabaseProvider;
import com.garrilin.streannott.util.ConnectionHelper;
import com.garrilin.streannott.util.FloatingPlayerService;
import com.garrilin.streannott.util.Helper;
import com.garrilin.streannott.util.LocaleHelper;
import com.garrilin.streannott.util.Logger;
import com.garrilin.streannott.util.SharedPreferencesHelper;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as the listener for campaign results, login tokens, key events, polls and the ad player.
 * Helpers such as RetrofitTasks.getActiveCampaign and Login take this activity as their callback
 * target.
 */
public class SplashscreenActivity extends BaseFullscreenActivity implements OnAdReceivedInterface, Login.TokenListener, View.OnKeyListener,
        PollView.OnFragmentInteractionListener, CampaignFragment.CampaignCallback, GoogleImaPlayerFragment.GoogleImaListener {
    private static final String TAG = SplashscreenActivity.class.getSimpleName();
    private static final String LOGIN_DIALOG = "loginDialog";
    /**
     * Holds the stored-token subscription made in loadScreen; it is disposed in onDestroy.
     */
    private CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    private ImageView splash_background;
    private VideoView splash_background_video;
    private ViewGroup splash_wrapper;
    /**
     * Blocking login progress dialog built by showLoginProgress. It is handed to the post-login
     * reseller request, and dismissed here on a token error or in onDestroy.
     */
    private ProgressDialog pd;
    private FrameLayout progress_dialog;
    private Button login_enter_btn;
    /**
     * Static, so once getReseller finds a server app version above the installed version code, it
     * stays true for every later instance in the process. While true, enter only disables the
     * button and neither tryNavigate nor skipScreen presses it.
     */
    public static boolean hasNewVersion = false;
    /**
     * Set once the reseller version check passes or fails, or on paths that run no check (offline,
     * or a logged-in user with a stored token). Automatic presses wait for it, so leaving it false
     * means the user must press Enter by hand.
     */
    private boolean versionChecked;
    /**
     * Basic reseller settings, read from the app database in loadScreen and replaced by each
     * successful getReseller response; enter and tokenResponse read this copy.
     */
    private BasicResellerDTO resellerDTOBasic;
    /**
     * Full reseller settings from preferences; when present they win over the basic ones in
     * setupScreen.
     */
    private ResellerDTO resellerDTOFull;
    /**
     * Referrer id delivered by InstallReferrerBroadcastReceiver; the startActivity override uses
     * it as intent data when neither the launch nor the splash intent carries data.
     */
    private String referrer;
    /**
     * Referrer id from stored preferences or from the last path segment of an events link; it is
     * passed with the post-login request in tokenResponse.
     */
    private String activeReferrerId;
    private TokenRefreshBroadcastReceiver tokenRefreshBroadcastReceiver;
    private InstallReferrerBroadcastReceiver installReferrerBroadcastReceiver;
    /**
     * When non-null, it is preferred over getIntent() as the intent whose data tryNavigate checks
     * after a campaign, poll or ad ends.
     */
    private Intent navigateIntent;

    // Inside Ad
    private CampaignView mCampaignView;
    /**
     * Created on the main thread with that thread's looper; it carries only the delayed skipScreen
     * press and is emptied in onPause and onDestroy.
     */
    private Handler mHandler = new Handler();
    /**
     * Bridge object registered in the ad page as Android, so the page's script can report start,
     * stop, error and learn-more events.
     */
    private WebAppInterface mAdInterface;
    /**
     * Non-null while an inside ad is pending or playing; any non-null value blocks tryNavigate and
     * skipScreen from pressing Enter.
     */
    private InsideAd mActiveInsideAd;
    private Poll mActivePoll;
    /**
     * Starts muted and is overwritten from the campaign's ad; showInsideAd turns it into volume 0
     * when muted and 1 otherwise.
     */
    private boolean mMuteInsideAd = true;

    /**
     * Kind string from Helper, compared with phone, tablet and stb for orientation locks and
     * registration rules.
     */
    private String mDeviceKind;

    /**
     * Checks in order whether this launch only hops elsewhere: an app link, a running floating
     * player, an exit request, a notification url with code 13, or a code-18 extra. Each hop
     * finishes the activity and returns. Only otherwise does it request server URLs and build the
     * splash.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent appLinkIntent = getIntent();
        // An intent counts here when it has data, or has both message and title extras.
        boolean isAppLink = appLinkIntent != null && (appLinkIntent.getData() != null || (appLinkIntent.hasExtra("message") && appLinkIntent.hasExtra("title")));

        if (isAppLink) {
            // With the floating player showing in the foreground, the link only asks the service
            // to close it and then goes on through the normal splash below. Otherwise the link,
            // with its data, is forwarded to MainLayoutActivity and this activity ends.
            if (AppController.isFloatingPlaying && !AppController.isAppInBackground) {
                try {
                    Intent closeFloating = new Intent(AppController.getInstance(), FloatingPlayerService.class);
                    closeFloating.setAction("close");
                    startService(closeFloating);
                } catch (Exception ignored) {
                }
            } else {
                Intent ditectIntent = new Intent(this, MainLayoutActivity.class);
                ditectIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // True only when the launch intent carried normal_notification set to true; a
                // missing extra gives false.
                ditectIntent.putExtra("normal_notification_close_floating",
                        appLinkIntent.hasExtra("normal_notification") && appLinkIntent.getBooleanExtra("normal_notification", false));
                ditectIntent.setData(appLinkIntent.getData());
                startActivity(ditectIntent);
                finish();
                return;
            }
        }

        // A plain launch while the floating player runs hands control back to the service instead
        // of showing the splash. After a language change the playing flag stays true and the
        // resume action is sent; otherwise the flag is cleared and the main action is sent.
        if (AppController.isFloatingPlaying && !isAppLink) {
            AppController.isFloatingPlaying = AppController.isChangeLanguage;
            Intent intent = new Intent(this, FloatingPlayerService.class);
            intent.setAction(AppController.isChangeLanguage ? "resumeAfterLanguageChangedAction" : "mainAction");
            // Cleared only after the line above has used it to choose the action.
            AppController.isChangeLanguage = false;
            startService(intent);
            finish();
            return;
        }

        new FirebaseAnalyticsBundleBuilder().appendScreen(AnalyticsConstants.SCREEN_SPLASH).buildAndSend(AnalyticsConstants.EVENT_OPEN_SCREEN);

        Intent intent = getIntent();

        // An exit extra closes every activity of the task and then kills the process, so nothing
        // after this block runs. finishAndRemoveTask is only called from API 21 on, where it
        // exists.
        if (intent.hasExtra("exit") && intent.getBooleanExtra("exit", false)) {
            finishAffinity();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                finishAndRemoveTask();
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }

        // A url extra marks a notification opened while the app was closed. Code 13 opens the live
        // player with the id query parameter of that url. Any other code turns the url into the
        // intent's data, so the later Enter press carries it onward.
        if (handleNotificationWhenAppClosed(intent)) {
            if (intent.getExtras().containsKey("code") && intent.getExtras().getString("code").equals("13")) {
                String streamingID = Uri.parse(intent.getExtras().getString("url")).getQueryParameter("id");
                intent.getExtras().clear();

                Intent intentToLivePlayer = new Intent(this, LivePlayerWithAdsActivity.class);
                intentToLivePlayer.putExtra("from", "fromInsideLive");
                intentToLivePlayer.putExtra("intentStreamingID", streamingID);
                intentToLivePlayer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intentToLivePlayer);
                finish();
                return;
            } else {
                intent.setData(Uri.parse(intent.getExtras().getString("url")));
            }
        } else if (intent.getExtras() != null && intent.getExtras().containsKey("code")) {
            if (intent.getExtras().containsKey("code") && intent.getExtras().getString("code").equals("18")) {
                intent.getExtras().clear();
                Intent intentToGamesStart = new Intent(this, InsideGameMainActivity.class);
                intentToGamesStart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intentToGamesStart);
                finish();
                return;
            }
        }

        // Stores the intent, with any data set from a notification url, as the activity's intent;
        // tryNavigate and the startActivity override read it later.
        setIntent(intent);

        // Runs in the background. A successful body replaces the app-wide buy, inside-ad,
        // load-balancer, core API and image URLs and rebuilds the API client. loadScreen runs
        // right after enqueueing, so its own requests do not wait for this response; a failure
        // keeps the existing URLs.
        Call<ServerUrl> serverUrlCall = AppController.getInstance().getApiInterface().getServerUrl("YOUR_HASH_TOKEN", "YOUR_APP_ID");
        serverUrlCall.enqueue(new Callback<ServerUrl>() {
            @Override
            public void onResponse(Call<ServerUrl> call, Response<ServerUrl> response) {
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        AppController.setBuyWebUrl(response.body().getBuyPageUrl());
                        AppController.setInsideAdUrl(response.body().getInsideAdUrl());
                        AppController.setLoadbalancerUrl(response.body().getLbApiUrl());
                        AppController.setServerBaseUrl(response.body().getCoreApiUrl());
                        AppController.setImageUrl(response.body().getImagesUrl());
                        AppController.resetApiInterface();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ServerUrl> call, Throwable t) {

            }
        });

        loadScreen();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent: ");
        if (intent != null && intent.getExtras() != null) {
            if (intent.hasExtra("exit") && intent.getBooleanExtra("exit", false)) {
                finishAffinity();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    finishAndRemoveTask();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }

            if (handleNotificationWhenAppClosed(intent)) {
                if (intent.getExtras().containsKey("code") && intent.getExtras().getString("code").equals("13")) {
                    String streamingID = Uri.parse(intent.getExtras().getString("url")).getQueryParameter("id");
                    intent.getExtras().clear();

                    Intent intentToLivePlayer = new Intent(this, LivePlayerWithAdsActivity.class);
                    intentToLivePlayer.putExtra("from", "fromInsideLive");
                    intentToLivePlayer.putExtra("intentStreamingID", streamingID);
                    intentToLivePlayer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intentToLivePlayer);
                    finish();
                } else {
                    intent.setData(Uri.parse(intent.getExtras().getString("url")));
                    setIntent(intent);
                    try {
                        // Enter stays disabled while the splash loads and after one press, so this
                        // acts only once the splash is ready and only once.
                        if (login_enter_btn.isEnabled()) {
                            login_enter_btn.performClick();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Returning here skips the setIntent and super call at the end, since the
                    // intent was already stored above.
                    return;
                }
            } else if (intent.getExtras() != null) {
                if (intent.getExtras().containsKey("code")) {
                    if (intent.getExtras().containsKey("code") && intent.getExtras().getString("code").equals("18")) {
                        intent.getExtras().clear();
                        Intent intentToGamesStart = new Intent(this, InsideGameMainActivity.class);
                        intentToGamesStart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intentToGamesStart);
                        finish();
                    }
                } else {
                    // Unlike the notification path, this calls enter without checking whether the
                    // button is enabled.
                    enter(login_enter_btn);
                }
            }

            setIntent(intent);
            super.onNewIntent(intent);
        }
    }

    /**
     * True for any intent whose extras hold a url key, whatever its code.
     */
    private boolean handleNotificationWhenAppClosed(Intent intent) {
        return intent != null && intent.getExtras() != null && intent.getExtras().containsKey("url");
    }

    /**
     * Builds the splash view, starts the campaign request and picks a path by two questions: is
     * reseller data cached, and is the network up. Any exception here closes the activity, logs
     * the error and opens the store listing of the system WebView. The web listing is the fallback
     * when no app handles the market scheme.
     */
    private void loadScreen() {
        try {
            setContentView(R.layout.activity_splashscreen);

            splash_background_video = findViewById(R.id.splash_background_video);

            // Must run after setContentView and before any use of login_enter_btn, which init
            // looks up.
            init();

            UserDTO user = UserDatabaseProvider.provideUserDataSource().getUser();

            // -1 stands for unknown in both values; only positive stored values replace it.
            long dateOfBirth = -1;
            int userGender = -1;

            if (user != null) {
                if (user.getDateOfBirth() > 0) dateOfBirth = user.getDateOfBirth();

                if (user.getGender() > 0) userGender = user.getGender();
            }

            // Requests the campaign for the splash placement; the result arrives in
            // onAdReceivedInterface, which clears the loading overlay and enables Enter.
            RetrofitTasks.getActiveCampaign(this, null, null, "splash", SharedPreferencesHelper.getUserId(),
                    this, userGender, dateOfBirth);

            resellerDTOBasic = AppDatabaseProvider.provideBasicResellerDataSource().getBasicReseller();
            resellerDTOFull = SharedPreferencesHelper.getFullReseller();

            // With cached reseller data the background is drawn at once, before any network
            // answer.
            if (resellerDTOFull != null || resellerDTOBasic != null) {
                setupScreen();
                if (ConnectionHelper.isConnectedToInternet(this)) {
                    AppController.getInstance().setHasConnection(true);

                    // For a logged-in user the stored token decides. An expired one triggers a
                    // refresh tagged refreshAllOnSplash, the same tag
                    // TokenRefreshBroadcastReceiver maps to a full reload. A valid one reloads
                    // user, services, reseller and layout directly. With no token versionChecked
                    // stays false, so the splash waits for a manual press.
                    if (AppController.isUserLoggedIn) {
                        mCompositeDisposable.add(UserDatabaseProvider.provideTokenDataSource().getToken()
                                .subscribe(token -> {
                                    if (token != null) {
                                        // Expiry and the current time are both compared in epoch
                                        // milliseconds.
                                        if (token.getExpires_at() < new Date().getTime()) {
                                            RetrofitTasks.refreshTokenIfExist("refreshAllOnSplash");
                                        } else {
                                            RetrofitTasks.getUserAndUserServicesAndResellerAndAppLayout(SplashscreenActivity.this);
                                        }
                                        versionChecked = true;
                                    }
                                }));
                    } else {
                        // Logged out: refresh the basic reseller and run the version check,
                        // without the first-run language and background setup.
                        getReseller(false);
                    }
                } else {
                    // Offline with cached data: a logged-out user only sees the network dialog,
                    // while a logged-in user presses Enter at once and goes on with what is
                    // cached.
                    AppController.getInstance().setHasConnection(false);
                    if (!AppController.isUserLoggedIn) {
                        ConnectionHelper.showNetworkProblemDialog(SplashscreenActivity.this);
                    } else {
                        login_enter_btn.performClick();
                    }
                    versionChecked = true;
                }
            } else {
                // No cached reseller is treated as a first run: getReseller(true) also stores the
                // default language and draws the background, and the app layout is fetched too.
                // Offline there is nothing to show, and versionChecked is left false.
                if (ConnectionHelper.isConnectedToInternet(this)) {
                    getReseller(true);
                    RetrofitTasks.getOnlyApplicationLayout(this);
                    AppController.getInstance().setHasConnection(true);
                } else {
                    AppController.getInstance().setHasConnection(false);

                    if (!AppController.isUserLoggedIn) {
                        ConnectionHelper.showNetworkProblemDialog(SplashscreenActivity.this);
                    } else {
                        login_enter_btn.performClick();
                    }
                }
            }

            // Registered only here, and unregistered in both onStop and onDestroy; the field is
            // nulled after unregistering so the second of those calls skips it.
            tokenRefreshBroadcastReceiver = new TokenRefreshBroadcastReceiver();
            ContextCompat.registerReceiver(this, tokenRefreshBroadcastReceiver, new IntentFilter("tokenBroadcastReceiverIntent"),
                    ContextCompat.RECEIVER_NOT_EXPORTED);

            // On builds whose deviceType string is 720, the first key event on Enter goes to
            // onKey, and the known set-top box names are downloaded now.
            if (getResources().getString(R.string.deviceType).equals("720")) {
                login_enter_btn.setOnKeyListener(this);
                getSTBDeviceNames();

            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
            Logger.logError("SplashScreen", e);

            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.google.android.webview")));
            } catch (android.content.ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.webview")));
            }
        }
    }

    /**
     * Downloads the set-top box device list and inserts it into the local database on an IO
     * thread. An unsuccessful response or a failure changes nothing.
     */
    private void getSTBDeviceNames() {
        String hash = "YOUR_HASH_TOKEN";

        Call<List<SettopboxDevicesDTO>> call = AppController.getInstance().getApiInterface().getSTBs(hash);
        call.enqueue(new Callback<List<SettopboxDevicesDTO>>() {
            @Override
            public void onResponse(Call<List<SettopboxDevicesDTO>> call, Response<List<SettopboxDevicesDTO>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    AppDatabaseProvider.provideSettoboxDevicesDataSource().insertDevice(response.body().toArray(new SettopboxDevicesDTO[response.body().size()]))
                            .subscribeOn(Schedulers.io())
                            .subscribe();
                }
            }

            @Override
            public void onFailure(Call<List<SettopboxDevicesDTO>> call, Throwable t) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppController.activityResumed();

        try {
            // The video is started only when the view reports it can seek forward; exceptions from
            // a view without a prepared video are swallowed.
            if (splash_background_video != null && splash_background_video.canSeekForward()) {
                splash_background_video.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        tryNavigate(getIntent(), false);
    }

    /**
     * Presses Enter automatically only for an intent with non-empty data. The version check must
     * be done with no update, and no ad or poll may be active. A disabled button, meaning loading
     * or already pressed, turns this into a no-op.
     */
    private void tryNavigate(Intent intent, boolean isFromOnError) {
        if (intent.getData() != null && !TextUtils.isEmpty(intent.getData().toString())
                && versionChecked && !hasNewVersion
                && mActivePoll == null && mActiveInsideAd == null) {
            if (login_enter_btn.isEnabled()) {
                login_enter_btn.performClick();
            }
        }
    }

    /**
     * Looks up the views and applies optional colour overrides. It registers the referrer receiver
     * and applies orientation locks from the stored layout. It also starts the advertising id
     * lookup when none is stored.
     */
    private void init() {
        splash_background = findViewById(R.id.splash_background);
        splash_wrapper = findViewById(R.id.splash_wrapper);
        mCampaignView = findViewById(R.id.campaignView);
        mAdInterface = new WebAppInterface(this);

        login_enter_btn = findViewById(R.id.login_enter_btn);

        // getIdentifier returns 0 when the build defines no such colour, in which case the
        // layout's own styling stays.
        int login_enter_btn_txt_color_id = getResources().getIdentifier("enter_btn_txt_color", "color", getPackageName());
        if (login_enter_btn_txt_color_id != 0)
            login_enter_btn.setTextColor(getResources().getColor(login_enter_btn_txt_color_id));

        int login_enter_btn_bg_color_id = getResources().getIdentifier("enter_btn_bg_color", "color", getPackageName());
        if (login_enter_btn_bg_color_id != 0) {
            // Both gradient stops use the same colour, giving a solid rectangle with 15-pixel
            // rounded corners.
            int colors[] = {getResources().getColor(login_enter_btn_bg_color_id), getResources().getColor(login_enter_btn_bg_color_id)};

            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);

            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setCornerRadius(15);
            login_enter_btn.setBackgroundDrawable(gradientDrawable);
        }

        progress_dialog = findViewById(R.id.progress_dialog);
        // The loading overlay stays until the reseller or campaign response hides it.
        progress_dialog.setVisibility(View.VISIBLE);

        mDeviceKind = Helper.getDeviceKind(AppController.getInstance());

        login_enter_btn.setText(LocaleHelper.getStringWithLocaleById(R.string.enter, SharedPreferencesHelper.getSelectedLanguage(), this));
        // The receiver is created, stored in its field and registered in one expression; that
        // field is what onStop and onDestroy unregister.
        ContextCompat.registerReceiver(this, installReferrerBroadcastReceiver = new InstallReferrerBroadcastReceiver(), new IntentFilter("broadcastInstallReferrrer"),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        ApplicationLayoutDTO applicationLayoutDTO = AppDatabaseProvider.provideApplicationLayoutDataSource().getApplicationLayout();

        if (applicationLayoutDTO != null) {
            // A false flag locks portrait only for the matching device kind; a null flag leaves
            // orientation free. Example: a phone whose layout has allowLandscapePhones false is
            // locked, while a tablet with the same layout and a null tablet flag is not.
            if (applicationLayoutDTO.getAllowLandscapePhones() != null && !applicationLayoutDTO.getAllowLandscapePhones() && mDeviceKind.equals("phone")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            if (applicationLayoutDTO.getAllowLandscapeTablets() != null && !applicationLayoutDTO.getAllowLandscapeTablets() && mDeviceKind.equals("tablet")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        // Fetched until a value is stored; an empty stored id counts as missing.
        if (SharedPreferencesHelper.getAdId() == null || SharedPreferencesHelper.getAdId().equals("")) {
            readAndSaveAdId();
        }
    }

    /**
     * Full reseller settings win over basic ones; with neither, nothing is drawn. It runs again on
     * configuration changes so the media for the new orientation is loaded.
     */
    private void setupScreen() {
        if (resellerDTOFull != null) {
            if (resellerDTOFull.isUseSplashScreenVideo()) {
                setBackgroundVideo(resellerDTOFull.getSplashScreenVideo(), resellerDTOFull.getSplashScreenPortraitVideo(), resellerDTOFull.getLogo());
            } else {
                setBackground(resellerDTOFull.getSplashScreenImage(), resellerDTOFull.getSplashScreenPortraitImage());
            }
        } else if (resellerDTOBasic != null) {
            if (resellerDTOBasic.isUseSplashScreenVideo()) {
                setBackgroundVideo(resellerDTOBasic.getSplashScreenVideo(), resellerDTOBasic.getSplashScreenPortraitVideo(), resellerDTOBasic.getLogo());
            } else {
                setBackground(resellerDTOBasic.getSplashScreenImage(), resellerDTOBasic.getSplashScreenPortraitImage());
            }
        }
    }

    /**
     * Chooses the image by current orientation; an url that does not contain http leaves the image
     * view hidden, and the other orientation's image is not used instead.
     */
    private void setBackground(String landscapeUrl, String portraitUrl) {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (landscapeUrl != null && landscapeUrl.contains("http")) {
                splash_background.setVisibility(View.VISIBLE);
                Picasso.get().load(landscapeUrl).into(splash_background);
            }

        } else if (portraitUrl != null && portraitUrl.contains("http")) {
            splash_background.setVisibility(View.VISIBLE);
            Picasso.get().load(portraitUrl).into(splash_background);
        }
    }

    /**
     * Shows the video area, plays the url for the current orientation through the app's proxy, and
     * wires the callbacks that size, start and end the video. Its end or error feeds skipScreen.
     */
    private void setBackgroundVideo(String landscapeVideoUrl, String portraitVideoUrl, String logoUrl) {
        findViewById(R.id.splash_background_video_wrapper).setVisibility(View.VISIBLE);
        splash_background_video.setVisibility(View.VISIBLE);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (landscapeVideoUrl != null && landscapeVideoUrl.contains("http")) {
                splash_background_video.setVideoPath(AppController.getProxy(this).getProxyUrl(landscapeVideoUrl));
            }

        } else if (portraitVideoUrl != null && portraitVideoUrl.contains("http")) {
            splash_background_video.setVideoPath(AppController.getProxy(this).getProxyUrl(portraitVideoUrl));
        }

        splash_background_video.setOnPreparedListener(mp -> {
            // Once the video is ready, the cover behind it and the view's placeholder background
            // are removed.
            findViewById(R.id.splash_background_video_bg_wrapper).setVisibility(View.GONE);
            splash_background_video.setBackground(null);

            // Example: a 1920x1080 video in a 1080x1920 view gives max(0.5625, 1.778) = 1.778, so
            // the view becomes 3413x1920 and the sides are cropped instead of letterboxed.
            int videoWidth = mp.getVideoWidth();
            int videoHeight = mp.getVideoHeight();

            // scale so the video covers the whole view
            float newScale = Math.max(splash_background_video.getWidth() / (float) videoWidth, splash_background_video.getHeight() / (float) videoHeight);

            ConstraintLayout.LayoutParams cl = (ConstraintLayout.LayoutParams) splash_background_video.getLayoutParams();

            cl.width = (int) (videoWidth * newScale);
            cl.height = (int) (videoHeight * newScale);
            // A high elevation draws the video above sibling views that have lower elevation.
            splash_background_video.setTranslationZ(1000);
            splash_background_video.setLayoutParams(cl);
            splash_background_video.requestLayout();
            splash_background_video.invalidate();

            splash_background_video.start();
            // The splash video always plays without sound.
            mp.setVolume(0, 0);

            // Looping while an ad or poll is active keeps the video from completing, so completion
            // cannot call skipScreen underneath them.
            if (mActiveInsideAd != null || mActivePoll != null) {
                mp.setLooping(true);
            }
        });

        splash_background_video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Hiding the video matters: skipScreen presses Enter only when the video is not
                // visible.
                splash_background_video.setVisibility(View.GONE);

                skipScreen();
            }
        });

        // Returning true marks the error as handled, so VideoView shows no error dialog, and the
        // video is hidden and the skip check scheduled as on completion.
        splash_background_video.setOnErrorListener((mp, what, extra) -> {
            splash_background_video.setVisibility(View.GONE);
            skipScreen();
            return true;
        });
    }

    /**
     * True only for ConnectionResult.SUCCESS; a missing, disabled or outdated Play Services
     * install gives false.
     */
    private boolean isGooglePlayServicesAvailable() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }

    /**
     * Handles the Enter button and every automatic press. It disables the button first, so repeat
     * presses do nothing. When an update is pending it stops there. Otherwise it drops any ad or
     * poll state and routes by login state.
     */
    public void enter(View view) {
        if (view != null) {
            view.setEnabled(false);
            view.setClickable(false);
        }

        if (!hasNewVersion) {
            mActiveInsideAd = null;
            mActivePoll = null;

            if (AppController.isUserLoggedIn) {
                // A logged-in user goes to the profile chooser when three things hold: the full
                // reseller has account profiles, the login was not a skip, and the user is not the
                // reseller's auto sign-in account (auto login off or a different username). Every
                // other logged-in user goes to the main screen.
                if (SharedPreferencesHelper.getFullReseller() != null && SharedPreferencesHelper.getFullReseller().isHasAccountProfiles()
                        && !SharedPreferencesHelper.getLoggedWithSkip()
                        && (!SharedPreferencesHelper.isAutoLogin() || !SharedPreferencesHelper.getUsername().equals(SharedPreferencesHelper.getFullReseller().getAutoSignInUsername()))) {
                    Intent intent = new Intent(SplashscreenActivity.this, AccountProfileChooserActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(0, 0);
                } else {
                    Intent intent = new Intent(SplashscreenActivity.this, MainLayoutActivity.class);
                    intent.putExtra("from", "SPLASH USER LOGGED IN ALREADY");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(0, 0);
                }
            } else if (resellerDTOBasic != null) {
                // Auto sign-in needs the flag plus a non-empty username and password.
                if (resellerDTOBasic.isAutoSignIn() && !TextUtils.isEmpty(resellerDTOBasic.getAutoSignInUsername())
                        && !TextUtils.isEmpty(resellerDTOBasic.getAutoSignInPassword())) {
                    loginWithUsernameAndPassword(resellerDTOBasic.getAutoSignInUsername(),
                            resellerDTOBasic.getAutoSignInPassword());
                } else {
                    // Set-top boxes get the login dialog on top of this screen, with the splash
                    // content hidden behind it.
                    if (Helper.checkIfSTB(this)) {
                        LoginDialogFragment loginDialog = new LoginDialogFragment();
                        loginDialog.show(getFragmentManager(), LOGIN_DIALOG);
                        splash_wrapper.setVisibility(View.INVISIBLE);
                    } else {
                        // Registration restricted for this device kind, or no Play Services, leads
                        // to LoginActivity; otherwise LoginConnectActivity opens.
                        if ((resellerDTOBasic.isRestrictUserRegistrationFromApp() && !mDeviceKind.equals("stb"))
                                || (resellerDTOBasic.isRestrictUserRegistrationFromAppSTB() && mDeviceKind.equals("stb"))
                                || !isGooglePlayServicesAvailable()) {
                            Intent intent = new Intent(SplashscreenActivity.this, LoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        } else {
                            Intent intent = new Intent(SplashscreenActivity.this, LoginConnectActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }

                    }

                }
            }
        }
    }

    /**
     * Starts the Login task, which answers through tokenResponse or tokenError; until then Enter
     * is disabled and the progress dialog shows. Offline it only shows the network dialog.
     */
    private void loginWithUsernameAndPassword(String username, String password) {
        if (ConnectionHelper.isConnectedToInternet(this)) {
            Login login = new Login(SplashscreenActivity.this);
            login.execute(username, password);
            login_enter_btn.setEnabled(false);

            showLoginProgress();
        } else {
            ConnectionHelper.showNetworkProblemDialog(SplashscreenActivity.this);
        }
    }

    private void showLoginProgress() {
        // The dialog is shown only while this activity is running, so none is attached to an
        // activity that is not running.
        if (Helper.isActivityRunning(SplashscreenActivity.class, this)) {
            pd = new ProgressDialog(SplashscreenActivity.this);
            pd.setMessage(getString(R.string.login_dialog_title) + ". " + getString(R.string.login_dialog_text));
            pd.setCancelable(false);
            pd.setIndeterminate(true);
            pd.show();
        }
    }

    /**
     * Acts only when a basic reseller with both auto sign-in fields is loaded and a token arrived.
     * It stores the reseller's auto sign-in credentials and the token, then loads user, services
     * and reseller with the progress dialog and any referrer id; otherwise nothing happens.
     */
    public void tokenResponse(Token token) {
        if (resellerDTOBasic != null && token != null) {
            if (resellerDTOBasic.getAutoSignInUsername() != null && resellerDTOBasic.getAutoSignInPassword() != null) {
                SharedPreferencesHelper.putUsername(resellerDTOBasic.getAutoSignInUsername());
                SharedPreferencesHelper.putPassword(resellerDTOBasic.getAutoSignInPassword());
                SharedPreferencesHelper.putToken(token);
                RetrofitTasks.getUserAndUserServicesAndResellerOnLogin(this, pd, activeReferrerId);
            }
        }
    }

    /**
     * Dismisses the progress dialog, re-enables Enter so the login can be retried, and shows the
     * invalid-parameters alert in the selected language.
     */
    public void tokenError() {
        if (pd != null)
            pd.dismiss();
        login_enter_btn.setEnabled(true);
        Helper.showAlert(this, LocaleHelper.getStringWithLocaleById(R.string.invalid_parameters_title, SharedPreferencesHelper.getSelectedLanguage(), this),
                LocaleHelper.getStringWithLocaleById(R.string.invalid_parameters, SharedPreferencesHelper.getSelectedLanguage(), this),
                LocaleHelper.getStringWithLocaleById(R.string.ok, SharedPreferencesHelper.getSelectedLanguage(), this));
    }

    /**
     * Called only for configuration changes the activity handles itself; it reloads the background
     * media for the new orientation.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setupScreen();
    }

    /**
     * Fetches the basic reseller settings. On success it stores them and runs the version check;
     * on a first run it also stores the default language and draws the background. After any
     * response the overlay hides, Enter is enabled and skipScreen schedules the automatic check.
     */
    public void getReseller(boolean first) {
        String hash = "YOUR_HASH_TOKEN";
        String appid = "YOUR_APP_ID";

        Call<BasicResellerDTO> resellerCall = AppController.getInstance().getApiInterface().getResellerBasic(hash, appid);
        resellerCall.enqueue(new Callback<BasicResellerDTO>() {
            @Override
            public void onResponse(Call<BasicResellerDTO> call, Response<BasicResellerDTO> response) {
                if (response.isSuccessful() && response.body() != null) {
                    resellerDTOBasic = response.body();

                    SharedPreferencesHelper.putResellerBasic(resellerDTOBasic);
                    if (resellerDTOBasic != null && response.body().getOttAppVersion() != null
                            && response.body().getOttAppVersion() > Helper.getVersionCode(SplashscreenActivity.this)) {
                        hasNewVersion = true;
                        AlertDialog alertDialog = Helper.showAlert(SplashscreenActivity.this,
                                LocaleHelper.getStringWithLocaleById(R.string.new_version_available_title, SharedPreferencesHelper.getSelectedLanguage(), SplashscreenActivity.this),
                                LocaleHelper.getStringWithLocaleById(R.string.new_version_available_text, SharedPreferencesHelper.getSelectedLanguage(), SplashscreenActivity.this),
                                LocaleHelper.getStringWithLocaleById(R.string.ok, SharedPreferencesHelper.getSelectedLanguage(), SplashscreenActivity.this));

                        if (alertDialog != null) {
                            // Dismissing the alert in any way opens the store listing for this
                            // package, by the market scheme first and by the web page when no app
                            // handles it.
                            alertDialog.setOnDismissListener(dialog -> {
                                String pkg = getPackageName();

                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=" + pkg)));
                                } catch (android.content.ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
                                }
                            });
                        }
                    } else {
                        versionChecked = true;
                    }

                    if (first) {
                        SharedPreferencesHelper.putInstructions(true);

                        if (response.body() != null && response.body().getDefaultLanguage() != null
                                && response.body().getDefaultLanguage().getLanguageCode() != null) {
                            SharedPreferencesHelper.putLanguage(response.body().getDefaultLanguage().getLanguageCode());

                            // The button text switches to the server's default language right
                            // away, without waiting for a restart.
                            String language = response.body().getDefaultLanguage().getLanguageCode();
                            login_enter_btn.setText(LocaleHelper.getStringWithLocaleById(R.string.enter, language, SplashscreenActivity.this));
                        } else {
                            // ES is stored when the server sends no default language code; the
                            // button text is left as it was.
                            SharedPreferencesHelper.putLanguage("ES");
                        }

                        setupScreen();
                    }
                }

                // Runs for unsuccessful responses too, so a server error still unlocks the button;
                // versionChecked is not changed on that path.
                progress_dialog.setVisibility(View.GONE);
                login_enter_btn.setEnabled(true);

                skipScreen();
            }

            @Override
            public void onFailure(Call<BasicResellerDTO> call, Throwable t) {
                // On failure the overlay is cleared only on a first run. versionChecked is set
                // anyway, so skipScreen can go on with cached data.
                if (first) {
                    progress_dialog.setVisibility(View.GONE);
                    login_enter_btn.setEnabled(true);
                }

                versionChecked = true;

                skipScreen();
            }
        });
    }

    @Override
    public void onAdReceivedInterface(Campaign campaign) {
        Log.d(TAG, "onAdReceivedInterface: " + campaign);
        progress_dialog.setVisibility(View.GONE);
        login_enter_btn.setEnabled(true);
        login_enter_btn.requestFocus();

        // && binds tighter than ||, so this reads: no campaign, or a campaign with neither ad nor
        // poll.
        if (campaign == null || campaign.getInsideAd() == null && campaign.getInsidePoll() == null) {
            tryNavigate(navigateIntent == null ? getIntent() : navigateIntent, true);
            skipScreen();
            return;
        }

        // the campaign has an inside ad, a poll or both
        mActiveInsideAd = campaign.getInsideAd();
        mActivePoll = campaign.getInsidePoll();

        if (mActiveInsideAd != null) {
            mMuteInsideAd = mActiveInsideAd.isMuteInsideAd();
        }

        // both present: the higher load balancing weight wins
        if (mActiveInsideAd != null && mActivePoll != null) {
            login_enter_btn.setVisibility(View.VISIBLE);

            // Ties go to the ad: equal weights of 5 and 5 show the ad first, and the poll can
            // follow when the ad ends.
            if (mActiveInsideAd.getAdLoadbalancingWeight() >= mActivePoll.getAdLoadbalancingWeight()) {
                showInsideAd();
            } else {
                showActivePollInCenterOfCampaignView();
            }

        } else if (mActiveInsideAd != null) {
            login_enter_btn.setVisibility(View.VISIBLE);
            showInsideAd();
        } else if (mActivePoll != null) {
            login_enter_btn.setVisibility(View.VISIBLE);
            showActivePollInCenterOfCampaignView();
        }
    }

    @Override
    public void pollAnswered() {
    }

    /**
     * Shows the stored poll in the campaign view; the result comes back through hidePoll.
     */
    private void showActivePollInCenterOfCampaignView() {
        mCampaignView.showPoll(mActivePoll);
    }

    /**
     * Sends the request analytics event, shows the campaign view and starts the ad with no delay
     * at volume 1 or 0. In landscape it fills the screen; in portrait it takes full height only
     * when the ad asks for full screen. Finally the bridge is registered so the ad page can call
     * it as Android.
     */
    public void showInsideAd() {
        CampaignAnalytics.sendRequestCampaign(AnalyticsConstants.SCREEN_SPLASH, mActiveInsideAd);

        if (mCampaignView.getVisibility() == View.GONE) {
            mCampaignView.setVisibility(View.VISIBLE);
        }

        // Any start delay set on the ad is replaced by zero here.
        mActiveInsideAd.setStartAfterSeconds(0);
        mCampaignView.showAd(mActiveInsideAd, !mMuteInsideAd ? 1 : 0);

        if (mCampaignView != null) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (mActiveInsideAd != null && mActiveInsideAd.getShowInsideAdsInFullScreen()) {
                    mCampaignView.getLayoutParams().height = FrameLayout.LayoutParams.MATCH_PARENT;
                }
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mCampaignView.getLayoutParams().width = FrameLayout.LayoutParams.MATCH_PARENT;
                mCampaignView.getLayoutParams().height = FrameLayout.LayoutParams.MATCH_PARENT;
            }
        }

        mCampaignView.setForegroundGravity(Gravity.CENTER);
        mCampaignView.getAdPlayerView().addJavascriptInterface(mAdInterface, "Android");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        }
    }

    /**
     * Any earlier pending jump is cancelled, so only the latest call acts, one second after it is
     * made. It presses Enter only with no ad or poll showing (polls show to logged-in users), the
     * splash video hidden, and the version check done with no update. Otherwise it just shows the
     * Enter button.
     */
    private void skipScreen() {
        // Clearing every message on mHandler cancels the earlier pending press, which gives the
        // debounce described above.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(() -> {
            try {
                // Example: versionChecked true, no ad, a poll present but the user logged out, and
                // the video hidden: Enter is pressed. With the user logged in, the button is only
                // shown.
                if (mActiveInsideAd == null && (mActivePoll == null || !AppController.isUserLoggedIn)
                        && splash_background_video.getVisibility() != View.VISIBLE
                        && versionChecked && !hasNewVersion) {
                    if (login_enter_btn.isEnabled()) {
                        login_enter_btn.performClick();
                    }
                } else {
                    login_enter_btn.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 1000);
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        if (!Helper.checkIfSTB(this)) {
            String deviceName = Build.MANUFACTURER;

            if (deviceName != null) {
                String hash = "YOUR_HASH_TOKEN";

                Call<List<SettopboxDevicesDTO>> call = AppController.getInstance().getApiInterface().saveSTB(hash, deviceName);
                call.enqueue(new Callback<List<SettopboxDevicesDTO>>() {
                    @Override
                    public void onResponse(Call<List<SettopboxDevicesDTO>> call, Response<List<SettopboxDevicesDTO>> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            AppDatabaseProvider.provideSettoboxDevicesDataSource().insertDevice(response.body().toArray(new SettopboxDevicesDTO[response.body().size()]))
                                    .subscribeOn(Schedulers.io())
                                    .subscribe();
                        }
                    }

                    @Override
                    public void onFailure(Call<List<SettopboxDevicesDTO>> call, Throwable t) {
                    }
                });
            }
        }

        login_enter_btn.setOnKeyListener(null);
        return false;
    }

    /**
     * Runs on its own thread because the advertising id lookup blocks and may not run on the main
     * thread; failures are only logged, and nothing is stored.
     */
    private void readAndSaveAdId() {
        new Thread(() -> {
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(this);
                if (adInfo != null) {
                    SharedPreferencesHelper.putAdId(adInfo.getId());
                    SharedPreferencesHelper.putAdLimitTracking(adInfo.isLimitAdTrackingEnabled());
                }
            } catch (Exception e) {
                Logger.logError("cannot get adid", e);
            }
        }).start();
    }

    /**
     * A non-empty stored referrer becomes the active referrer id; logged-out users, or users who
     * logged in with skip, then get showNameAndEmailForm.
     */
    private void checkIfIsInstalledFromReferrer() {
        if (!SharedPreferencesHelper.getReferrer().equals("")) {
            activeReferrerId = SharedPreferencesHelper.getReferrer();

            if (!AppController.isUserLoggedIn
                    || SharedPreferencesHelper.getLoggedWithSkip()) {
                showNameAndEmailForm();
            }
        }
    }

    /**
     * Acts only on links that contain both the app url scheme string and events/. The last path
     * segment becomes the referrer id. Logged-out or skip users get showNameAndEmailForm; others
     * go straight to event details in a new task.
     */
    private void checkIfIsOpenedFromURL() {
        Uri appLinkData = getIntent().getData();

        if (appLinkData != null) {
            String url = appLinkData.toString();
            if (!url.contains(getString(R.string.app_url_scheme)) || !url.contains("events/")) {
                return;
            }

            // Example: a link ending in events/abc123 gives abc123; with a trailing slash, split
            // drops the empty tail, so abc123 is still used.
            String[] splited = url.split("/");
            activeReferrerId = splited[splited.length - 1];

            if (!AppController.isUserLoggedIn
                    || SharedPreferencesHelper.getLoggedWithSkip()) {
                showNameAndEmailForm();
            } else {
                Intent detailsIntent = new Intent(this, EventDetailsActivity.class);
                detailsIntent.putExtra("referrerId", activeReferrerId);
                detailsIntent.putExtra("from", "splash");
                detailsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(detailsIntent);
                finish();
            }
        }
    }

    private void showNameAndEmailForm() {
    }

    /**
     * Checks the form: a non-blank first name, a non-blank email that Helper accepts, and a
     * password of at least 6 characters after trimming. The first failure marks its field, shows
     * an alert and stops. The untrimmed values are sent on.
     */
    public void createAccount(View view) {
        EditText splash_firstname = findViewById(R.id.splash_firstname);
        EditText splash_email = findViewById(R.id.splash_email);
        EditText splash_password = findViewById(R.id.splash_password);

        if (splash_firstname.getText().toString().trim().length() == 0) {
            splash_firstname.setError(getString(R.string.invalid_value));
            Helper.showAlert(this, LocaleHelper.getStringWithLocaleById(R.string.invalid_value, SharedPreferencesHelper.getSelectedLanguage(), this),
                    LocaleHelper.getStringWithLocaleById(R.string.invalid_value_for_email, SharedPreferencesHelper.getSelectedLanguage(), this),
                    LocaleHelper.getStringWithLocaleById(R.string.ok, SharedPreferencesHelper.getSelectedLanguage(), this));
            return;
        }

        if (splash_email.getText().toString().trim().length() == 0
                || !Helper.isValidEmail(splash_email.getText().toString().trim())) {
            splash_email.setError(getString(R.string.invalid_value));
            Helper.showAlert(this, LocaleHelper.getStringWithLocaleById(R.string.invalid_value, SharedPreferencesHelper.getSelectedLanguage(), this),
                    LocaleHelper.getStringWithLocaleById(R.string.invalid_value_for_email, SharedPreferencesHelper.getSelectedLanguage(), this),
                    LocaleHelper.getStringWithLocaleById(R.string.ok, SharedPreferencesHelper.getSelectedLanguage(), this));
            return;
        }

        if (splash_password.getText().toString().trim().length() < 6) {
            splash_password.setError(getString(R.string.invalid_value));
            Helper.showAlert(this, LocaleHelper.getStringWithLocaleById(R.string.invalid_value, SharedPreferencesHelper.getSelectedLanguage(), this),
                    LocaleHelper.getStringWithLocaleById(R.string.invalid_value_for_password, SharedPreferencesHelper.getSelectedLanguage(), this),
                    LocaleHelper.getStringWithLocaleById(R.string.ok, SharedPreferencesHelper.getSelectedLanguage(), this));
            return;
        }

        createAccount(splash_firstname.getText().toString(), splash_email.getText().toString(), splash_password.getText().toString());
    }

    /**
     * Asks the server for a user tied to the current auth token. On success it stores the user
     * with its temporary password as the saved password, sets the revert-user flag and logs in
     * with those credentials. A non-success response shows a server error, and a network failure
     * is silent.
     */
    private void createAccount(String firstname, String email, String password) {
        Call<UserDTO> call = AppController.getInstance().getApiInterface().getUserForReferrer("YOUR_HASH_TOKEN",
                SharedPreferencesHelper.getXAuthToken(),
                firstname,
                email,
                password,
                "YOUR_APP_ID");

        call.enqueue(new Callback<UserDTO>() {
            @Override
            public void onResponse(Call<UserDTO> call, Response<UserDTO> response) {
                if (response.isSuccessful() && response.body() != null) {
                    UserDTO user = response.body();
                    SharedPreferencesHelper.putUser(user);

                    SharedPreferencesHelper.putUsername(user.getUsername());
                    SharedPreferencesHelper.putPassword(user.getTempData());
                    SharedPreferencesHelper.putToRevertUser(true);

                    loginWithUsernameAndPassword(user.getUsername(), user.getTempData());
                } else {
                    Helper.showAlert(SplashscreenActivity.this, LocaleHelper.getStringWithLocaleById(R.string.server_error,
                            SharedPreferencesHelper.getSelectedLanguage(), SplashscreenActivity.this),
                            LocaleHelper.getStringWithLocaleById(R.string.server_error_try_again, SharedPreferencesHelper.getSelectedLanguage(), SplashscreenActivity.this),
                            LocaleHelper.getStringWithLocaleById(R.string.ok, SharedPreferencesHelper.getSelectedLanguage(), SplashscreenActivity.this));
                }
            }

            @Override
            public void onFailure(Call<UserDTO> call, Throwable t) {

            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        mHandler.removeCallbacksAndMessages(null);
        try {
            mAdInterface.stopAd();
        } catch (Exception ignored) {
        }

        AppController.activityPaused();

        try {
            if (splash_background_video.isPlaying()) {
                splash_background_video.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        if (mCampaignView != null) {
            mCampaignView.destroyPoll();
        }

        try {
            if (tokenRefreshBroadcastReceiver != null) {
                unregisterReceiver(tokenRefreshBroadcastReceiver);
            }
            tokenRefreshBroadcastReceiver = null;
        } catch (Exception e) {
            Log.e(TAG, "onStop: ", e);
        }

        try {
            if (installReferrerBroadcastReceiver != null) {
                unregisterReceiver(installReferrerBroadcastReceiver);
                installReferrerBroadcastReceiver = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "onStop: ", e);
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (mCampaignView != null) {
            mCampaignView.destroyAdPlayer();
        }
        mHandler.removeCallbacksAndMessages(null);

        Log.d(TAG, "onDestroy: ");
        try {
            if (pd != null && pd.isShowing())
                pd.dismiss();

            if (splash_background != null)
                splash_background_video.stopPlayback();
        } catch (Exception e) {
            Log.e(TAG, "onDestroy: ", e);
        }

        try {
            if (tokenRefreshBroadcastReceiver != null) {
                unregisterReceiver(tokenRefreshBroadcastReceiver);
            }
            tokenRefreshBroadcastReceiver = null;
        } catch (Exception e) {
            Log.e(TAG, "onDestroy: ", e);
        }

        try {
            if (installReferrerBroadcastReceiver != null) {
                unregisterReceiver(installReferrerBroadcastReceiver);
                installReferrerBroadcastReceiver = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "onDestroy: ", e);
        }

        mCompositeDisposable.dispose();
        super.onDestroy();
    }

    /**
     * True when the id resolves to a resource name; getResourceName throws NotFoundException for
     * unknown ids, which this maps to false.
     */
    public boolean isResource(int id) {
        boolean found = false;
        try {
            if (getResources().getResourceName(id) != null) {
                found = true;
            }
        } catch (Resources.NotFoundException e) {

        }
        return found;
    }

    /**
     * Every launch from here without data of its own carries the splash intent's data, or else the
     * install referrer. A caller's own data, such as a store link, is kept.
     */
    @Override
    public void startActivity(Intent intent) {
        // Intents built in enter and the other launches here carry no data of their own, so this
        // is how a deep link or referrer reaches the next screen. Example: a splash opened with a
        // link that starts MainLayoutActivity passes that link on.
        if (intent.getData() == null && getIntent() != null && getIntent().getData() != null) {
            intent.setData(getIntent().getData());
        } else if (intent.getData() == null && referrer != null) {
            intent.setData(Uri.parse(referrer));
        }

        super.startActivity(intent);
    }

    @Override
    public void show() {

    }

    @Override
    public void hide() {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public void hidePoll() {
        if (Helper.isActivityRunning(SplashscreenActivity.class, this)) {
            mActivePoll = null;
            mCampaignView.destroyPoll();

            if (mActiveInsideAd != null) {
                showInsideAd();
            } else {
                tryNavigate(navigateIntent == null ? getIntent() : navigateIntent, true);
            }
        }
    }

    @Override
    public void adSkipped() {

    }

    @Override
    public void adCompleted() {
        mActiveInsideAd = null;

        mCampaignView.post(() -> {
            if (mActivePoll != null && AppController.isUserLoggedIn) {
                showActivePollInCenterOfCampaignView();
            } else {
                mCampaignView.destroyAdPlayer();
            }
        });
    }

    @Override
    public void adError(String errorMessage) {
        mCampaignView.post(() -> {
            mCampaignView.getAdPlayerView().stopLoading();

            if (mActivePoll != null && AppController.isUserLoggedIn) {
                showActivePollInCenterOfCampaignView();
            } else {
                mCampaignView.destroyAdPlayer();
                tryNavigate(navigateIntent == null ? getIntent() : navigateIntent, true);
            }
        });

        if (mActiveInsideAd != null)
            CampaignAnalytics.sendErrorCampaign(AnalyticsConstants.SCREEN_SPLASH, mActiveInsideAd);
    }

    @Override
    public void adSkippable() {

    }

    @Override
    public void adReady() {
        runOnUiThread(() -> {
            mCampaignView.setVisibility(View.VISIBLE);
            mCampaignView.getContainerView().setVisibility(View.VISIBLE);
        });

        if (mActiveInsideAd != null) {
            RetrofitTasks.putInsideAdImpression(mActiveInsideAd.getId());
            new FirebaseAnalyticsBundleBuilder().sendSegmentAdDisplayed(
                    SharedPreferencesHelper.getGeneratedSessionId(),
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    mActiveInsideAd.getId(),
                    mActiveInsideAd.getName(),
                    mActiveInsideAd.getDurationInSeconds(),
                    "splash",
                    mActiveInsideAd.getType());

            CampaignAnalytics.sendStartCampaign(AnalyticsConstants.SCREEN_SPLASH, mActiveInsideAd);
        }
    }

    @Override
    public void adVolumeChanged(int volume) {

    }

    @Override
    public void adClicked() {
        CampaignAnalytics.sendLearnMoreCampaign(AnalyticsConstants.SCREEN_SPLASH, mActiveInsideAd);
    }

    /**
     * Copies a referrerId extra into referrer for later launches; a broadcast without it keeps the
     * previous value.
     */
    public class InstallReferrerBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            String referrerId = null;
            if (extras != null) {
                referrerId = extras.getString("referrerId");
            }
            if (referrerId != null) {
                referrer = referrerId;
            }
        }
    }

    /**
     * Maps the tokenBroadcastInfo string to a follow-up request, and unknown values do nothing.
     * refreshAllOnSplash reloads user, services, reseller and layout with this activity as the
     * callback target.
     */
    public class TokenRefreshBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null) {
                if (intent.hasExtra("tokenBroadcastInfo")) {
                    switch (intent.getStringExtra("tokenBroadcastInfo")) {
                        case "getUserServices":
                            RetrofitTasks.getOnlyUserServices(context);
                            break;
                        case "getUserAsync":
                            RetrofitTasks.getOnlyUser(true);
                            break;
                        case "getResellerFull":
                            RetrofitTasks.getOnlyReseller(context);
                            break;
                        case "getApplicationLayout":
                            RetrofitTasks.getOnlyApplicationLayout(context);
                            break;
                        case "refreshAllOnSplash":
                            RetrofitTasks.getUserAndUserServicesAndResellerAndAppLayout(SplashscreenActivity.this);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Methods marked JavascriptInterface are callable from the ad page as Android.name. The
     * WebView calls them on a background thread, so every view change here goes through
     * runOnUiThread or post.
     */
    public class WebAppInterface {
        Context mContext;

        /**
         * Instantiate the interface and set the context
         **/
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void sound(int level) {

        }

        @JavascriptInterface
        public void startAd() {
            // Read once: another thread clears the field when the ad ends or Enter is pressed.
            InsideAd ad = mActiveInsideAd;
            if (ad == null) {
                return;
            }
            // Shows the container and player view; the impression and analytics below use the
            // local copy of the ad.
            runOnUiThread(() -> {
                mCampaignView.setVisibility(View.VISIBLE);
                mCampaignView.getContainerView().setVisibility(View.VISIBLE);
                mCampaignView.getAdPlayerView().setVisibility(View.VISIBLE);
            });
            RetrofitTasks.putInsideAdImpression(ad.getId());
            new FirebaseAnalyticsBundleBuilder().sendSegmentAdDisplayed(
                    SharedPreferencesHelper.getGeneratedSessionId(),
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    ad.getId(),
                    ad.getName(),
                    ad.getDurationInSeconds(),
                    "splash",
                    ad.getType());
            CampaignAnalytics.sendStartCampaign(AnalyticsConstants.SCREEN_SPLASH, ad);
        }

        @JavascriptInterface
        public void adError() {
            mCampaignView.post(() -> {
                mCampaignView.getAdPlayerView().stopLoading();

                if (mActivePoll != null && AppController.isUserLoggedIn) {
                    showActivePollInCenterOfCampaignView();
                } else {
                    mCampaignView.destroyAdPlayer();
                    tryNavigate(navigateIntent == null ? getIntent() : navigateIntent, true);
                }
            });
            CampaignAnalytics.sendErrorCampaign(AnalyticsConstants.SCREEN_SPLASH, mActiveInsideAd);
        }

        @JavascriptInterface
        public void stopAd() {
            mActiveInsideAd = null;

            mCampaignView.post(() -> {
                if (mActivePoll != null && AppController.isUserLoggedIn) {
                    showActivePollInCenterOfCampaignView();
                } else {
                    mCampaignView.destroyAdPlayer();
                }
            });
        }

        @JavascriptInterface
        public void learnMore(String redirectUrl) {
            startActivity(WebViewActivity.createIntent(SplashscreenActivity.this, redirectUrl));
            CampaignAnalytics.sendLearnMoreCampaign(AnalyticsConstants.SCREEN_SPLASH, mActiveInsideAd);
        }

    }
}
