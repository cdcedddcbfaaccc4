// Stand-in for ExoPlayer 2.10's DefaultHttpDataSourceFactory; it decodes nothing and reads no data.
package com.google.android.exoplayer2.upstream;

public final class DefaultHttpDataSourceFactory implements HttpDataSource.Factory {

    private final String userAgent;

    public DefaultHttpDataSourceFactory(String userAgent) {
        this.userAgent = userAgent;
    }
}
