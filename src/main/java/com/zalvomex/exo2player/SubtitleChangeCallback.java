package com.zalvomex.exo2player;

/**
 * Told the language of the subtitle track picked in the dialog; null when subtitles were turned
 * off.
 */
public interface SubtitleChangeCallback {
    void onSubtitleChanged(String language);
}
