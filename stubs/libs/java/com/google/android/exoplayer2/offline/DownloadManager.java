// Stand-in for ExoPlayer 2.10's DownloadManager; it decodes nothing and fetches nothing: it simulates progress.
package com.google.android.exoplayer2.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.database.DatabaseProvider;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps the app's downloads, in memory (the library keeps them in a database, so they outlive
 * the process; here they do not). Nothing is fetched: while downloads are resumed, every second
 * a queued download starts and a running one gains 10 %, so a download completes about ten
 * seconds after it is added. A request whose URI has no scheme fails. Adding a request with a
 * known id replaces its request and queues it again, keeping the progress made (the library
 * keeps the stored data). Removing goes through STATE_REMOVING, then the download is gone.
 * Listeners hear of each change of state on the main looper.
 */
public final class DownloadManager {

    public interface Listener {
        default void onDownloadChanged(DownloadManager downloadManager, Download download) {
        }

        default void onDownloadRemoved(DownloadManager downloadManager, Download download) {
        }
    }

    private static final long STEP_MS = 1000;
    private static final float PERCENT_PER_STEP = 10f;

    private final Context context;
    private final DatabaseProvider databaseProvider;
    private final Cache cache;
    private final DataSource.Factory upstreamFactory;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    private final Map<String, Download> downloads = new LinkedHashMap<>();
    private final DownloadIndex downloadIndex = downloads::get;
    private final Runnable step = this::step;
    private boolean downloadsPaused = true;

    /** Downloads start paused, as in the library: call {@link #resumeDownloads()}. */
    public DownloadManager(Context context, DatabaseProvider databaseProvider, Cache cache,
                           DataSource.Factory upstreamFactory) {
        this.context = context.getApplicationContext();
        this.databaseProvider = databaseProvider;
        this.cache = cache;
        this.upstreamFactory = upstreamFactory;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public DownloadIndex getDownloadIndex() {
        return downloadIndex;
    }

    public void resumeDownloads() {
        downloadsPaused = false;
        scheduleStep();
    }

    public void addDownload(DownloadRequest request) {
        Download existing = downloads.get(request.id);
        long now = System.currentTimeMillis();
        if (existing == null) {
            update(new Download(request, Download.STATE_QUEUED, now, now, 0), true);
        } else {
            boolean removing = existing.state == Download.STATE_REMOVING || existing.state == Download.STATE_RESTARTING;
            update(new Download(request, removing ? Download.STATE_RESTARTING : Download.STATE_QUEUED,
                    existing.startTimeMs, now, existing.getPercentDownloaded()), true);
        }
        scheduleStep();
    }

    public void removeDownload(String id) {
        Download download = downloads.get(id);
        if (download == null || download.state == Download.STATE_REMOVING || download.state == Download.STATE_RESTARTING) {
            return;
        }
        update(new Download(download.request, Download.STATE_REMOVING, download.startTimeMs,
                System.currentTimeMillis(), download.getPercentDownloaded()));
        handler.post(() -> finishRemoval(id));
    }

    private void finishRemoval(String id) {
        Download download = downloads.get(id);
        if (download == null) {
            return;
        }
        long now = System.currentTimeMillis();
        if (download.state == Download.STATE_RESTARTING) {
            update(new Download(download.request, Download.STATE_QUEUED, now, now, 0));
            scheduleStep();
        } else if (download.state == Download.STATE_REMOVING) {
            downloads.remove(id);
            for (Listener listener : listeners) {
                listener.onDownloadRemoved(this, download);
            }
        }
    }

    private void step() {
        if (downloadsPaused) {
            return;
        }
        long now = System.currentTimeMillis();
        for (Download download : new ArrayList<>(downloads.values())) {
            if (download.state == Download.STATE_QUEUED) {
                boolean openable = download.request.uri != null && download.request.uri.getScheme() != null;
                update(new Download(download.request, openable ? Download.STATE_DOWNLOADING : Download.STATE_FAILED,
                        download.startTimeMs, now, download.getPercentDownloaded()));
            } else if (download.state == Download.STATE_DOWNLOADING) {
                float percent = Math.min(100f, download.getPercentDownloaded() + PERCENT_PER_STEP);
                update(new Download(download.request, percent >= 100f ? Download.STATE_COMPLETED : Download.STATE_DOWNLOADING,
                        download.startTimeMs, now, percent));
            }
        }
        scheduleStep();
    }

    private void scheduleStep() {
        handler.removeCallbacks(step);
        if (downloadsPaused) {
            return;
        }
        for (Download download : downloads.values()) {
            if (download.state == Download.STATE_QUEUED || download.state == Download.STATE_DOWNLOADING) {
                handler.postDelayed(step, STEP_MS);
                return;
            }
        }
    }

    private void update(Download download) {
        update(download, false);
    }

    /** Stores the new snapshot; listeners hear of it when the state (or, if always, anything) changed. */
    private void update(Download download, boolean always) {
        Download previous = downloads.put(download.request.id, download);
        if (always || previous == null || previous.state != download.state) {
            for (Listener listener : listeners) {
                listener.onDownloadChanged(this, download);
            }
        }
    }
}
