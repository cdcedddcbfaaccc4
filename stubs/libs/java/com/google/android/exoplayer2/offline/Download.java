// Stand-in for ExoPlayer 2.10's Download; it decodes nothing.
package com.google.android.exoplayer2.offline;

/** A snapshot of one download: its request, state and progress. */
public final class Download {

    public static final int STATE_QUEUED = 0;
    public static final int STATE_STOPPED = 1;
    public static final int STATE_DOWNLOADING = 2;
    public static final int STATE_COMPLETED = 3;
    public static final int STATE_FAILED = 4;
    public static final int STATE_REMOVING = 5;
    public static final int STATE_RESTARTING = 7;

    public final DownloadRequest request;
    public final int state;
    public final long startTimeMs;
    public final long updateTimeMs;
    private final float percentDownloaded;

    Download(DownloadRequest request, int state, long startTimeMs, long updateTimeMs, float percentDownloaded) {
        this.request = request;
        this.state = state;
        this.startTimeMs = startTimeMs;
        this.updateTimeMs = updateTimeMs;
        this.percentDownloaded = percentDownloaded;
    }

    /** From 0 to 100. */
    public float getPercentDownloaded() {
        // Returns the value as given; the library reads it from the download's progress and gives
        // C.PERCENTAGE_UNSET while it is unknown.
        return percentDownloaded;
    }
}
