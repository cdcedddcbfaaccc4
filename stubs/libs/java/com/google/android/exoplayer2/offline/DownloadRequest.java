// Stand-in for ExoPlayer 2.10's DownloadRequest; it decodes nothing.
package com.google.android.exoplayer2.offline;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DownloadRequest {

    public static final String TYPE_PROGRESSIVE = "progressive";
    public static final String TYPE_DASH = "dash";
    public static final String TYPE_HLS = "hls";

    public final String id;
    public final String type;
    public final Uri uri;
    public final List<StreamKey> streamKeys;
    public final String customCacheKey;
    /** Application data kept with the download. */
    public final byte[] data;

    public DownloadRequest(String id, String type, Uri uri, List<StreamKey> streamKeys,
                           String customCacheKey, byte[] data) {
        this.id = id;
        this.type = type;
        this.uri = uri;
        this.streamKeys = Collections.unmodifiableList(new ArrayList<>(streamKeys));
        this.customCacheKey = customCacheKey;
        // Kept exactly as passed; the library copies the array and turns null into an empty array.
        this.data = data;
    }
}
