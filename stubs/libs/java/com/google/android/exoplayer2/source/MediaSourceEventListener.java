// Stand-in for ExoPlayer 2.10's MediaSourceEventListener; it decodes nothing (no loads to report).
package com.google.android.exoplayer2.source;

public interface MediaSourceEventListener {
}
