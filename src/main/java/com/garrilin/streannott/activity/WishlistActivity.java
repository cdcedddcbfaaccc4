/*
 * Shows the current account profile's wish list as a grid and opens the chosen title. onCreate
 * reads the last logged-in profile id, sets up the grid, starts the Retrofit request and shows the
 * progress indicator; the callback hides it and either fills the grid or shows a snackbar whose OK
 * action finishes the activity. A click fetches the full VOD through RxJava and routes to the
 * season screen, a deep link or the details screen. If that fetch fails, the user gets a buy
 * dialog or a no-access message, depending on whether the title is sold as a package plan.
 */
package com.garrilin.streannott.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garrilin.streannott.R;
import com.garrilin.streannott.adapter.normal.SearchContentAdapter;
import com.garrilin.streannott.analytics.AnalyticsConstants;
import com.garrilin.streannott.analytics.FirebaseAnalyticsBundleBuilder;
import com.garrilin.streannott.application.AppController;
import com.garrilin.streannott.background.retrofit.RetrofitTasks;
import com.garrilin.streannott.fragment.BackHandledFragment;
import com.garrilin.streannott.fragment.BuyVodDialogFragment;
import com.garrilin.streannott.model.content.VideoOnDemand;
import com.garrilin.streannott.model.reseller.FeaturedContentDTO;
import com.garrilin.streannott.model.reseller.ResellerDTO;
import com.garrilin.streannott.storage.app.AppDatabaseProvider;
import com.garrilin.streannott.util.Helper;
import com.garrilin.streannott.util.Logger;
import com.garrilin.streannott.util.SharedPreferencesHelper;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WishlistActivity extends BaseActivity implements BackHandledFragment.BackHandlerInterface, SearchContentAdapter.Listener {

    private RecyclerView mRecycler;

    /**
     * Stays empty when no profile has logged in, and is then sent as-is as the profile id of the
     * request.
     */
    private String mAccountProfileId = "";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wishlist);
        new FirebaseAnalyticsBundleBuilder().sendSegmentScreenVisitedEvent(AnalyticsConstants.SEGMENT_SCREEN_MY_LIST);
        if (SharedPreferencesHelper.getLastLoggedInAccountProfile() != null) {
            mAccountProfileId = SharedPreferencesHelper.getLastLoggedInAccountProfile().getId();
        }
        init();
        getWishListContent();
        // Shown after the request is enqueued; the Retrofit callback arrives later on the main
        // thread, so its hideGlobalProgress still runs after this.
        showGlobalProgress();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void init() {
        mRecycler = findViewById(R.id.wishlist_gridview);

        // The column count is worked out by Helper for this activity, so the grid width follows
        // the screen.
        GridLayoutManager layoutManager = new GridLayoutManager(this, Helper.calculateColumnsLayoutGrid(this));
        mRecycler.setLayoutManager(layoutManager);
    }

    // Loads the wish list of the current account profile into the grid
    private void getWishListContent() {
        Logger.log("searchContent ");
        AppController.getInstance().getApiInterface().getWishListContent(SharedPreferencesHelper.getFullAccessToken(), SharedPreferencesHelper.getXAuthToken(), mAccountProfileId)
                .enqueue(new Callback<List<FeaturedContentDTO>>() {
                    @Override
                    public void onResponse(@NonNull Call<List<FeaturedContentDTO>> call, @NonNull Response<List<FeaturedContentDTO>> response) {
                        hideGlobalProgress();
                        List<FeaturedContentDTO> wishListContent = response.body();
                        if (response.isSuccessful() && wishListContent != null) {
                            // An empty list and a 404 both show the "nothing found" message, and
                            // its OK action closes the screen.
                            if (wishListContent.size() > 0) {
                                populateGridView(wishListContent);
                            } else {
                                showSnackbarMessageWithAction(getString(R.string.nothing_found), getString(R.string.ok), view -> {
                                    finish();
                                });
                            }
                        } else {
                            try {
                                if (response.code() == 401) {
                                    // A 401 only starts a token refresh; no message is shown and
                                    // the request is not repeated here, so the grid stays empty.
                                    RetrofitTasks.refreshTokenIfExist("searchContent");
                                } else {
                                    if (response.code() == 404) {
                                        showSnackbarMessageWithAction(getString(R.string.nothing_found), getString(R.string.ok), view -> {
                                            finish();
                                        });
                                    } else {
                                        showSnackbarMessageWithAction(getString(R.string.server_error_try_again), getString(R.string.ok), view -> {
                                            finish();
                                        });
                                    }
                                }
                            } catch (Exception e) {
                                // Any exception while handling the error response falls back to
                                // the generic server error message.
                                showSnackbarMessageWithAction(getString(R.string.server_error_try_again), getString(R.string.ok), view -> {
                                    finish();
                                });
                            }
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<List<FeaturedContentDTO>> call, @NonNull Throwable t) {
                        hideGlobalProgress();
                        showSnackbarMessageWithAction(getString(R.string.server_error_try_again), getString(R.string.ok), view -> {
                            finish();
                        });
                    }
                });
    }

    private void populateGridView(List<FeaturedContentDTO> featuredContentDTOList) {
        Logger.log("populateGridView " + featuredContentDTOList);
        // A new adapter replaces any previous one; it calls back into onItemClick of this activity
        // when an item is tapped.
        SearchContentAdapter searchContentAdapter = new SearchContentAdapter(this, featuredContentDTOList, this);
        mRecycler.setAdapter(searchContentAdapter);
    }

    @Override
    public void onItemClick(FeaturedContentDTO featuredContentDTO) {
        // The progress indicator shows while the full VOD is fetched; both onNext and onError hide
        // it again.
        showGlobalProgress();
        AppController.getInstance().getApiInterface().getVodById(SharedPreferencesHelper.getFullAccessToken(), featuredContentDTO.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<VideoOnDemand>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {

                    }

                    @Override
                    public void onNext(VideoOnDemand videoOnDemand) {
                        hideGlobalProgress();
                        vodClicked(videoOnDemand, featuredContentDTO);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        hideGlobalProgress();
                        // A failed fetch is treated as no access: package-plan titles get a
                        // message, all others get the buy dialog.
                        if (featuredContentDTO.getAvailableAsPackagePlan()) {
                            showError();
                        } else {
                            showBuyVodDialog(featuredContentDTO);
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void vodClicked(VideoOnDemand videoOnDemand, FeaturedContentDTO featuredContentDTO) {
        Intent intent;
        // Routes in priority order: the season screen when the item asks for it, then its URL as a
        // deep link into MainLayoutActivity, otherwise the details screen.
        if (featuredContentDTO.isShowResultsInSeasonScreen()) {
            intent = new Intent(this, MainLayoutActivity.class);
            // CLEAR_TOP returns to an existing MainLayoutActivity in the task and closes the
            // activities above it instead of stacking another copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("showMovie", true);

            intent.putExtra("intentVodId", featuredContentDTO.getId());
        } else if (!TextUtils.isEmpty(featuredContentDTO.getUrl())) {
            intent = new Intent(this, MainLayoutActivity.class);
            intent.setData(Uri.parse(featuredContentDTO.getUrl()));
        } else {
            intent = new Intent(this, VodDetailsActivity.class);
            // The first category, if any, is passed along with the VOD; a null or empty category
            // list passes null instead.
            if (videoOnDemand.getCategories() != null && videoOnDemand.getCategories().size() > 0) {
                intent.putExtra("intentVod", new VideoOnDemand(videoOnDemand, videoOnDemand.getCategories().get(0)));
            } else
                intent.putExtra("intentVod", new VideoOnDemand(videoOnDemand, null));
        }
        startActivity(intent);
    }

    private void showBuyVodDialog(FeaturedContentDTO featuredContentDTO) {
        BuyVodDialogFragment
                .newInstance(featuredContentDTO)
                .show(getSupportFragmentManager(), BuyVodDialogFragment.class.getSimpleName());
    }

    private void showError() {
        // Does nothing when no reseller is stored. Otherwise the message depends on whether a
        // "shop" app setting exists; without it the text includes the reseller's web URL.
        ResellerDTO reseller = SharedPreferencesHelper.getFullReseller();
        if (reseller != null) {
            if (AppDatabaseProvider.provideAppSettingsDataSource().getAppSetting("shop") != null) {
                showSnackbarMessageWithAction(getString(R.string.no_access_text), getString(R.string.ok));
            } else {
                showSnackbarMessageWithAction(getString(R.string.no_access_text_without_shop, reseller.getWebURL()), getString(R.string.ok));
            }
        }
    }
}
