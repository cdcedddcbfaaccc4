package com.garrilin.streannott.activity;

import android.os.Bundle;

import com.garrilin.streannott.R;

/**
 * Settings screen, opened instead of the profile for auto sign-in, skip or signed-out users.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPlainContent(R.string.screen_title_settings);
    }
}
