/*
 * A FrameLayout that decides its own visibility once, when it is built, by comparing a fixed
 * reseller id with two constants; all three constructors run the same check after the superclass
 * setup.
 */
package com.garrilin.streannott.util.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.garrilin.streannott.util.constants.Constants;

public class SelfieAdsWithoutCashLayout extends FrameLayout {

    public SelfieAdsWithoutCashLayout(Context context) {
        super(context);
        init(context);
    }

    public SelfieAdsWithoutCashLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SelfieAdsWithoutCashLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    // Hidden for resellers that do not offer selfie ads without cash.
    private void init(Context context){
        // With the literal as receiver, a null constant simply fails to match; a match on either
        // constant hides the view.
        if ("5b2430092cdcdd8b74de088f".equals(Constants.RESELLER_ID_RED_UNO_PLAY) || "5b2430092cdcdd8b74de088f".equals(Constants.RESELLER_ID_ACTUALIDAD)){
            // GONE rather than INVISIBLE, so the hidden view also takes no layout space.
            setVisibility(View.GONE);
        }
    }
}
