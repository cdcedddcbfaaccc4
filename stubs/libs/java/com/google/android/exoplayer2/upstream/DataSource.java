// Stand-in for ExoPlayer 2.10's DataSource; it decodes nothing and reads no data.
package com.google.android.exoplayer2.upstream;

/** Only the factory type is used: the stand-in media sources keep it but load nothing. */
public interface DataSource {

    interface Factory {
    }
}
