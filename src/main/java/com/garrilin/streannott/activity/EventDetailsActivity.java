/*
 * Shows the plain screen layout titled as event details, with nothing beyond what BaseActivity's
 * plain content sets up.
 */
package com.garrilin.streannott.activity;

import android.os.Bundle;

import com.garrilin.streannott.R;

/**
 * Event details screen for an events/ link.
 */
public class EventDetailsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPlainContent(R.string.screen_title_event_details);
    }
}
