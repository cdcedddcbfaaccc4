// Stand-in for ExoPlayer 2.10's MimeTypes; it decodes nothing.
package com.google.android.exoplayer2.util;

import com.google.android.exoplayer2.C;

/**
 * Sorts MIME types by prefix only; application/cea-608 and application/id3 give UNKNOWN, where
 * ExoPlayer returns text and metadata.
 */
public final class MimeTypes {

    public static final String VIDEO_H264 = "video/avc";
    public static final String AUDIO_AAC = "audio/mp4a-latm";
    public static final String TEXT_VTT = "text/vtt";

    private MimeTypes() {
    }

    public static boolean isAudio(String mimeType) {
        return mimeType != null && mimeType.startsWith("audio/");
    }

    public static boolean isVideo(String mimeType) {
        return mimeType != null && mimeType.startsWith("video/");
    }

    public static boolean isText(String mimeType) {
        return mimeType != null && mimeType.startsWith("text/");
    }

    public static int getTrackType(String mimeType) {
        if (isAudio(mimeType)) {
            return C.TRACK_TYPE_AUDIO;
        } else if (isVideo(mimeType)) {
            return C.TRACK_TYPE_VIDEO;
        } else if (isText(mimeType)) {
            return C.TRACK_TYPE_TEXT;
        }
        return C.TRACK_TYPE_UNKNOWN;
    }
}
