// Stand-in for previewseekbar 1.x PreviewSeekBarLayout: a RelativeLayout whose first FrameLayout child is the preview frame.
package com.github.rubensousa.previewseekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class PreviewSeekBarLayout extends RelativeLayout {

    public PreviewSeekBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showPreview() {
        setPreviewVisibility(View.VISIBLE);
    }

    /** Hides the preview frame, keeping its space. */
    public void hidePreview() {
        setPreviewVisibility(View.INVISIBLE);
    }

    private void setPreviewVisibility(int visibility) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof FrameLayout) {
                child.setVisibility(visibility);
                return;
            }
        }
    }
}
