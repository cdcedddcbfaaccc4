package com.garrilin.streannott.media;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.garrilin.streannott.R;
import com.garrilin.streannott.application.AppController;
import com.garrilin.streannott.model.content.VideoOnDemand;
import com.garrilin.streannott.model.user.UserDTO;
import com.garrilin.streannott.offline.util.DownloadedMediaUtil;
import com.garrilin.streannott.storage.user.UserDatabaseProvider;
import com.garrilin.streannott.util.ConnectionHelper;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.util.Collections;

/**
 * Offline downloads of VOD streams, kept by one ExoPlayer DownloadManager for the app. The id of
 * a download is the VOD id.
 */
public class MediaDownload {

    public interface DownloadListener {
        void downloadStarted();

        void downloadError(String message);
    }

    private static DownloadManager downloadManager;

    /**
     * Starts downloading the VOD's stream for the signed-in user. The listener is called on the
     * main thread once the download manager has taken the download, or with a message when
     * there is no user or no connection.
     */
    public static void download(Context context, VideoOnDemand vod, Uri streamUri, DownloadListener listener) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        UserDTO user = UserDatabaseProvider.provideUserDataSource().getUser();
        if (user == null) {
            mainHandler.post(() -> listener.downloadError(context.getString(R.string.util_download_sign_in)));
            return;
        }
        if (!ConnectionHelper.isConnectedToInternet(context)) {
            mainHandler.post(() -> listener.downloadError(context.getString(R.string.util_download_no_connection)));
            return;
        }
        DownloadRequest request = new DownloadRequest(vod.getId(), getType(streamUri), streamUri,
                Collections.<StreamKey>emptyList(), null, DownloadedMediaUtil.userData(user));
        addDownload(context, request, listener::downloadStarted);
    }

    /**
     * The backend address that serves the VOD's media for downloading.
     */
    public static Uri getStreamUri(String vodId) {
        String baseUrl = AppController.getInstance().getApiInterfaceRetrofit().baseUrl().toString();
        return Uri.parse(baseUrl).buildUpon()
                .appendPath("vods")
                .appendPath(vodId)
                .appendPath("stream")
                .build();
    }

    /**
     * Cancels a running download and deletes what it has stored.
     */
    public static void removeDownload(String vodId) {
        getDownloadManager(AppController.getInstance()).removeDownload(vodId);
    }

    /**
     * Deletes a stopped or failed download so it can be started again.
     */
    public static void deleteItem(String vodId) {
        getDownloadManager(AppController.getInstance()).removeDownload(vodId);
    }

    /**
     * Adds (or, for a known id, replaces the request of) a download, then runs onAdded on the
     * main thread once the manager reports that download as changed.
     */
    public static void addDownload(Context context, DownloadRequest request, Runnable onAdded) {
        DownloadManager manager = getDownloadManager(context);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        manager.addListener(new DownloadManager.Listener() {
            private boolean reported;

            @Override
            public void onDownloadChanged(DownloadManager downloadManager, Download download) {
                if (reported || !download.request.id.equals(request.id)) {
                    return;
                }
                reported = true;
                mainHandler.post(() -> {
                    downloadManager.removeListener(this);
                    onAdded.run();
                });
            }
        });
        manager.addDownload(request);
    }

    public static synchronized DownloadManager getDownloadManager(Context context) {
        if (downloadManager == null) {
            Context appContext = context.getApplicationContext();
            ExoDatabaseProvider databaseProvider = new ExoDatabaseProvider(appContext);
            SimpleCache cache = new SimpleCache(new File(appContext.getFilesDir(), "downloads"),
                    new NoOpCacheEvictor(), databaseProvider);
            DefaultHttpDataSourceFactory upstreamFactory = new DefaultHttpDataSourceFactory(
                    Util.getUserAgent(appContext, appContext.getString(R.string.app_name)));
            downloadManager = new DownloadManager(appContext, databaseProvider, cache, upstreamFactory);
            // A new DownloadManager starts with its downloads paused.
            downloadManager.resumeDownloads();
        }
        return downloadManager;
    }

    private static String getType(Uri uri) {
        String path = uri.getPath() != null ? uri.getPath() : "";
        if (path.endsWith(".m3u8")) {
            return DownloadRequest.TYPE_HLS;
        } else if (path.endsWith(".mpd")) {
            return DownloadRequest.TYPE_DASH;
        }
        return DownloadRequest.TYPE_PROGRESSIVE;
    }
}
