/*
 * Robolectric tests of the main screen reached by a signed-in start: one tab and one ViewPager
 * page per layout category, tab titles by locale, the fixed or scrollable tab strip, VOD rows, the
 * self-advancing carousel and the menu entries. Each test gets a fresh AppDriver and works through
 * Browse's helpers, which wait on conditions, follow started intents and draw frames so that
 * animations advance. Some tests change the backend's reseller or layout data before the start so
 * that the screen picks up the change.
 */
package com.garrilin.streannott.browse;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.garrilin.streannott.AppDriver;
import com.garrilin.streannott.R;
import com.garrilin.streannott.activity.MainLayoutActivity;
import com.garrilin.streannott.activity.ProfileActivity;
import com.garrilin.streannott.activity.ShopActivity;
import com.garrilin.streannott.activity.SplashscreenActivity;
import com.garrilin.streannott.activity.VodDetailsActivity;
import com.garrilin.streannott.application_layout.tab_layout.LayoutWrapperTabLayout;
import com.garrilin.streannott.model.content.VideoOnDemand;
import com.garrilin.streannott.storage.app.AppDatabaseProvider;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.zalvomex.carousel.HorizontalCarousel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Native graphics let drawing produce real pixels for the screenshot and for Browse.frames; the
 * 360x640 dp screen is the phone size that the tab-mode checks rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class MainScreenTest {

    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = Browse.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private TabLayout signedInTabs() throws Exception {
        return tabs(app.startSignedIn());
    }

    /**
     * Checks that the main screen was reached and idles 300 ms so the tabs exist before they are
     * read.
     */
    private TabLayout tabs(Activity main) {
        assertTrue(main instanceof MainLayoutActivity);
        app.idle(300);
        return main.findViewById(R.id.main_tab_layout);
    }

    @Test
    public void categoryTabsShowOnePagePerCategory() throws Exception {
        TabLayout tabs = signedInTabs();
        ViewPager pager = app.current.findViewById(R.id.main_view_pager);
        // The backend layout has two categories, so there are two pages.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Films", tabs.getTabAt(0).getText());
        assertEquals("Documentaries and radio", tabs.getTabAt(1).getText());
        // The second title wraps in a fixed strip of two tabs on a phone.
        assertEquals(TabLayout.MODE_SCROLLABLE, tabs.getTabMode());
        assertTrue(app.visibleTexts().contains("The Long Road"));
        tabs.getTabAt(1).select();
        assertEquals(1, pager.getCurrentItem());
        // instantiateItem returns page 1's fragment, so only that page's views are searched; the
        // other category's VOD is not there.
        View page = ((Fragment) pager.getAdapter().instantiateItem(pager, 1)).getView();
        Browse.text(page, "Mountain Days: Spring");
        assertNull(Browse.find(page, "The Long Road"));
        tabs.getTabAt(0).select();
        app.idle(2000);
        // After a 2000 ms idle the first tab is saved as target/browse-main.png.
        app.screenshot(new File("target/browse-main.png"));
    }

    @Test
    @Config(qualifiers = "es")
    public void tabTitlesFollowTheLocale() throws Exception {
        TabLayout tabs = signedInTabs();
        assertEquals("Películas", tabs.getTabAt(0).getText());
        assertEquals("Documentales y radio", tabs.getTabAt(1).getText());
    }

    @Test
    @Config(qualifiers = "es-rES")
    public void tabTitlesFollowALocaleWithARegion() throws Exception {
        assertEquals("Películas", signedInTabs().getTabAt(0).getText());
    }

    @Test
    @Config(qualifiers = "w600dp")
    public void tabStripStaysFixedUntilMoreThanThreeTabs() throws Exception {
        // At 600 dp two tabs fit in a fixed strip. Copying both categories makes four, which is
        // more than three, so the strip turns scrollable.
        assertEquals(TabLayout.MODE_FIXED, signedInTabs().getTabMode());
        JsonArray categories = app.backend.layout().getAsJsonArray("categories");
        categories.add(categories.get(0).deepCopy());
        categories.add(categories.get(1).deepCopy());
        // Started again, the splash loads the new layout and, for a signed-in user, waits for Enter.
        app.launchSplash(null);
        // The relaunched splash must first store the four-category layout before Enter leads to
        // the main screen.
        Browse.await(app, () -> AppDatabaseProvider.provideApplicationLayoutDataSource().getApplicationLayout()
                .getAppLayout().getCategories().size() == 4, 5000);
        app.current.findViewById(R.id.login_enter_btn).performClick();
        app.settle(1000);
        TabLayout tabs = tabs(app.current);
        assertEquals(4, tabs.getTabCount());
        assertEquals(TabLayout.MODE_SCROLLABLE, tabs.getTabMode());
    }

    @Test
    public void aNullFragmentManagerRestartsAtTheSplash() throws Exception {
        // Loading with a null fragment manager makes the tab layout restart the app at the splash
        // in a new task.
        LayoutWrapperTabLayout tabs = (LayoutWrapperTabLayout) signedInTabs();
        tabs.load(null, AppDatabaseProvider.provideApplicationLayoutDataSource().getApplicationLayout().getAppLayout().getCategories(),
                app.current.findViewById(R.id.main_view_pager), null);
        Intent next = app.nextStarted();
        assertEquals(SplashscreenActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void vodRowShowsPostersAndTitlesAndATapOpensTheDetails() throws Exception {
        signedInTabs();
        View title = Browse.text(app.current.getWindow().getDecorView(), "Harbour Lights");
        assertEquals(View.VISIBLE, title.getVisibility());
        ImageView poster = ((View) title.getParent()).findViewById(R.id.item_vod_image);
        // The placeholder is a colour; the loaded poster a bitmap.
        Browse.await(app, () -> poster.getDrawable() instanceof BitmapDrawable, 5000);
        // The details come from the access check, not from the row.
        app.backend.vod("v2").addProperty("likes", 31);
        // The likes are changed after the row has loaded, so a value of 31 in the intent shows
        // that the VOD was fetched again on tap.
        poster.performClick();
        Intent details = Browse.started(app, 5000);
        assertEquals(VodDetailsActivity.class.getName(), details.getComponent().getClassName());
        VideoOnDemand vod = (VideoOnDemand) details.getSerializableExtra("intentVod");
        assertEquals("v2", vod.getId());
        assertEquals(31, vod.getLikes());
    }

    @Test
    public void titlesHideWhenTheResellerSaysSo() throws Exception {
        // With showVodTitle false the titles are GONE, so none of them counts as visible text.
        app.backend.resellerFull().addProperty("showVodTitle", false);
        signedInTabs();
        assertEquals(View.GONE, app.current.findViewById(R.id.item_vod_title).getVisibility());
        assertFalse(app.visibleTexts().contains("The Long Road"));
    }

    @Test
    public void carouselAdvancesByItselfAndWraps() throws Exception {
        signedInTabs();
        HorizontalCarousel carousel = app.current.findViewById(R.id.app_layout_carousel);
        assertEquals(2, carousel.getAdapter().getCount());
        // With two pages every step is either an advance (0 to 1) or a wrap (1 to 0).
        int first = carousel.getCurrentItem();
        // Each 5100 ms of drawn frames is expected to carry exactly one automatic step, so two
        // steps end on the starting page.
        Browse.frames(app, 5100);
        assertEquals(1 - first, carousel.getCurrentItem());
        Browse.frames(app, 5100);
        assertEquals(first, carousel.getCurrentItem());
    }

    @Test
    public void carouselDragPastEitherEndJumpsToTheOther() throws Exception {
        signedInTabs();
        HorizontalCarousel carousel = app.current.findViewById(R.id.app_layout_carousel);
        // The timer is stopped so that automatic steps do not mix with the drags, and page 0 is
        // set without animation.
        carousel.stopTimer();
        carousel.setCurrentItem(0, false);
        // Dragging right from page 0 goes past the start and lands on page 1; after the frames let
        // it settle, dragging left from page 1 goes past the end and returns to 0.
        drag(carousel, 50, 150);
        assertEquals(1, carousel.getCurrentItem());
        Browse.frames(app, 1000);
        drag(carousel, 150, 50);
        assertEquals(0, carousel.getCurrentItem());
    }

    /**
     * All three events share the down time t; the gesture ends with CANCEL, not UP.
     */
    private static void drag(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_CANCEL, toX, 50, 0));
    }

    @Test
    public void selfieAdsContainerShowsForThisBuildsReseller() throws Exception {
        signedInTabs();
        // This build's reseller id is neither of the two that hide it.
        assertEquals(View.VISIBLE, app.current.findViewById(R.id.main_selfie_ads).getVisibility());
    }

    @Test
    public void mainScreenOffersProfilesMyListProfileAndShop() throws Exception {
        // With account profiles on, a signed-in start first shows a profile chooser; tapping
        // Dana's image and following the next intent reaches the main screen.
        app.backend.resellerFull().addProperty("hasAccountProfiles", true);
        Activity chooser = app.startSignedIn();
        ((View) Browse.text(chooser.getWindow().getDecorView(), "Dana").getParent()).findViewById(R.id.account_profile_iv).performClick();
        tabs(Browse.follow(app));
        // The main screen lists the profiles and an "Add profile" entry.
        assertTrue(app.visibleTexts().containsAll(Arrays.asList("Dana", "Kids", "Add profile")));
        Shadows.shadowOf(app.current).clickMenuItem(R.id.menu_main_profile);
        assertEquals(ProfileActivity.class.getName(), app.nextStarted().getComponent().getClassName());
        // The profile and shop menu items each start their own activity.
        Shadows.shadowOf(app.current).clickMenuItem(R.id.menu_main_shop);
        assertEquals(ShopActivity.class.getName(), app.nextStarted().getComponent().getClassName());
    }
}
