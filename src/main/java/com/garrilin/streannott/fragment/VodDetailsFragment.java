/*
 * Builds a VOD's details page from the VOD in its arguments. The similar row is filled at once,
 * from the list passed in or else from the stored application layout. The toolbar waits for two
 * chained requests: checkAccess asks the backend whether the current profile may watch the VOD,
 * and may get back a fresher copy of it. showWithWishListState then fetches the profile's wish
 * list, and show fills MovieToolbarView with access, wish-list state and a category name. Only the
 * access request is held in mCompositeDisposable, so show checks that the fragment is still
 * attached.
 */
package com.garrilin.streannott.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.garrilin.streannott.R;
import com.garrilin.streannott.activity.BaseActivity;
import com.garrilin.streannott.adapter.recycler.VodsAdapter;
import com.garrilin.streannott.analytics.AnalyticsConstants;
import com.garrilin.streannott.application.AppController;
import com.garrilin.streannott.application_layout.MovieToolbarView;
import com.garrilin.streannott.model.content.Category;
import com.garrilin.streannott.model.content.CategoryInfo;
import com.garrilin.streannott.model.content.VideoOnDemand;
import com.garrilin.streannott.model.reseller.ApplicationLayoutDTO;
import com.garrilin.streannott.model.reseller.FeaturedContentDTO;
import com.garrilin.streannott.storage.app.AppDatabaseProvider;
import com.garrilin.streannott.util.CategoryUtil;
import com.garrilin.streannott.util.SharedPreferencesHelper;
import com.garrilin.streannott.util.VodUitls;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The details page of one VOD: MovieToolbarView shown once the access check and the wish list
 * have answered, and a row of similar VODs. Access is checked again whenever the page returns to
 * the front, so a purchase made meanwhile shows.
 */
public class VodDetailsFragment extends Fragment {

    /**
     * Argument keys; ARG_SIMILAR_VODS is absent when the caller gave no list.
     */
    private static final String ARG_VOD = "vod";
    private static final String ARG_SIMILAR_VODS = "similarVods";

    /**
     * Holds the access request so onDestroyView can cancel it together with the view.
     */
    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    private MovieToolbarView movieToolbarView;

    public static VodDetailsFragment newInstance(VideoOnDemand vod) {
        return newInstance(vod, null);
    }

    /**
     * similarVods is copied into an ArrayList because putSerializable needs a Serializable value
     * and a List need not be one. A null list leaves the key out, so onCreateView falls back to
     * the layout.
     */
    public static VodDetailsFragment newInstance(VideoOnDemand vod, List<VideoOnDemand> similarVods) {
        VodDetailsFragment fragment = new VodDetailsFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_VOD, vod);
        if (similarVods != null) {
            args.putSerializable(ARG_SIMILAR_VODS, new ArrayList<>(similarVods));
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vod_details, container, false);
        movieToolbarView = view.findViewById(R.id.vod_details_movie_toolbar);
        VideoOnDemand vod = (VideoOnDemand) getArguments().getSerializable(ARG_VOD);

        // Without a list from the caller, the similar VODs are those of the stored layout's
        // categories that hold this VOD. Row and similar list are one list, as VodsAdapter needs.
        List<VideoOnDemand> similarVods = (List<VideoOnDemand>) getArguments().getSerializable(ARG_SIMILAR_VODS);
        if (similarVods == null) {
            similarVods = similarVodsFromLayout(vod);
        }
        RecyclerView similarView = view.findViewById(R.id.vod_details_similar);
        similarView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        similarView.setAdapter(new VodsAdapter(getActivity(), similarVods, "vod", similarVods));

        // The toolbar stays empty until this request and the wish-list request it triggers have
        // both answered.
        checkAccess(vod);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Does nothing until showView has run.
        movieToolbarView.updateAccess();
    }

    @Override
    public void onDestroyView() {
        // clear disposes the running access check so its callbacks cannot reach a destroyed view,
        // and leaves the container usable for a later view.
        mCompositeDisposable.clear();
        super.onDestroyView();
    }

    private void checkAccess(VideoOnDemand vod) {
        mCompositeDisposable.add(AppController.getInstance().getApiInterface()
                .checkAccess(SharedPreferencesHelper.getFullAccessToken(), vod.getId(), "vod", accountProfileId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    // The response must hold hasAccess. A "content" object, when present, replaces
                    // the VOD from the arguments, so the toolbar shows the server's copy.
                    boolean hasAccess = result.get("hasAccess").getAsBoolean();
                    VideoOnDemand content = result.has("content") ? new Gson().fromJson(result.get("content"), VideoOnDemand.class) : vod;
                    showWithWishListState(content, hasAccess);
                }, e -> ((BaseActivity) getActivity()).showSnackbarMessage(R.string.server_error_try_again)));
    }

    /**
     * The VOD counts as in the wish list when the profile's list holds its id; a failed request
     * counts as not in it.
     */
    private void showWithWishListState(VideoOnDemand vod, boolean hasAccess) {
        // Retrofit on Android delivers these callbacks on the main thread, so show can touch views
        // directly. This call is not held in mCompositeDisposable and can answer after the view is
        // gone.
        AppController.getInstance().getApiInterface()
                .getWishListContent(SharedPreferencesHelper.getFullAccessToken(), SharedPreferencesHelper.getXAuthToken(), accountProfileId())
                .enqueue(new Callback<List<FeaturedContentDTO>>() {
                    @Override
                    public void onResponse(Call<List<FeaturedContentDTO>> call, Response<List<FeaturedContentDTO>> response) {
                        boolean inWishList = false;
                        if (response.isSuccessful() && response.body() != null) {
                            for (FeaturedContentDTO item : response.body()) {
                                // The || keeps inWishList true once any id has matched; for
                                // example, ids [a, b] with VOD b end as true.
                                inWishList = inWishList || vod.getId().equals(item.getId());
                            }
                        }
                        show(vod, hasAccess, inWishList);
                    }

                    @Override
                    public void onFailure(Call<List<FeaturedContentDTO>> call, Throwable t) {
                        show(vod, hasAccess, false);
                    }
                });
    }

    private void show(VideoOnDemand vod, boolean hasAccess, boolean inWishList) {
        // The wish-list answer can arrive after the fragment is detached, and without an activity
        // there is no fragment manager to hand to the toolbar.
        if (getActivity() == null) {
            return;
        }
        // The category name stays empty unless the VOD's first category has an English info.
        String fromCategory = "";
        if (vod.getCategories() != null && !vod.getCategories().isEmpty()) {
            CategoryInfo info = CategoryUtil.findCategoryInfoEnglish(vod.getCategories().get(0).getCategoryInfos());
            if (info != null) {
                fromCategory = info.getName();
            }
        }
        movieToolbarView.showView(vod, getActivity().getSupportFragmentManager(), hasAccess,
                AnalyticsConstants.SCREEN_MAIN_LAYOUT, fromCategory, inWishList);
    }

    private List<VideoOnDemand> similarVodsFromLayout(VideoOnDemand vod) {
        // Each layout category that holds the VOD adds all of its VODs. For example, categories
        // [v1, v2], [v2, v3] and [v4] with v2 collect v1, v2, v2, v3, which uniqueList
        // de-duplicates before sortVods orders them against the VOD. With no stored layout,
        // nothing is collected.
        List<VideoOnDemand> similar = new ArrayList<>();
        ApplicationLayoutDTO applicationLayout = AppDatabaseProvider.provideApplicationLayoutDataSource().getApplicationLayout();
        if (applicationLayout != null && applicationLayout.getAppLayout() != null) {
            for (Category category : applicationLayout.getAppLayout().getCategories()) {
                // Categories without a VOD list are skipped.
                if (category.getVods() != null && holds(category.getVods(), vod)) {
                    similar.addAll(category.getVods());
                }
            }
        }
        return VodUitls.sortVods(VodUitls.uniqueList(similar), vod);
    }

    /**
     * Matches by id rather than by object, so a separate instance of the same VOD, such as the
     * server's copy, still counts; each item needs a non-null id.
     */
    private static boolean holds(List<VideoOnDemand> vods, VideoOnDemand vod) {
        for (VideoOnDemand item : vods) {
            if (item.getId().equals(vod.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Without a stored profile, the empty string is sent as the profile id to both requests.
     */
    private static String accountProfileId() {
        return SharedPreferencesHelper.getLastLoggedInAccountProfile() != null ? SharedPreferencesHelper.getLastLoggedInAccountProfile().getId() : "";
    }
}
