/*
 * Offers two buttons, one opening sign-in and one opening registration.
 */
package com.garrilin.streannott.activity;

import android.content.Intent;
import android.os.Bundle;

import com.garrilin.streannott.R;

/**
 * The sign-in or sign-up choice.
 */
public class LoginConnectActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_connect);
        // This screen never finishes itself, so Back from either opened screen returns here.
        findViewById(R.id.login_connect_sign_in).setOnClickListener(v -> startActivity(new Intent(this, LoginActivity.class)));
        findViewById(R.id.login_connect_sign_up).setOnClickListener(v -> startActivity(new Intent(this, RegisterActivity.class)));
    }
}
