package com.zalvomex.exo2player;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's Lollipop-safe WebView under the name the triton_view layout uses.
 */
public class LollipopFixedWebView extends com.garrilin.streannott.util.views.LollipopFixedWebView {

    public LollipopFixedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
