package com.garrilin.streannott.activity;

import android.os.Bundle;

import com.garrilin.streannott.R;

/**
 * Account profile editor, opened by the add entry of the profile menu.
 */
public class AccountProfileActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPlainContent(R.string.screen_title_account_profile);
    }
}
