// Stand-in for ExoPlayer 2.10's NoOpCacheEvictor; it decodes nothing (nothing is cached).
package com.google.android.exoplayer2.upstream.cache;

/** Never evicts: downloads stay until removed. */
public final class NoOpCacheEvictor implements CacheEvictor {
}
