/*
 * Tests the My List screen, which shows the user's wish list in a grid. myList signs in and adds
 * each VOD through the app's own API interface, then opens the screen from the main menu and
 * returns its grid. The tests cover a filled list, an empty list, server failures and taps on
 * items the user can or cannot watch. loading() checks whether the screen's loading overlay is
 * still on show, so a test can confirm loading has ended after a tap or an error.
 */
package com.garrilin.streannott.browse;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garrilin.streannott.AppDriver;
import com.garrilin.streannott.R;
import com.garrilin.streannott.activity.MainLayoutActivity;
import com.garrilin.streannott.activity.VodDetailsActivity;
import com.garrilin.streannott.account.Steps;
import com.garrilin.streannott.activity.WishlistActivity;
import com.garrilin.streannott.application.AppController;
import com.garrilin.streannott.util.SharedPreferencesHelper;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WishlistTest {

    /**
     * Replaced in setUp for each test and stopped in tearDown.
     */
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = Browse.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** Signs in, puts these VODs on the wish list (as the details screen does) and opens My List. */
    private RecyclerView myList(String... vodIds) throws Exception {
        // Signing in comes first because the wish-list requests need the stored full access token.
        Activity main = app.startSignedIn();
        for (String vodId : vodIds) {
            JsonObject item = new JsonObject();
            item.addProperty("type", "vod");
            item.addProperty("contentId", vodId);
            // blockingAwait waits for each add, so the list that opens next already holds every
            // item, in the order given.
            AppController.getInstance().getApiInterface().addToWishList(SharedPreferencesHelper.getFullAccessToken(), item, "").blockingAwait();
        }
        Shadows.shadowOf(main).clickMenuItem(R.id.menu_main_my_list);
        assertTrue(Browse.follow(app) instanceof WishlistActivity);
        // Returns the grid of the screen that Browse.follow moved to.
        return app.current.findViewById(R.id.wishlist_gridview);
    }

    private void tapItem(RecyclerView grid, int position) {
        // getChildAt indexes only the children laid out so far, so the test waits until position
        // is among them.
        Browse.await(app, () -> grid.getChildCount() > position, 5000);
        grid.getChildAt(position).performClick();
    }

    @Test
    public void myListShowsTheWishListAndATapOpensTheVod() throws Exception {
        RecyclerView grid = myList("v1", "v3");
        // Two items added give two grid children, and the grid uses a GridLayoutManager.
        Browse.await(app, () -> grid.getChildCount() == 2, 5000);
        assertTrue(grid.getLayoutManager() instanceof GridLayoutManager);
        assertTrue(app.visibleTexts().contains("Mountain Days: Spring"));
        Activity list = app.current;
        tapItem(grid, 0);
        // The item's link opens the main screen, which opens the VOD; the list is no longer loading.
        assertTrue(Browse.follow(app) instanceof MainLayoutActivity);
        // The list screen kept in list must have dropped its loading overlay by the time the main
        // screen opens.
        assertFalse(loading(list));
        // The main screen then opens the VOD's details, checked by its title.
        Activity details = Browse.follow(app);
        assertTrue(details instanceof VodDetailsActivity);
        Browse.await(app, () -> details.findViewById(R.id.movieTitle) != null, 5000);
        assertEquals("The Long Road", ((TextView) details.findViewById(R.id.movieTitle)).getText().toString());
    }

    @Test
    public void anEmptyListSaysNothingFound() throws Exception {
        // No VOD ids, so nothing is added and the screen must say "Nothing found.".
        myList();
        Browse.await(app, () -> app.visibleTexts().contains("Nothing found."), 5000);
    }

    @Test
    public void aServerErrorOrNoAnswerSaysSo() throws Exception {
        Activity main = app.startSignedIn();
        HttpServer server = Steps.errorServer(500, 500);
        AppController.setServerBaseUrl("http://localhost:" + server.getAddress().getPort() + "/");
        // After the base URL changes, the API interface is reset so later requests go to the error
        // server.
        AppController.resetApiInterface();
        String message = main.getString(R.string.server_error_try_again);
        // First the server answers with an error, then it is gone.
        for (int i = 0; i < 2; i++) {
            Shadows.shadowOf(main).clickMenuItem(R.id.menu_main_my_list);
            Activity list = Browse.follow(app);
            Browse.await(app, () -> app.visibleTexts().contains(message), 5000);
            assertFalse(loading(list));
            server.stop(0);
        }
    }

    /** Whether the screen shows its loading overlay. */
    private static boolean loading(Activity screen) {
        // Looks only at the direct children of the content view.
        ViewGroup content = screen.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            // A shown ViewGroup whose first child is a ProgressBar counts as the overlay.
            if (child.isShown() && child instanceof ViewGroup && ((ViewGroup) child).getChildAt(0) instanceof ProgressBar) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aRefusedItemShowsTheNoAccessMessageOrOffersToBuy() throws Exception {
        // v2 is in package plans; v1, priced here, is sold on its own.
        app.backend.vod("v1").addProperty("price", 1.99);
        RecyclerView grid = myList("v2", "v1");
        // v2 stays locked by its package plan, so its tap shows the no-access message instead of
        // opening anything.
        tapItem(grid, 0);
        Browse.await(app, () -> app.visibleTexts().contains("You have no access to this content."), 5000);
        tapItem(grid, 1);
        // v1 is priced, so its tap shows the buy dialog on the list screen, and no new activity
        // starts.
        Browse.await(app, () -> ((FragmentActivity) app.current).getSupportFragmentManager().findFragmentByTag("BuyVodDialogFragment") != null, 5000);
        assertNull(app.nextStarted());
    }
}
