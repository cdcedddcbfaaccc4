// Stand-in for ExoPlayer 2.10's CacheEvictor; it decodes nothing (nothing is cached).
package com.google.android.exoplayer2.upstream.cache;

public interface CacheEvictor {
}
