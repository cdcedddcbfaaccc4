/*
 * Gives a view a solid-colour rectangle background with rounded corners, building a new drawable
 * on every call.
 */
package com.garrilin.streannott.util;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

public class ViewBackgroundHelper {

    private static final int CORNER_RADIUS_DP = 6;

    public static void setRoundedBackground(View view, int color, Context context) {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setColor(color);
        // Converts dp to pixels, so on a screen with density 2.0 the radius is 6 × 2 = 12 px.
        background.setCornerRadius(CORNER_RADIUS_DP * context.getResources().getDisplayMetrics().density);
        view.setBackground(background);
    }
}
