package com.garrilin.streannott.activity;

import android.os.Bundle;

import com.garrilin.streannott.R;
import com.garrilin.streannott.fragment.VodDetailsFragment;
import com.garrilin.streannott.model.content.VideoOnDemand;

/**
 * Hosts the details of the VOD in extra "intentVod"; a similar VOD opened from there replaces the
 * page and Back returns to the previous one.
 */
public class VodDetailsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod_details);
        if (savedInstanceState == null) {
            VideoOnDemand vod = (VideoOnDemand) getIntent().getSerializableExtra("intentVod");
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.activity_vod_details_fragment_wrapper, VodDetailsFragment.newInstance(vod))
                    .commit();
        }
    }
}
