/*
 * Receives Firebase Cloud Messaging pushes and turns each data payload into an in-app action or a
 * system notification. A payload with a "default" key is a chat message: it is handed to the open
 * chat view through a local broadcast, or otherwise parsed and stored as unread. Any other payload
 * is routed by its "code" field to a notification, a badge update, an app-wide broadcast, a logout
 * or a data refresh through RetrofitTasks. The sendNotification overloads pick the target screen
 * from Type, wrap it in a PendingIntent and post the notify call to the main looper. onNewToken
 * stores each refreshed token.
 */
package com.garrilin.streannott.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.zalvomex.insidechat.Storage;
import com.zalvomex.insidechat.model.SNSMessage;
import com.zalvomex.insidechat.model.User;
import com.zalvomex.insidechat.util.Constants;
import com.garrilin.streannott.R;
import com.garrilin.streannott.activity.SplashscreenActivity;
import com.garrilin.streannott.activity.WebViewActivity;
import com.garrilin.streannott.application.AppController;
import com.garrilin.streannott.background.retrofit.RetrofitTasks;
import com.garrilin.streannott.inside_game.view.InsideGameMainActivity;
import com.garrilin.streannott.util.Helper;
import com.garrilin.streannott.util.Logger;
import com.garrilin.streannott.util.SharedPreferencesHelper;

public class GarrilinFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Logger.log("FCM From:getData 5b2430092cdcdd8b74de088f " + remoteMessage.getData());
        Logger.log("FCM From:getData " + remoteMessage.getData().toString());
        Logger.log("FCM From:getNotification " + remoteMessage.getNotification());

        // The value under "default" is a JSON string that Gson maps to SNSMessage; every other
        // payload is routed by "code".
        if (remoteMessage.getData() != null && remoteMessage.getData().containsKey("default")) {
            new Handler(getMainLooper()).post(() -> {
                Intent intent = new Intent();
                intent.putExtra(Constants.MESSAGE, remoteMessage.getData().get("default"));
                // When the chat view is attached, the raw JSON goes out unchanged under the
                // notification_received action for that view to handle. Otherwise it is parsed
                // here and saved as unread for its user, but only when the channel id is
                // non-empty.
                if (AppController.isInsideChatViewAttached()) {
                    intent.setAction(getString(R.string.notification_received));
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                } else {
                    SNSMessage message = new Gson().fromJson(remoteMessage.getData().get("default"), SNSMessage.class);
                    if (!TextUtils.isEmpty(message.getChannelId())) {
                        User user = new User(message);
                        Storage.setUserUnreadMessages(getApplicationContext(), user);
                    }
                }
            });
        } else {
            String title = remoteMessage.getData().get("title");
            String message = remoteMessage.getData().get("message");
            String code = remoteMessage.getData().get("code");
            String badge = remoteMessage.getData().get("unread_count");
            String url = remoteMessage.getData().get("url");
            String liveId = url != null ? Uri.parse(url).getQueryParameter("id") : null;
            String insideLiveUserId = remoteMessage.getData().get("insideLiveUserId");
            String resellerId = remoteMessage.getData().get("resellerId");
            // A payload without a code does nothing. Codes not listed here, such as "1" or "8",
            // match no case and are ignored.
            if (code != null) {
                switch (code) {
                    case "18": {
                        // Code 18 passes no link, so the game activity opens with no intent data.
                        sendNotification(title, message, null, Type.INSIDE_GAME);
                        break;
                    }
                    case "17": {
                        // Codes 17, 16, 12 and 11 share one shape: they act only when url passes
                        // URLUtil.isValidUrl, then update the badge. A badge that is not an
                        // integer, e.g. "abc", throws in Integer.valueOf and is swallowed, so the
                        // notification already shown stays.
                        if (URLUtil.isValidUrl(url)) {
                            sendNotification(title, message, url, Type.EXTERNAL_URL);
                            if (badge != null) {
                                try {
                                    Helper.setBadge(this, Integer.valueOf(badge));
                                } catch (Exception e) {
                                }
                            }
                        }
                        break;
                    }
                    case "16": {
                        if (URLUtil.isValidUrl(url)) {
                            sendNotification(title, message, url, Type.INTERNAL_URL);
                            if (badge != null) {
                                try {
                                    Helper.setBadge(this, Integer.valueOf(badge));
                                } catch (Exception e) {
                                }
                            }
                        }
                        break;
                    }
                    case "15": {//BROADCAST STOP LIVE
                        // Code 15 uses the context-wide sendBroadcast rather than
                        // LocalBroadcastManager. Its action name is the same fixed string used by
                        // codes 14 and 13.
                        Intent i = new Intent("insideLiveBroadcastReceiver5b2430092cdcdd8b74de088f");
                        i.putExtra("broadcastInsideLiveStop", true);
                        i.putExtra("insideLiveId", insideLiveUserId);
                        sendBroadcast(i);
                        break;
                    }
                    case "14": {//BROADCAST LIVE
                        // When insideLiveUserId is null, equals returns false, so the payload
                        // still passes this check. Code 14 then still requires url and a matching
                        // resellerId.
                        if (!SharedPreferencesHelper.getUserId().equals(insideLiveUserId)) { //DO NOT SHOW IF IT IS BROADCASTED BY YOURSELF
                            if (url != null && resellerId != null && resellerId.equals("5b2430092cdcdd8b74de088f")) {
                                String insideLiveUrl = url + "&insideLiveUserId=" + insideLiveUserId;
                                Intent intent = new Intent("insideLiveBroadcastReceiver5b2430092cdcdd8b74de088f");
                                intent.putExtra("insideLiveMessage", title);
                                intent.putExtra("insideLiveId", liveId);
                                intent.putExtra("broadcastInsideLiveUrl", insideLiveUrl);
                                sendBroadcast(intent);
                            }
                        }
                        break;
                    }
                    //BROADCAST INSIDE LIVE
                    case "13": {
                        if (!SharedPreferencesHelper.getUserId().equals(insideLiveUserId)) { //DO NOT SHOW IF IT IS BROADCASTED BY YOURSELF
                            // Unlike code 14, code 13 requires insideLiveUserId but not url.
                            if (insideLiveUserId != null && resellerId != null && resellerId.equals("5b2430092cdcdd8b74de088f")) {
                                String insideLiveUrl = url + "&insideLiveUserId=" + insideLiveUserId;
                                // Code 13 both shows a notification, which opens the splash screen
                                // with the joined URL as data, and sends the same broadcast extras
                                // as code 14.
                                sendNotification(title, message, insideLiveUrl, Type.INSIDE_LIVE);
                                if (badge != null) {
                                    try {
                                        Helper.setBadge(this, Integer.valueOf(badge));
                                    } catch (Exception e) {
                                    }
                                }
                                Intent i = new Intent("insideLiveBroadcastReceiver5b2430092cdcdd8b74de088f");
                                i.putExtra("insideLiveMessage", title);
                                i.putExtra("insideLiveId", liveId);
                                i.putExtra("broadcastInsideLiveUrl", insideLiveUrl);
                                sendBroadcast(i);
                            }
                        }
                        break;
                    }
                    case "12": {
                        if (URLUtil.isValidUrl(url)) {
                            sendNotification(title, message, url, Type.AD);
                            if (badge != null) {
                                try {
                                    Helper.setBadge(this, Integer.valueOf(badge));
                                } catch (Exception e) {
                                }
                            }
                        }
                        break;
                    }
                    case "11": {
                        if (URLUtil.isValidUrl(url)) {
                            sendNotification(title, message, url, Type.DEEP_LINK);
                            if (badge != null) {
                                try {
                                    Helper.setBadge(this, Integer.valueOf(badge));
                                } catch (Exception e) {
                                }
                            }
                        }
                        break;
                    }
                    case "10": {
                        Intent intent = new Intent();
                        // Code 10 only broadcasts the stop_player_receiver action, and the
                        // receiver of that action decides what stops.
                        intent.setAction(getApplicationContext().getString(R.string.stop_player_receiver));
                        getApplicationContext().sendBroadcast(intent);
                        break;
                    }
                    case "9": {

                        // Code 9 clears the stored session first, then reopens the splash screen
                        // with "exit" set. NEW_TASK is needed because an activity is started from
                        // a service context.
                        SharedPreferencesHelper.logOut();
                        Intent intent = new Intent(getApplicationContext(), SplashscreenActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("exit", true);
                        startActivity(intent);
                        break;
                    }
                    case "7": {
                        // Code 7 carries the ad id in the title field.
                        Intent intent = new Intent("insideAdBroadcastReceiver");
                        intent.putExtra("insideAdsId", title);
                        sendBroadcast(intent);
                        break;
                    }
                    case "6": {
                        // Code 6 updates only the badge and shows nothing.
                        if (badge != null) {
                            try {
                                Helper.setBadge(this, Integer.valueOf(badge));
                            } catch (Exception e) {
                            }
                        }
                        break;
                    }
                    case "5": {
                        SharedPreferencesHelper.logOut();
                        Intent intent = new Intent(this, SplashscreenActivity.class);
                        // Code 5 also sets CLEAR_TASK, which removes the existing task so back
                        // navigation cannot return to it, and it passes no "exit" extra.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    }
                    case "4": {
                        // Codes 4, 3 and 2 refresh server data through RetrofitTasks and show
                        // nothing.
                        RetrofitTasks.getOnlyReseller(this);
                        break;
                    }
                    case "3": {
                        RetrofitTasks.getOnlyUserServices(this);
                        break;
                    }
                    case "2": {
                        RetrofitTasks.getOnlyUser(true);
                        break;
                    }
                    case "0":
                        // Code 0 is the plain notification, which opens the splash screen with
                        // normal_notification set.
                        sendNotification(title, message);
                        if (badge != null) {
                            try {
                                Helper.setBadge(this, Integer.valueOf(badge));
                            } catch (Exception e) {
                            }
                        }
                        break;


                }
            }

        }
    }

    /**
     * Each sendNotification call replaces this handler. The posted runnable reads the field when
     * it runs, not when it was posted.
     */
    private Handler handler;

    /**
     * Selects the target activity and extras in sendNotification; NOTIFICATION is the value the
     * two-argument overload uses.
     */
    private enum Type {
        DEEP_LINK,
        AD,
        NOTIFICATION,
        INTERNAL_URL,
        EXTERNAL_URL,
        INSIDE_GAME,
        INSIDE_LIVE;
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        // Saves each token Firebase issues; the second argument is passed through to
        // SharedPreferencesHelper as is.
        SharedPreferencesHelper.setFCMToken(token, true);
    }

    private void sendNotification(String title, String content) {
        // Plain notifications carry no link, so no intent data is set.
        sendNotification(title, content, null, Type.NOTIFICATION);
    }

    /**
     * Builds a notification and shows it on the "default" channel. link, when not empty,
     * becomes the intent data and is read by the target activity.
     */
    private void sendNotification(String title, String content, String link, Type type) {
        // AD and INTERNAL_URL open WebViewActivity through createIntent; INSIDE_GAME opens the
        // game activity; the rest open the splash screen. The "analytics" extra tells the cases
        // apart: 0 for internal URL, 1 for external URL and 2 for deep link. The default branch is
        // not reached by any of the seven current Type values.
        Intent intent;
        switch (type) {
            case AD:
                intent = WebViewActivity.createIntent(this, link);
                break;
            case DEEP_LINK:
                intent = new Intent(this, SplashscreenActivity.class);
                intent.putExtra("analytics", 2);
                break;
            case NOTIFICATION:
                intent = new Intent(this, SplashscreenActivity.class);
                intent.putExtra("normal_notification", true);
                break;
            case INTERNAL_URL:
                intent = WebViewActivity.createIntent(this, link);
                intent.putExtra("analytics", 0);
                break;
            case INSIDE_LIVE:
                intent = new Intent(this, SplashscreenActivity.class);
                break;
            case EXTERNAL_URL:
                intent = new Intent(this, SplashscreenActivity.class);
                intent.putExtra("analytics", 1);
                intent.putExtra("openExternalUrl", true);
                break;
            case INSIDE_GAME:
                intent = new Intent(this, InsideGameMainActivity.class);
                break;
            default:
                intent = new Intent(this, SplashscreenActivity.class);
                break;
        }
        // A null or empty link leaves the data unset. The URL becomes the intent data that the
        // target activity reads.
        if (!TextUtils.isEmpty(link))
            intent.setData(Uri.parse(link));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request code is fixed at 0, and FLAG_ONE_SHOT lets the PendingIntent fire only once,
        // so a second tap on the same notification does nothing.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        Uri defaultSoundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/" + R.raw.simple_bell);
        // Runs before the builder so that channel setup gets the same sound URI that the
        // notification sets.
        Helper.initChannels(this, defaultSoundUri);
        // The builder targets the "default" channel. setAutoCancel dismisses the notification on
        // tap, and BigTextStyle shows the full content when the notification is expanded.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "default")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                        .setContentIntent(pendingIntent);


        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Because the notification id is always 0, each new notification replaces the one still
        // shown, no matter which code produced it.
        handler = new Handler(getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // getSystemService can return null, and in that case the notification is silently
                // skipped.
                if (notificationManager != null)
                    notificationManager.notify(0, notificationBuilder.build());
                // Removes this same runnable from the handler once it has run.
                handler.removeCallbacks(this);
            }
        });
    }
}
