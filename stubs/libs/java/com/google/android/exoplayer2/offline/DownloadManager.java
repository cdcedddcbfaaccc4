// Stand-in for ExoPlayer 2.10's DownloadManager; it fetches a request's URI whole and decodes nothing.
package com.google.android.exoplayer2.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.database.DatabaseProvider;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps the app's downloads, in memory (the library keeps them in a database, so they outlive
 * the process; here they do not). While downloads are resumed, a queued download starts: its URI
 * is read by an HTTP GET on a worker thread (the bytes are not kept), its percent follows the
 * bytes read against the length the server gives, it completes when the body ends and fails on
 * a connection error or an answer other than 2xx. Adding a request with a known id replaces its
 * request and queues it again, to be read anew. Removing goes through STATE_REMOVING, then the
 * download is gone. Listeners hear of each change of state on the main looper.
 */
public final class DownloadManager {

    public interface Listener {
        default void onDownloadChanged(DownloadManager downloadManager, Download download) {
        }

        default void onDownloadRemoved(DownloadManager downloadManager, Download download) {
        }
    }

    private final Context context;
    private final DatabaseProvider databaseProvider;
    private final Cache cache;
    private final DataSource.Factory upstreamFactory;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    private final Map<String, Download> downloads = new LinkedHashMap<>();
    private final DownloadIndex downloadIndex = downloads::get;
    private final Runnable step = this::step;
    /** The requests whose worker is still reading; a worker stops once its request is dropped. */
    private final Set<DownloadRequest> fetching = ConcurrentHashMap.newKeySet();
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
        for (Download download : new ArrayList<>(downloads.values())) {
            if (download.state == Download.STATE_QUEUED) {
                update(new Download(download.request, Download.STATE_DOWNLOADING, download.startTimeMs,
                        System.currentTimeMillis(), download.getPercentDownloaded()));
                fetching.add(download.request);
                Thread worker = new Thread(() -> fetch(download.request), "download-" + download.request.id);
                worker.setDaemon(true);
                worker.start();
            }
        }
    }

    private void scheduleStep() {
        handler.removeCallbacks(step);
        if (!downloadsPaused) {
            handler.post(step);
        }
    }

    /** On the worker: reads the body, handing each change of progress to the main looper. */
    private void fetch(DownloadRequest request) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(String.valueOf(request.uri)).openConnection();
            try {
                if (connection.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                long length = connection.getContentLengthLong();
                long read = 0;
                byte[] buffer = new byte[8192];
                try (InputStream in = connection.getInputStream()) {
                    for (int n; fetching.contains(request) && (n = in.read(buffer)) != -1; ) {
                        read += n;
                        float percent = length > 0 ? Math.min(100f, 100f * read / length) : 0f;
                        handler.post(() -> progress(request, Download.STATE_DOWNLOADING, percent));
                    }
                }
            } finally {
                connection.disconnect();
            }
            handler.post(() -> progress(request, Download.STATE_COMPLETED, 100f));
        } catch (IOException | RuntimeException e) {
            handler.post(() -> progress(request, Download.STATE_FAILED, -1f));
        }
    }

    /** Applies a worker's news while its request is the download's and still running; else stops it. */
    private void progress(DownloadRequest request, int state, float percent) {
        Download download = downloads.get(request.id);
        if (download == null || download.request != request || download.state != Download.STATE_DOWNLOADING) {
            fetching.remove(request);
            return;
        }
        if (state != Download.STATE_DOWNLOADING) {
            fetching.remove(request);
        }
        update(new Download(request, state, download.startTimeMs, System.currentTimeMillis(),
                percent < 0 ? download.getPercentDownloaded() : percent));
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
