package com.garrilin.streannott.application_layout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garrilin.streannott.R;
import com.garrilin.streannott.adapter.recycler.VodsAdapter;
import com.garrilin.streannott.model.content.AppLayout;
import com.garrilin.streannott.model.content.Category;
import com.garrilin.streannott.model.content.VideoOnDemand;
import com.garrilin.streannott.model.reseller.FeaturedContentDTO;
import com.zalvomex.carousel.HorizontalCarousel;
import com.zalvomex.carousel.SimpleCarouselAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the category tabs: the category's featured items in an auto-advancing carousel
 * over the row of its VODs.
 */
public class AppLayoutDropdownFragment extends Fragment {

    private static final String ARG_CATEGORY = "category";
    private static final int CAROUSEL_DELAY_MS = 5000;

    /**
     * The app layout and the third argument change nothing on this page; the category is all it
     * shows.
     */
    public static Fragment newInstance(AppLayout appLayout, Category category, boolean dropdown) {
        AppLayoutDropdownFragment fragment = new AppLayoutDropdownFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CATEGORY, category);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_layout_dropdown, container, false);
        Category category = (Category) getArguments().getSerializable(ARG_CATEGORY);

        HorizontalCarousel carousel = view.findViewById(R.id.app_layout_carousel);
        if (category.getFeaturedContents() != null && !category.getFeaturedContents().isEmpty()) {
            List<String> images = new ArrayList<>();
            for (FeaturedContentDTO item : category.getFeaturedContents()) {
                images.add(item.getImage());
            }
            carousel.setAdapter(new SimpleCarouselAdapter(images));
            carousel.startTimer(CAROUSEL_DELAY_MS);
        } else {
            carousel.setVisibility(View.GONE);
        }

        // The same list is passed as the similar VODs, because a tap indexes that list with the
        // position in the row.
        List<VideoOnDemand> vods = category.getVods() != null ? category.getVods() : new ArrayList<>();
        RecyclerView vodsView = view.findViewById(R.id.app_layout_vods);
        vodsView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        vodsView.setAdapter(new VodsAdapter(getActivity(), vods, "vod", vods));
        return view;
    }
}
