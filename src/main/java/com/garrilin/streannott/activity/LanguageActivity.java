/*
 * Shows the plain screen layout with the language title, with nothing beyond what BaseActivity's
 * plain content sets up.
 */
package com.garrilin.streannott.activity;

import android.os.Bundle;

import com.garrilin.streannott.R;

/**
 * Language screen, opened from the registration menu.
 */
public class LanguageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPlainContent(R.string.screen_title_language);
    }
}
