// Stand-in for ExoPlayer 2.10's ExoMediaCrypto; it decodes and decrypts nothing.
package com.google.android.exoplayer2.drm;

public interface ExoMediaCrypto {
}
