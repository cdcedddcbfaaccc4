// Stand-in for ExoPlayer 2.10's MediaDrmCallback; it decodes and decrypts nothing.
package com.google.android.exoplayer2.drm;

/** Where licenses would be fetched; the stand-in never requests one. */
public interface MediaDrmCallback {
}
