/*
 * Shows the stored user's account profiles in a three-column grid and hands the adapter this
 * activity's intent, so the chosen profile can travel on with the data this screen was opened
 * with. A missing user or profile list gives an empty grid instead of a failure.
 */
package com.garrilin.streannott.activity;

import android.os.Bundle;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garrilin.streannott.R;
import com.garrilin.streannott.adapter.normal.AccountProfileChooserAdapter;
import com.garrilin.streannott.model.user.AccountProfile;
import com.garrilin.streannott.model.user.UserDTO;
import com.garrilin.streannott.storage.user.UserDatabaseProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user's account profiles to choose from. The adapter stores the chosen one and
 * opens the main screen with this intent's data.
 */
public class AccountProfileChooserActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_profile_chooser);
        setTitle(R.string.screen_title_account_profile_chooser);

        UserDTO user = UserDatabaseProvider.provideUserDataSource().getUser();
        // A null user and a null profile list both fall back to an empty list, so the adapter
        // never receives null.
        List<AccountProfile> profiles = user != null && user.getAccountProfiles() != null ? user.getAccountProfiles() : new ArrayList<>();

        RecyclerView recyclerView = findViewById(R.id.account_profile_chooser_list);
        // Three profiles per row.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setAdapter(new AccountProfileChooserAdapter(this, profiles, getIntent()));
    }
}
