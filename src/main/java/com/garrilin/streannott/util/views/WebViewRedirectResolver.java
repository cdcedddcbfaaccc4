/*
 * Each constructor installs a WebViewClient that lets http, https and scheme-less URLs load inside
 * the view and sends any other scheme to an ACTION_VIEW activity.
 */
package com.garrilin.streannott.util.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garrilin.streannott.util.Logger;

/**
 * A WebView that follows web links and redirects itself instead of handing them to a browser.
 * Links with other schemes (mailto:, tel:, market:, ...) are opened by the app that handles them.
 */
public class WebViewRedirectResolver extends WebView {

    public WebViewRedirectResolver(Context context) {
        super(context);
        init();
    }

    public WebViewRedirectResolver(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WebViewRedirectResolver(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setWebViewClient(new WebViewClient() {
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                // Returning false lets the WebView load the URL itself, and a URL with no scheme
                // is kept in the view as well.
                if (scheme == null || scheme.equals("http") || scheme.equals("https")) {
                    return false;
                }
                try {
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException e) {
                    // When no installed app handles the scheme, the failure is only logged, so the
                    // tap has no visible effect.
                    Logger.logError("WebViewRedirectResolver", e);
                }
                // True tells the WebView not to load the URL, whether or not an activity was
                // started.
                return true;
            }
        });
    }
}
