package com.garrilin.streannott.model.content;

import java.util.Locale;

/**
 * Matches the language code of a localized info ("en", "EN" or "en_US") with the current locale.
 */
final class ContentLanguage {

    private ContentLanguage() {
    }

    static boolean isCurrent(String languageCode) {
        if (languageCode == null) {
            return false;
        }
        Locale locale = Locale.getDefault();
        return languageCode.equalsIgnoreCase(locale.getLanguage()) || languageCode.equalsIgnoreCase(locale.toString());
    }
}
