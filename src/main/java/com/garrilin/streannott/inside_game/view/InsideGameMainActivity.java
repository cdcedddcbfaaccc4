/*
 * Shows the inside game screen as a plain page: after BaseActivity's own setup, setPlainContent
 * fills it under the screen_title_inside_game title, and this class adds nothing else.
 */
package com.garrilin.streannott.inside_game.view;

import android.os.Bundle;

import com.garrilin.streannott.R;
import com.garrilin.streannott.activity.BaseActivity;

/**
 * Games screen, opened by a code 18 notification.
 */
public class InsideGameMainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPlainContent(R.string.screen_title_inside_game);
    }
}
