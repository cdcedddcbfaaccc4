package com.garrilin.streannott.util;

import android.text.TextUtils;

import com.garrilin.streannott.application.AppController;

public class UrlHandler {

    /**
     * The web purchase page: the stored pattern filled with the access token and the lower-case
     * language, as the shop does. Empty when no purchase page is known.
     */
    public static String getBuyWebUrl() {
        String pattern = AppController.getBuyWebUrl();
        if (TextUtils.isEmpty(pattern)) {
            return "";
        }
        return String.format(pattern, SharedPreferencesHelper.getAccessToken(),
                SharedPreferencesHelper.getSelectedLanguage().toLowerCase());
    }
}
