package com.garrilin.streannott.campaign.inside_ad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * WebView that plays an inside-ad page. The page reports to the host through the JavaScript
 * object "Android" that the host adds (startAd, adError, stopAd, learnMore).
 */
public class AdPlayerView extends WebView {

    @SuppressLint("SetJavaScriptEnabled")
    public AdPlayerView(Context context) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Redirects of the ad page stay inside this view.
        setWebViewClient(new WebViewClient());
    }

    /**
     * {width, height} of the image at the URL, read from its header over the network.
     */
    public static int[] getImageDimensions(String imageUrl) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = new URL(imageUrl).openStream()) {
            BitmapFactory.decodeStream(in, null, options);
        }
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("not an image: " + imageUrl);
        }
        return new int[]{options.outWidth, options.outHeight};
    }
}
