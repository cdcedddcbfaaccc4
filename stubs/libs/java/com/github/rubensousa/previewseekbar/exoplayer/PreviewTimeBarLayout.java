// Stand-in for previewseekbar 1.x PreviewTimeBarLayout: the ExoPlayer time-bar form of PreviewSeekBarLayout, sharing its preview frame handling.
package com.github.rubensousa.previewseekbar.exoplayer;

import android.content.Context;
import android.util.AttributeSet;

import com.github.rubensousa.previewseekbar.PreviewSeekBarLayout;

public class PreviewTimeBarLayout extends PreviewSeekBarLayout {

    public PreviewTimeBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
