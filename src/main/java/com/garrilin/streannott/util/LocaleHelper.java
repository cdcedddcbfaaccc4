package com.garrilin.streannott.util;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import java.util.Locale;

public class LocaleHelper {

    /**
     * The string resource as translated for the language code (for example "ES" or "en"); the
     * context's own language when the code is empty.
     */
    public static String getStringWithLocaleById(int stringResId, String languageCode, Context context) {
        if (TextUtils.isEmpty(languageCode)) {
            return context.getString(stringResId);
        }
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(toLocale(languageCode));
        return context.createConfigurationContext(config).getResources().getString(stringResId);
    }

    static Locale toLocale(String languageCode) {
        String[] parts = languageCode.split("[_-]");
        if (parts.length > 1) {
            return new Locale(parts[0].toLowerCase(Locale.US), parts[1].toUpperCase(Locale.US));
        }
        return new Locale(languageCode.toLowerCase(Locale.US));
    }
}
