// Stand-in for ExoPlayer 2.10's HttpDataSource; it decodes nothing and reads no data.
package com.google.android.exoplayer2.upstream;

public interface HttpDataSource extends DataSource {

    interface Factory extends DataSource.Factory {
    }
}
