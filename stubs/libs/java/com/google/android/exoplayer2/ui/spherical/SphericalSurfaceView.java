// Stand-in for ExoPlayer 2.10's SphericalSurfaceView (360° video); it decodes and draws nothing.
package com.google.android.exoplayer2.ui.spherical;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * The library's view is a GLSurfaceView rendering a sphere; this one is a plain SurfaceView that
 * keeps its stereo mode and whether it is resumed.
 */
public final class SphericalSurfaceView extends SurfaceView {

    private int defaultStereoMode;
    private boolean resumed;

    public SphericalSurfaceView(Context context) {
        this(context, null);
    }

    public SphericalSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** C.STEREO_MODE_*: 0 mono, 1 top-bottom, 2 left-right, 3 stereo mesh. */
    public void setDefaultStereoMode(int stereoMode) {
        defaultStereoMode = stereoMode;
    }

    public void onResume() {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }
}
