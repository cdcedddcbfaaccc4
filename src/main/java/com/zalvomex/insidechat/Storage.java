package com.zalvomex.insidechat;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvomex.insidechat.model.User;

/**
 * Unread chat messages per channel, counted while no chat view is on screen.
 */
public class Storage {

    private static final String PREFS = "insidechat";
    private static final String UNREAD_PREFIX = "unread_";

    public static void setUserUnreadMessages(Context context, User user) {
        SharedPreferences prefs = prefs(context);
        String key = UNREAD_PREFIX + user.getId();
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply();
    }

    public static int getUserUnreadMessages(Context context, String channelId) {
        return prefs(context).getInt(UNREAD_PREFIX + channelId, 0);
    }

    public static void clearUserUnreadMessages(Context context, String channelId) {
        prefs(context).edit().remove(UNREAD_PREFIX + channelId).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
