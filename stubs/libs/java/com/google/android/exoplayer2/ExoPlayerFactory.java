// Stand-in for ExoPlayer 2.10's ExoPlayerFactory; it decodes nothing.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context) {
        return newSimpleInstance(context,
                new DefaultTrackSelector(new AdaptiveTrackSelection.Factory(10000, 25000, 25000, 0.75f)));
    }

    public static SimpleExoPlayer newSimpleInstance(Context context, TrackSelector trackSelector) {
        return newSimpleInstance(context, new DefaultRenderersFactory(context), trackSelector, null);
    }

    public static SimpleExoPlayer newSimpleInstance(Context context, RenderersFactory renderersFactory,
                                                    TrackSelector trackSelector,
                                                    DrmSessionManager<FrameworkMediaCrypto> drmSessionManager) {
        // The player gets the renderers factory and DRM manager but ignores them; the library
        // builds its renderers from them.
        return new SimpleExoPlayer(context, renderersFactory, trackSelector, drmSessionManager);
    }
}
