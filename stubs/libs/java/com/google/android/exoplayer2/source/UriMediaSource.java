// Stand-in helper shared by ExoPlayer 2.10's URI media sources (no class of this name in the library); it decodes nothing.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.MimeTypes;

import java.io.IOException;
import java.util.Locale;

/**
 * What a stand-in source "finds" at its URI, without loading anything:
 * <ul>
 * <li>Duration: a URI that contains "live" (any case) of an HLS, DASH or Smooth Streaming
 * source is a live stream (dynamic window, duration {@link C#TIME_UNSET}); every other source
 * is on demand and lasts {@link #NOMINAL_DURATION_MS}.</li>
 * <li>Tracks: HLS, DASH and Smooth Streaming offer one video group of three renditions (240p,
 * 480p, 720p), two audio groups (English, Spanish) and one English subtitle group. A
 * progressive URI offers one video and one audio track, or audio only when its path ends in
 * .mp3, .m4a, .aac, .wav, .ogg or .flac.</li>
 * <li>Errors: a missing URI, or one without a scheme, fails to prepare with an IOException.</li>
 * </ul>
 */
public abstract class UriMediaSource extends BaseMediaSource {

    public static final long NOMINAL_DURATION_MS = 10 * 60 * 1000;

    private static final String[] AUDIO_EXTENSIONS = {".mp3", ".m4a", ".aac", ".wav", ".ogg", ".flac"};

    private final Uri uri;
    /** One of C.TYPE_DASH, C.TYPE_SS, C.TYPE_HLS or C.TYPE_OTHER. */
    private final int type;
    private final Handler handler = new Handler(Looper.getMainLooper());

    protected UriMediaSource(Uri uri, int type) {
        this.uri = uri;
        this.type = type;
    }

    public final boolean isLive() {
        return type != C.TYPE_OTHER && uri != null
                && uri.toString().toLowerCase(Locale.US).contains("live");
    }

    /** The manifest handed to listeners with the timeline; null unless a subclass has one. */
    protected Object createManifest() {
        return null;
    }

    @Override
    protected void prepareSourceInternal(TransferListener mediaTransferListener) {
        if (uri == null || uri.getScheme() == null) {
            return;
        }
        handler.post(() -> {
            long durationUs = isLive() ? C.TIME_UNSET : C.msToUs(NOMINAL_DURATION_MS);
            refreshSourceInfo(new SinglePeriodTimeline(durationUs, !isLive(), isLive()), createManifest());
        });
    }

    @Override
    public void maybeThrowSourceInfoRefreshError() throws IOException {
        if (uri == null || uri.getScheme() == null) {
            throw new IOException("Cannot open media: " + uri);
        }
    }

    @Override
    protected void releaseSourceInternal() {
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public TrackGroupArray getTrackGroups() {
        if (type != C.TYPE_OTHER) {
            return new TrackGroupArray(
                    new TrackGroup(video("240p", 300_000, 426, 240), video("480p", 800_000, 854, 480),
                            video("720p", 2_000_000, 1280, 720)),
                    new TrackGroup(audio("audio-en", "en")),
                    new TrackGroup(audio("audio-es", "es")),
                    new TrackGroup(Format.createTextContainerFormat("text-en", "English", null,
                            MimeTypes.TEXT_VTT, null, Format.NO_VALUE, 0, "en")));
        }
        String path = uri == null || uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.US);
        for (String extension : AUDIO_EXTENSIONS) {
            if (path.endsWith(extension)) {
                return new TrackGroupArray(new TrackGroup(audio("audio", null)));
            }
        }
        return new TrackGroupArray(new TrackGroup(video("video", 1_000_000, 1280, 720)),
                new TrackGroup(audio("audio", null)));
    }

    private static Format video(String id, int bitrate, int width, int height) {
        return Format.createVideoContainerFormat(id, height + "p", null, MimeTypes.VIDEO_H264, null,
                bitrate, width, height, 25f, null, 0);
    }

    private static Format audio(String id, String language) {
        String label = language == null ? null : new Locale(language).getDisplayLanguage(Locale.ENGLISH);
        return Format.createAudioContainerFormat(id, label, null, MimeTypes.AUDIO_AAC, null,
                128_000, 2, 44100, null, C.SELECTION_FLAG_DEFAULT, language);
    }
}
