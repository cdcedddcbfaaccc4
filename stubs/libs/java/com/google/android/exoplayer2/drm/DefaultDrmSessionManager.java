// Stand-in for ExoPlayer 2.10's DefaultDrmSessionManager; it decodes and decrypts nothing.
package com.google.android.exoplayer2.drm;

import java.util.HashMap;

/** Holds the license callback for Widevine; the stand-in plays no protected content. */
public class DefaultDrmSessionManager<T extends ExoMediaCrypto> implements DrmSessionManager<T> {

    private final MediaDrmCallback callback;
    private final HashMap<String, String> optionalKeyRequestParameters;

    private DefaultDrmSessionManager(MediaDrmCallback callback, HashMap<String, String> optionalKeyRequestParameters) {
        this.callback = callback;
        this.optionalKeyRequestParameters = optionalKeyRequestParameters;
    }

    public static DefaultDrmSessionManager<FrameworkMediaCrypto> newWidevineInstance(
            MediaDrmCallback callback, HashMap<String, String> optionalKeyRequestParameters)
            throws UnsupportedDrmException {
        return new DefaultDrmSessionManager<>(callback, optionalKeyRequestParameters);
    }
}
