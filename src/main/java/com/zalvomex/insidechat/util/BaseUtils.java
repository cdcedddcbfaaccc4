package com.zalvomex.insidechat.util;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

import java.util.Locale;

public class BaseUtils {

    private static final int[] COLORS = {0xffe57373, 0xff64b5f6, 0xff81c784, 0xffffb74d, 0xffba68c8, 0xff4db6ac};
    private static final int SIZE_PX = 96;

    /**
     * A round avatar with the initials of up to two words of text, in a colour picked by the text.
     */
    public static Drawable createTextDrawable(String text) {
        final String initials = initials(text);
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape()) {
            private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            public void draw(Canvas canvas) {
                super.draw(canvas);
                Rect bounds = getBounds();
                textPaint.setColor(Color.WHITE);
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setTextSize(Math.min(bounds.width(), bounds.height()) / 2.5f);
                float y = bounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
                canvas.drawText(initials, bounds.centerX(), y, textPaint);
            }
        };
        drawable.getPaint().setColor(COLORS[Math.abs(initials.hashCode()) % COLORS.length]);
        drawable.setIntrinsicWidth(SIZE_PX);
        drawable.setIntrinsicHeight(SIZE_PX);
        return drawable;
    }

    private static String initials(String text) {
        StringBuilder initials = new StringBuilder();
        for (String word : text.trim().split("\\s+")) {
            if (!word.isEmpty() && initials.length() < 2)
                initials.append(word.charAt(0));
        }
        return initials.toString().toUpperCase(Locale.getDefault());
    }
}
