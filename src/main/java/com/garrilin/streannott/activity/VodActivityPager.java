package com.garrilin.streannott.activity;

import android.os.Bundle;

import com.garrilin.streannott.R;

/**
 * Holds two fragment frames, one for news and one for VODs, where VodsAdapter opens VOD details.
 */
public class VodActivityPager extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod_pager);
    }
}
