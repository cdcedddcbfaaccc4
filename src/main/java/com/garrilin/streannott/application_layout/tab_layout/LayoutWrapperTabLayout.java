/*
 * Turns a list of categories into tabs backed by a ViewPager, with one AppLayoutDropdownFragment
 * page per category, each titled from the category info that matches the device locale. load
 * stores the layout that the inner adapter reads whenever it builds a page, attaches the adapter
 * and links the tabs to the pager. It then checks each tab's text once laid out to choose between
 * fixed and scrollable mode. With no fragment manager it shows nothing and restarts the app at the
 * splash screen.
 */
package com.garrilin.streannott.application_layout.tab_layout;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.garrilin.streannott.activity.SplashscreenActivity;
import com.garrilin.streannott.application.AppController;
import com.garrilin.streannott.application_layout.AppLayoutDropdownFragment;
import com.garrilin.streannott.model.content.AppLayout;
import com.garrilin.streannott.model.content.Category;
import com.garrilin.streannott.model.content.CategoryInfo;

import java.util.List;
import java.util.Locale;

public class LayoutWrapperTabLayout extends TabLayout {

    private final Context context;
    private AppLayout appLayout;

    public LayoutWrapperTabLayout(Context context) {
        super(context);
        this.context = context;
    }

    public LayoutWrapperTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public LayoutWrapperTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * Starts in fixed mode on each call; the posted checks below can only switch to scrollable, so
     * once any one tab wraps, the whole strip scrolls.
     */
    public void load(FragmentManager fragmentManager, List<Category> categories, ViewPager viewPager, AppLayout appLayout) {
        this.appLayout = appLayout;
        setTabMode(MODE_FIXED);

        if (fragmentManager != null) {
            PagerAdapter adapter = new PagerAdapter(fragmentManager, categories);

            //adding fragments to the view pager
            viewPager.setAdapter(adapter);

            //set view pager to the tab
            setupWithViewPager(viewPager);

            //changing tab mode to fixed or scrollable depending on how tabs do fit on the screen
            for (int t = 0; t < getTabCount(); t++) {

                // Reaches into the tab strip's own view tree: the first child holds one layout per
                // tab, and child 1 of each is taken as its TextView, so these casts depend on that
                // internal structure.
                TextView tabView = (TextView) ((LinearLayout) ((LinearLayout) this.getChildAt(0)).getChildAt(t)).getChildAt(1);

                // Posting waits until the text has been laid out, so getLineCount reports real
                // wrapping; with four or more tabs the mode becomes scrollable even when no title
                // wraps.
                tabView.post(() -> {
                    if (tabView.getLineCount() > 1 || getTabCount() > 3) {
                        tabView.setMaxLines(1);
                        setTabMode(MODE_SCROLLABLE);
                    }
                });
            }
        } else {
            Intent intent = new Intent(AppController.getInstance(),SplashscreenActivity.class);
            // The new-task flag is needed because the activity is started from the application
            // context rather than from an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppController.getInstance().startActivity(intent);
        }
    }

    /**
     * getItem reads the outer appLayout when each page is created, so pages built after a later
     * load use that call's layout.
     */
    public class PagerAdapter extends FragmentStatePagerAdapter {

        private List<Category> categories;

        PagerAdapter(FragmentManager fragmentManager, List<Category> categories) {
            super(fragmentManager);
            this.categories = categories;
        }

        @Override
        public Fragment getItem(int position) {
            return AppLayoutDropdownFragment.newInstance(appLayout, categories.get(position), false);
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // API 24 and later take the first entry of the locale list; older versions use the
            // single configuration locale.
            Locale loc = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? context.getResources().getConfiguration().getLocales().get(0) : context.getResources().getConfiguration().locale;
            // Last-resort title is the position as text, e.g. "2" for the third tab.
            String title = position + "";
            for (CategoryInfo categoryInfo : categories.get(position).getCategoryInfos()) {
                // Matches the full locale string or its language, so a language code of "en"
                // matches a locale of "en_US" too.
                if (categoryInfo.getLanguageCode().equals(loc.toString()) || categoryInfo.getLanguageCode().equals(loc.getLanguage())) {
                    return categoryInfo.getName();
                }
            }
            // Second fallback is the first info's name when non-empty; an empty info list throws
            // inside the try and falls through to the position title.
            try {
                if (!TextUtils.isEmpty(categories.get(position).getCategoryInfos().get(0).getName())) {
                    return categories.get(position).getCategoryInfos().get(0).getName();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return title;
        }
    }
}
