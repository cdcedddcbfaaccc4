/*
 * Builds the main screen from stored data. The app layout from the app database feeds the category
 * tabs, and the reseller's flag together with the stored user decides whether the horizontal
 * profile menu appears. On first creation only, it may close the floating player and then resolve
 * a VOD id from extras or a link, fetch that VOD through the API and open its details. A profile
 * switch is handled by recreating the whole activity, either at once through
 * profileChangedReloadContent or at the next resume through the static RECREATE flag.
 */
package com.garrilin.streannott.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garrilin.streannott.R;
import com.garrilin.streannott.adapter.normal.AccountProfileMenuAdapter;
import com.garrilin.streannott.application.AppController;
import com.garrilin.streannott.application_layout.tab_layout.LayoutWrapperTabLayout;
import com.garrilin.streannott.listener.OnItemClickListener;
import com.garrilin.streannott.model.content.AppLayout;
import com.garrilin.streannott.model.content.VideoOnDemand;
import com.garrilin.streannott.model.reseller.ApplicationLayoutDTO;
import com.garrilin.streannott.model.reseller.ResellerDTO;
import com.garrilin.streannott.model.user.AccountProfile;
import com.garrilin.streannott.model.user.UserDTO;
import com.garrilin.streannott.storage.app.AppDatabaseProvider;
import com.garrilin.streannott.storage.user.UserDatabaseProvider;
import com.garrilin.streannott.util.FloatingPlayerService;
import com.garrilin.streannott.util.SharedPreferencesHelper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: one tab per category of the stored app layout, the account-profile menu for
 * resellers with profiles, and the menu to My List, the profile and the shop. A VOD handed over
 * by extras (showMovie, intentVodId) or by a .../vod/{id} link is opened in its details.
 */
public class MainLayoutActivity extends BaseActivity implements OnItemClickListener {

    /**
     * Set by the profile menu when a profile was switched; the screen recreates itself on resume.
     */
    public static boolean RECREATE = false;

    /**
     * Holds the VOD lookup subscription so that clearing it in onDestroy drops a lookup still in
     * flight, and its callback then never starts the details screen from a destroyed activity.
     */
    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_layout);

        ApplicationLayoutDTO applicationLayout = AppDatabaseProvider.provideApplicationLayoutDataSource().getApplicationLayout();
        // Without a stored layout, or with one that has no AppLayout, no tabs are loaded.
        if (applicationLayout != null && applicationLayout.getAppLayout() != null) {
            AppLayout appLayout = applicationLayout.getAppLayout();
            LayoutWrapperTabLayout tabLayout = findViewById(R.id.main_tab_layout);
            tabLayout.load(getSupportFragmentManager(), appLayout.getCategories(), findViewById(R.id.main_view_pager), appLayout);
        }

        ResellerDTO reseller = SharedPreferencesHelper.getFullReseller();
        UserDTO user = UserDatabaseProvider.provideUserDataSource().getUser();
        // All four conditions must hold; otherwise the profile list keeps whatever visibility the
        // layout gives it.
        if (reseller != null && reseller.isHasAccountProfiles() && user != null && user.getAccountProfiles() != null) {
            // The id-less entry at the end is the menu's "add profile" slot.
            List<AccountProfile> profiles = new ArrayList<>(user.getAccountProfiles());
            // The profiles were copied into a new list above, so appending this entry leaves the
            // user's own list unchanged; with two profiles the adapter gets three items, the last
            // being the add slot.
            AccountProfile addEntry = new AccountProfile();
            addEntry.setName(getString(R.string.screen_add_profile));
            profiles.add(addEntry);
            RecyclerView profilesView = findViewById(R.id.main_account_profiles);
            profilesView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            profilesView.setAdapter(new AccountProfileMenuAdapter(this, profiles));
            profilesView.setVisibility(View.VISIBLE);
        }

        // Saved state is non-null after a rotation or recreate, so the floating player is not
        // closed again and the VOD details are not opened a second time.
        if (savedInstanceState == null) {
            // A tapped notification while the app was in the background: the floating player goes.
            if (getIntent().getBooleanExtra("normal_notification_close_floating", false) && AppController.isFloatingPlaying) {
                startService(new Intent(this, FloatingPlayerService.class).setAction("close"));
            }
            openVodFromIntent(getIntent());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before recreate so that the recreated instance's own onResume does
        // not recreate once more.
        if (RECREATE) {
            RECREATE = false;
            recreate();
        }
    }

    @Override
    protected void onDestroy() {
        mCompositeDisposable.clear();
        super.onDestroy();
    }

    @Override
    public void profileChangedReloadContent() {
        // Recreating reruns onCreate, which reads the layout, the reseller and the user from
        // storage again.
        recreate();
    }

    private void openVodFromIntent(Intent intent) {
        String vodId = null;
        Uri data = intent.getData();
        // The showMovie extra takes precedence over a link: when it is set, the id comes only from
        // intentVodId, even if the intent also carries data.
        if (intent.getBooleanExtra("showMovie", false)) {
            vodId = intent.getStringExtra("intentVodId");
        } else if (data != null && data.getPathSegments().contains("vod")) {
            // For a link such as .../vod/42 the path segments include "vod" and the last segment,
            // 42, becomes the id.
            vodId = data.getLastPathSegment();
        }
        // With neither source, or with showMovie set but no intentVodId, nothing is fetched.
        if (vodId == null) {
            return;
        }
        mCompositeDisposable.add(AppController.getInstance().getApiInterface().getVodById(SharedPreferencesHelper.getFullAccessToken(), vodId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(vod -> {
                    Intent details = new Intent(this, VodDetailsActivity.class);
                    // The details receive the VOD wrapped with its first category, or with a null
                    // category when it has none.
                    details.putExtra("intentVod", new VideoOnDemand(vod,
                            vod.getCategories() != null && !vod.getCategories().isEmpty() ? vod.getCategories().get(0) : null));
                    startActivity(details);
                }, e -> showSnackbarMessage(R.string.server_error_try_again)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_main_my_list) {
            startActivity(new Intent(this, WishlistActivity.class));
            return true;
        } else if (id == R.id.menu_main_profile) {
            // Resellers that require birth date and gender open the profile in its force-update mode.
            ResellerDTO reseller = SharedPreferencesHelper.getFullReseller();
            startActivity(ProfileActivity.createIntent(this, UserDatabaseProvider.provideUserDataSource().getUser(),
                    reseller != null && reseller.isRedirectToProfileScreenAfterLogin()));
            return true;
        } else if (id == R.id.menu_main_shop) {
            startActivity(new Intent(this, ShopActivity.class));
            return true;
        }
        // Items not matched above go to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
