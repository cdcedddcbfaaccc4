// Stand-in for ExoPlayer 2.10's FrameworkMediaCrypto; it decodes and decrypts nothing.
package com.google.android.exoplayer2.drm;

public final class FrameworkMediaCrypto implements ExoMediaCrypto {

    private FrameworkMediaCrypto() {
    }
}
