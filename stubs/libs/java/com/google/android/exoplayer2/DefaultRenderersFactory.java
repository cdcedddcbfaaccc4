// Stand-in for ExoPlayer 2.10's DefaultRenderersFactory; it decodes nothing (no renderers are built).
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory implements RenderersFactory {

    private final Context context;

    public DefaultRenderersFactory(Context context) {
        this.context = context;
    }
}
