// Stand-in for ExoPlayer 2.10's Cache; it decodes nothing and caches no data.
package com.google.android.exoplayer2.upstream.cache;

public interface Cache {
}
