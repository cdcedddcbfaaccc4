package com.garrilin.streannott.offline.util;

import android.os.Handler;
import android.os.Looper;

import com.garrilin.streannott.application.AppController;
import com.garrilin.streannott.media.MediaDownload;
import com.garrilin.streannott.model.content.VideoOnDemand;
import com.garrilin.streannott.model.reseller.ResellerDTO;
import com.garrilin.streannott.model.user.UserDTO;
import com.garrilin.streannott.storage.user.UserDatabaseProvider;
import com.garrilin.streannott.util.Logger;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the app's offline downloads. Each download carries, as its request data, the id of the
 * user who started it: {"userId": "..."}.
 */
public class DownloadedMediaUtil {

    /**
     * Whether the VOD has a completed download.
     */
    public static boolean isDownloaded(String vodId) {
        Download download = getDownload(vodId);
        return download != null && download.state == Download.STATE_COMPLETED;
    }

    /**
     * Hands the stored download of this VOD to the signed-in user (the download manager takes the
     * request again, keeping what is stored), then runs onDone on the main thread.
     */
    public static void updateDownload(VideoOnDemand vod, Runnable onDone) {
        Download download = getDownload(vod.getId());
        if (download == null) {
            new Handler(Looper.getMainLooper()).post(onDone);
            return;
        }
        UserDTO user = UserDatabaseProvider.provideUserDataSource().getUser();
        DownloadRequest old = download.request;
        DownloadRequest request = new DownloadRequest(old.id, old.type, old.uri, old.streamKeys,
                old.customCacheKey, userData(user));
        MediaDownload.addDownload(AppController.getInstance(), request, onDone);
    }

    /**
     * The stored download of the VOD, or null when there is none.
     */
    public static Download getDownload(String vodId) {
        try {
            return MediaDownload.getDownloadManager(AppController.getInstance()).getDownloadIndex().getDownload(vodId);
        } catch (IOException e) {
            Logger.logError("DownloadedMediaUtil", e);
            return null;
        }
    }

    /**
     * Whether the download was started by this user. The reseller is not part of the check: the
     * app serves a single reseller.
     */
    public static boolean getIsDownloadLinkedWithUser(Download download, UserDTO user, ResellerDTO reseller) {
        if (download == null || user == null || user.getId() == null || download.request.data == null) {
            return false;
        }
        try {
            JsonObject data = new Gson().fromJson(new String(download.request.data, StandardCharsets.UTF_8), JsonObject.class);
            return data != null && data.has("userId")
                    && String.valueOf(user.getId()).equals(data.get("userId").getAsString());
        } catch (JsonParseException | IllegalStateException e) {
            Logger.logError("DownloadedMediaUtil", e);
            return false;
        }
    }

    /**
     * The request data that links a download to the user.
     */
    public static byte[] userData(UserDTO user) {
        JsonObject data = new JsonObject();
        data.addProperty("userId", user != null && user.getId() != null ? String.valueOf(user.getId()) : "");
        return data.toString().getBytes(StandardCharsets.UTF_8);
    }
}
