/*
 * Shows a web page in a WebView and lets the page report payment results back to the app through a
 * JavaScript bridge. A caller builds the launch Intent with one of the createIntent overloads.
 * onCreate reads the extras in init, builds request headers on an IO thread in getHeaders, and
 * loads either the given URL or the buy URL with those headers. The page calls successfullyPaid,
 * paymentError or error on the object registered as "Android"; a successful payment refreshes user
 * data and finishes with RESULT_FIRST_USER, while leaving by back or home without paying ends with
 * RESULT_CANCELED or a plain finish. MyChrome handles HTML5 fullscreen video by placing the page's
 * custom view over the decor view and hiding the system bars.
 */
package com.garrilin.streannott.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.android.material.snackbar.Snackbar;
import com.garrilin.streannott.R;
import com.garrilin.streannott.analytics.AnalyticsConstants;
import com.garrilin.streannott.analytics.FirebaseAnalyticsBundleBuilder;
import com.garrilin.streannott.application.AppController;
import com.garrilin.streannott.background.retrofit.RetrofitTasks;
import com.garrilin.streannott.fragment.BackHandledFragment;
import com.garrilin.streannott.model.reseller.BasicResellerDTO;
import com.garrilin.streannott.model.reseller.ResellerDTO;
import com.garrilin.streannott.storage.app.AppDatabaseProvider;
import com.garrilin.streannott.util.Helper;
import com.garrilin.streannott.util.Logger;
import com.garrilin.streannott.util.SharedPreferencesHelper;
import com.garrilin.streannott.util.UrlHandler;
import com.garrilin.streannott.util.views.WebViewRedirectResolver;
import com.zalvomex.exo2player.Player;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class WebViewActivity extends BaseActivity implements BackHandledFragment.BackHandlerInterface {

    /**
     * Found in init; all page loading, history navigation and fullscreen callbacks go through this
     * view.
     */
    private WebViewRedirectResolver webView;
    private RelativeLayout webView_title_wrapper;

    /**
     * Copied from the Intent extras in init. Each stays null when the launching overload did not
     * set that extra, and all seven are sent as request headers by getHeaders; dataType also picks
     * the analytics event in the bridge methods.
     */
    private String dataType, dataId, name, amount, token, currency, lang;

    /**
     * The extra keys are literal strings that init reads back, so a key renamed here must be
     * renamed there too. With only a URL, every header field from the Intent is null.
     */
    public static Intent createIntent(Context context, String intentWebURL) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("intentWebURL", intentWebURL);
        return intent;
    }

    /**
     * Sets the same extras as the last overload except lang, so the lang header is null for this
     * launch.
     */
    public static Intent createIntent(Context context, String intentWebURL, String datatype, String dataId, String name, String amount, String token, String currency, String storeId, String paymentType) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("intentWebURL", intentWebURL);
        intent.putExtra("datatype", datatype);
        intent.putExtra("dataId", dataId);
        intent.putExtra("name", name);
        intent.putExtra("amount", amount);
        intent.putExtra("token", token);
        intent.putExtra("currency", currency);
        intent.putExtra("storeId", storeId);
        intent.putExtra("paymentType", paymentType);
        return intent;
    }

    /**
     * Without dataId, name and amount, those headers are null; amount goes through String.valueOf
     * in getHeaders and is then sent as the text "null".
     */
    public static Intent createIntent(Context context, String intentWebURL, String datatype, String token, String currency, String lang){
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("intentWebURL", intentWebURL);
        intent.putExtra("datatype", datatype);
        intent.putExtra("token", token);
        intent.putExtra("currency", currency);
        intent.putExtra("lang", lang);
        return intent;
    }

    public static Intent createIntent(Context context, String intentWebURL, String datatype, String dataId, String name, String amount, String token, String currency, String lang) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("intentWebURL", intentWebURL);
        intent.putExtra("datatype", datatype);
        intent.putExtra("dataId", dataId);
        intent.putExtra("name", name);
        intent.putExtra("amount", amount);
        intent.putExtra("token", token);
        intent.putExtra("currency", currency);
        intent.putExtra("lang", lang);
        return intent;
    }

    @Override
    protected void onCreate(final Bundle bundle){
        // init must run before any load, because it finds webView and reads the extras that
        // getHeaders sends.
        super.onCreate(bundle);
        setContentView(R.layout.activity_web_view);
        init();
        String intentWebURL = getIntent().getStringExtra("intentWebURL");
        // A non-empty URL gets the desktop user agent and a hidden title bar; a null or empty URL
        // loads the buy page with the default user agent and the title bar left visible.
        if (intentWebURL != null && !intentWebURL.equals("")) {
            // desktop browser user agent for external pages
            webView.getSettings().setUserAgentString(Player.WEB_CHROME_UA);
            loadUrlWithHeaders(intentWebURL);
            webView_title_wrapper.setVisibility(View.GONE);
        } else {
            // Reassigned so the log line and the analytics screen event below record the buy URL
            // that was actually loaded.
            intentWebURL = UrlHandler.getBuyWebUrl();
            loadUrlWithHeaders(UrlHandler.getBuyWebUrl());
        }

        Logger.log("webViewActivity "+ intentWebURL);

        new FirebaseAnalyticsBundleBuilder()
                .appendUserId(SharedPreferencesHelper.getUserId())
                .appendScreen(AnalyticsConstants.SCREEN_WEB, intentWebURL)
                .buildAndSend(AnalyticsConstants.EVENT_OPEN_SCREEN);
    }

    private void init() {
        webView_title_wrapper = findViewById(R.id.webview_title_wrapper);
        webView = findViewById(R.id.webview);
        // The bridge and the Chrome client are attached here, before loadUrlWithHeaders runs, so
        // the first page already sees the "Android" object.
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");
        webView.setWebChromeClient(new MyChrome());
        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on for the page to reach the bridge at all; DOM storage lets the page
        // keep its own web storage.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webSettings.setAllowFileAccess(true);


        Intent intent = getIntent();

        // Guards the reads so every field simply stays null when there is no launching Intent.
        if (intent != null) {
            dataType = intent.getStringExtra("datatype");
            dataId = intent.getStringExtra("dataId");
            name = intent.getStringExtra("name");
            amount = intent.getStringExtra("amount");
            token = intent.getStringExtra("token");
            currency = intent.getStringExtra("currency");
            lang = intent.getStringExtra("lang");
        }
    }

    // custom js object for js to android communication
    public class WebAppInterface {
        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        /**
         * Called from page JavaScript on a WebView background thread, not the main thread. The
         * dataId and name arguments come from the page; only dataType comes from the Intent.
         */
        @JavascriptInterface
        public void successfullyPaid(String dataId, String name) {
            // Any dataType other than exactly "package_plan", including null, is reported as a
            // movie purchase.
            if ("package_plan".equals(dataType)) { //if it is a package plan
                RetrofitTasks.getOnlyUserServices(mContext);
                new FirebaseAnalyticsBundleBuilder()
                        .appendUserId(SharedPreferencesHelper.getUserId())
                        .appendServiceId(dataId)
                        .appendServiceName(name)
                        .buildAndSend(AnalyticsConstants.EVENT_BUY_SERVICE_SUCCESS);
            } else { //otherwise it is a movie
                new FirebaseAnalyticsBundleBuilder()
                        .appendUserId(SharedPreferencesHelper.getUserId())
                        .appendVodId(dataId)
                        .appendVodName(name)
                        .buildAndSend(AnalyticsConstants.EVENT_BUY_MOVIE_SUCCESS);
            }

            // refresh the user's services and the user
            RetrofitTasks.getOnlyUserServices(mContext);
            RetrofitTasks.getOnlyUser(true);

            // RESULT_FIRST_USER tells the caller the purchase succeeded, while onBackPressed sets
            // RESULT_CANCELED for the other exits.
            setResult(Activity.RESULT_FIRST_USER);
            finish();
        }

        /**
         * Only sends the error analytics event; the activity stays open with the page still shown.
         */
        @JavascriptInterface
        public void paymentError(String dataId, String name) {
            if ("package_plan".equals(dataType)) { //if it is a package plan
                new FirebaseAnalyticsBundleBuilder()
                        .appendUserId(SharedPreferencesHelper.getUserId())
                        .appendServiceId(dataId)
                        .appendServiceName(name)
                        .buildAndSend(AnalyticsConstants.EVENT_BUY_SERVICE_ERROR);
            } else { //otherwise it is a movie
                new FirebaseAnalyticsBundleBuilder()
                        .appendUserId(SharedPreferencesHelper.getUserId())
                        .appendVodId(dataId)
                        .appendVodName(name)
                        .buildAndSend(AnalyticsConstants.EVENT_BUY_MOVIE_ERROR);
            }
        }

        @JavascriptInterface
        public void error(String message) {
            // The message text comes straight from the page and is shown as a long snackbar
            // anchored to the title wrapper view.
            Snackbar.make(webView_title_wrapper, message, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history. Only at its start does it leave, finishing
        // directly when the insideGame extra is true and otherwise going through onBackPressed so
        // a result gets set.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (this.webView.canGoBack()) {
                    this.webView.goBack();
                } else {
                    if (getIntent().hasExtra("insideGame") && getIntent().getBooleanExtra("insideGame", false)) {
                        finish();
                    } else {
                        onBackPressed();
                    }
                }
                // Returning true consumes back, so the superclass does not handle the same key a
                // second time.
                return true;
            // Key code 179 toggles the main menu and, because of the break, is then still passed
            // on to the superclass.
            case 179:
                showOrHideMainMenu();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    // The geocoder lookup in getHeaders may wait on the network, so the headers are made off the
    // main thread and the page is loaded once they are ready.
    private void loadUrlWithHeaders(String url) {
        // loadUrl is a WebView call and must be made on the main thread, which observeOn ensures
        // after getHeaders finishes on the IO thread.
        Single.fromCallable(this::getHeaders)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(headers -> webView.loadUrl(url, headers));
    }

    /**
     * WebView sends these headers only with the request made by this loadUrl call, not with later
     * navigations inside the page.
     */
    private Map<String, String> getHeaders() {
        String postalCode;
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        // An empty geocoder result makes get(0) throw; that and any other exception leave the
        // postal code as an empty string.
        try {
            postalCode = geocoder.getFromLocation(SharedPreferencesHelper.getLastKnownLatitude(), SharedPreferencesHelper.getLastKnownLongitude(), 1).get(0).getPostalCode();
        } catch (Exception e) {
            postalCode = "";
        }

        Map<String, String> headersMap = new HashMap<>();
        // A database read, which is one more reason this method runs on the IO scheduler rather
        // than the main thread.
        BasicResellerDTO basicResellerDTO = AppDatabaseProvider.provideBasicResellerDataSource().getBasicReseller();

        headersMap.put("dataId", dataId);
        headersMap.put("datatype", dataType);
        headersMap.put("name", name);
        headersMap.put("amount", String.valueOf(amount));
        headersMap.put("token", token);
        headersMap.put("Authorization", "YOUR_AUTHORIZATION_KEY");
        headersMap.put("currency", currency);
        headersMap.put("lang", lang);
        headersMap.put("deviceId", Helper.getMacAdress(AppController.getInstance()));
        headersMap.put("deviceType", Helper.getDeviceKind(AppController.getInstance()));
        headersMap.put("deviceOs", "Android");
        headersMap.put("postalCode", postalCode);
        // The default zone's long display name in the default locale is sent, not its zone ID.
        headersMap.put("timeZone", TimeZone.getDefault().getDisplayName());

        // The logo comes from the stored basic reseller first and falls back to the full reseller
        // in shared preferences. If neither has one, no logo header is sent at all.
        String resellerLogo = null;

        if (basicResellerDTO != null) {
            if (basicResellerDTO.getLogo() != null) {
                resellerLogo = basicResellerDTO.getLogo();
            }
        }

        if (resellerLogo == null) {
            ResellerDTO resellerDTO = SharedPreferencesHelper.getFullReseller();
            if (resellerDTO != null) {
                if (resellerDTO.getLogo() != null) {
                    resellerLogo = resellerDTO.getLogo();
                }
            }
        }

        Logger.log("resellerDTO.getImage()" + resellerLogo);
        if (resellerLogo != null) {
            headersMap.put("logo", resellerLogo);
        }
        return headersMap;
    }

    /**
     * Shows HTML5 video fullscreen by adding the page's custom view on top of the decor view; the
     * orientation and callback saved in onShowCustomView are used again in onHideCustomView.
     */
    class MyChrome extends WebChromeClient {

        private View mCustomView;
        private WebChromeClient.CustomViewCallback mCustomViewCallback;
        protected FrameLayout mFullscreenContainer;
        private int mOriginalOrientation;
        private int mOriginalSystemUiVisibility;

        MyChrome() {
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            // A poster bitmap is returned only while a custom view is being shown; otherwise this
            // returns null.
            if (mCustomView == null) {
                return null;
            }
            return BitmapFactory.decodeResource(WebViewActivity.this.getApplicationContext().getResources(), R.drawable.ic_logo);
        }

        @Override
        public void onHideCustomView() {
            ((FrameLayout)getWindow().getDecorView()).removeView(this.mCustomView);
            this.mCustomView = null;
            getWindow().getDecorView().setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            showSystemUI();
            setRequestedOrientation(this.mOriginalOrientation);
            this.mCustomViewCallback.onCustomViewHidden();
            this.mCustomViewCallback = null;
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            // A second show request while a view is active hides the current one instead; the new
            // view is not shown.
            if (this.mCustomView != null)
            {
                onHideCustomView();
                return;
            }
            this.mCustomView = view;
            this.mOriginalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            // Saved so onHideCustomView can put back the orientation the activity had before
            // fullscreen.
            this.mOriginalOrientation = getRequestedOrientation();
            this.mCustomViewCallback = callback;
            ((FrameLayout) WebViewActivity.this.getWindow().getDecorView()).addView(this.mCustomView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            hideSystemUI();
        }

        private void hideSystemUI() {
            // Immersive flags hide both the status and navigation bars; a swipe from the edge
            // brings them back.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        private void showSystemUI() {
            // Drops the hide flags but keeps the layout flags, so content still lays out as if the
            // bars were absent.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Forwards the pause to the WebView so its page work is paused while the activity is in
        // the background; onResume restarts it.
        webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home leaves the screen the same way back does once WebView history is used up,
                // but without walking that history.
                if (getIntent().hasExtra("insideGame") && getIntent().getBooleanExtra("insideGame", false)) {
                    finish();
                } else {
                    onBackPressed();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // selectedFragment is inherited; the default back runs only when it exists and its
        // onBackPressed returns true. In every other case the activity finishes with
        // RESULT_CANCELED.
        if (selectedFragment != null && selectedFragment.onBackPressed()) {
            super.onBackPressed();
        }else {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }
}
