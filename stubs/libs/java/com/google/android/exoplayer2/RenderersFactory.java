// Stand-in for ExoPlayer 2.10's RenderersFactory; it decodes nothing (no renderers are built).
package com.google.android.exoplayer2;

/** The stand-in player always has three renderers: video, audio and text, in that order. */
public interface RenderersFactory {
}
