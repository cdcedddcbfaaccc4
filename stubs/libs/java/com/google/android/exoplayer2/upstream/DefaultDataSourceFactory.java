// Stand-in for ExoPlayer 2.10's DefaultDataSourceFactory; it decodes nothing and reads no data.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

/**
 * Keeps its arguments, but unlike ExoPlayer's factory it has no createDataSource, so it opens
 * nothing.
 */
public final class DefaultDataSourceFactory implements DataSource.Factory {

    private final Context context;
    private final String userAgent;
    private final TransferListener listener;

    public DefaultDataSourceFactory(Context context, String userAgent) {
        this(context, userAgent, null);
    }

    public DefaultDataSourceFactory(Context context, String userAgent, TransferListener listener) {
        this.context = context.getApplicationContext();
        this.userAgent = userAgent;
        this.listener = listener;
    }
}
