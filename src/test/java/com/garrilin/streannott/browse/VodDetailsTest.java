/*
 * Drives the VOD details screen end to end under Robolectric: each test signs in through the
 * driver, opens a title from the main screen and checks the views and what each button starts.
 * Tests change the backend's JSON for a VOD before opening it, or stop the backend, so the screen
 * reads the altered data or meets a failed request. The view helpers all read from app.current, so
 * a test that opens a screen itself must point app.current at it first. Each test gets a fresh
 * driver in setUp, and tearDown removes any v1 download before stopping the app.
 */
package com.garrilin.streannott.browse;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.garrilin.streannott.AppDriver;
import com.garrilin.streannott.R;
import com.garrilin.streannott.activity.BuyActivity;
import com.garrilin.streannott.activity.DownloadsActivity;
import com.garrilin.streannott.activity.ShopActivity;
import com.garrilin.streannott.activity.VodDetailsActivity;
import com.garrilin.streannott.activity.players.LivePlayerWithAdsActivity;
import com.garrilin.streannott.media.MediaDownload;
import com.garrilin.streannott.model.content.VideoOnDemand;
import com.garrilin.streannott.offline.util.DownloadedMediaUtil;
import com.google.android.exoplayer2.offline.Download;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Native graphics lets views be drawn into bitmaps for the icon-art checks and screenshots, and
 * the qualifier fixes a 360 by 740 dp screen so layouts and pixel positions stay the same from run
 * to run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class VodDetailsTest {

    /**
     * The driver for one test; setUp replaces it, so no screen or backend state carries over
     * between tests.
     */
    private AppDriver app;
    /**
     * The main screen that details() opens; the wish-list test points app.current back at it to
     * open the details a second time.
     */
    private Activity main;

    @Before
    public void setUp() throws Exception {
        app = Browse.start();
    }

    @After
    public void tearDown() {
        // The download manager outlives the test, as its database outlives the app.
        MediaDownload.removeDownload("v1");
        // The 100 ms pause comes between the removal and app.stop(), so the removal gets that time
        // while the app still runs.
        Browse.later(100);
        app.stop();
    }

    /** Signs in and opens the details of the VOD with this title from the main screen. */
    private Activity details(String title) throws Exception {
        // The 300 ms pause gives the main screen time to load its rows before Browse.details
        // searches them for the title.
        main = app.startSignedIn();
        app.idle(300);
        return Browse.details(app, title);
    }

    private TextView textView(int id) {
        // Returns null when the screen has no such view, so text() and the other helpers then fail
        // with a NullPointerException.
        return app.current.findViewById(id);
    }

    private String text(int id) {
        return textView(id).getText().toString();
    }

    private void tap(int id) {
        app.current.findViewById(id).performClick();
    }

    private int visibility(int id) {
        return app.current.findViewById(id).getVisibility();
    }

    @Test
    public void detailsShowTheVod() throws Exception {
        details("The Long Road");
        assertEquals("The Long Road", text(R.id.movieTitle));
        // Year, rating and running time are joined with " | ", and the 90-minute running time
        // shows as "1h 30min".
        assertEquals("2019 | PG | 1h 30min", text(R.id.movieYearRatingDurationInfo));
        assertEquals("Two brothers drive across the country to bring their father home.", text(R.id.movieDesc));
        assertEquals("Starring : Ann Actor, Ben Player", text(R.id.movieInfoStarring));
        assertEquals("Director : Dora Director", text(R.id.movieInfoDirector));
        assertEquals("Genre : Films", text(R.id.movieInfoGenre));
        assertEquals("12", text(R.id.movieLikes));
        assertEquals("1", text(R.id.movieDislikes));
        assertEquals("Play", text(R.id.playTextView));
        // v1 is playable, so the lock badge stays hidden and the download button shows unselected
        // because nothing is downloaded yet.
        assertEquals(View.GONE, visibility(R.id.movieHasAccess));
        assertEquals(View.GONE, visibility(R.id.serieName));
        assertFalse(app.current.findViewById(R.id.movieWishList).isSelected());
        assertEquals(View.VISIBLE, visibility(R.id.downloadMovie));
        assertFalse(app.current.findViewById(R.id.downloadMovie).isSelected());
        // The similar VODs: the VOD's own category, around it.
        assertTrue(app.visibleTexts().containsAll(Arrays.asList("The Long Road", "Harbour Lights")));
        // Waits two seconds so images and the similar row are drawn before the screenshot goes to
        // target/.
        app.idle(2000);
        app.screenshot(new File("target/browse-vod-details.png"));
    }

    @Test
    public void seriesNameAndALongDescriptionFoldingOutAndIn() throws Exception {
        // Edits the first info object of v3 in the backend's JSON, so the screen opened next reads
        // the long description.
        JsonObject info = app.backend.vod("v3").getAsJsonArray("videoOnDemandInfos").get(0).getAsJsonObject();
        // Twelve copies of the 36-character sentence joined by eleven spaces make 443 characters,
        // long enough for the screen to fold the text.
        String description = String.join(" ", Collections.nCopies(12, "The first thaw on the high pastures."));
        info.addProperty("description", description);
        details("Mountain Days: Spring");
        assertEquals(View.VISIBLE, visibility(R.id.serieName));
        assertEquals("Mountain Days", text(R.id.serieName));
        TextView desc = textView(R.id.movieDesc);
        // Folded, the text is cut short and ends with " ...more", so it must also be shorter than
        // the full description.
        assertTrue(desc.getText().toString().endsWith(" ...more"));
        assertTrue(desc.getText().length() < description.length());
        clickSpan(desc);
        // Unfolded, the full text is followed directly by "...less" with no space, and a second
        // click folds it back.
        assertEquals(description + "...less", desc.getText().toString());
        clickSpan(desc);
        assertTrue(desc.getText().toString().endsWith(" ...more"));
    }

    private void clickSpan(TextView view) {
        // The cast holds only while the description carries spans, which it does in both its
        // folded and unfolded forms.
        Spanned text = (Spanned) view.getText();
        // Clicks the first ClickableSpan, which here is the more or less link, then waits 300 ms
        // for the text to be replaced.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(view);
        Browse.later(300);
    }

    @Test
    public void playWithAccessOpensThePlayer() throws Exception {
        details("The Long Road");
        tap(R.id.moviePlay);
        Intent player = app.nextStarted();
        assertEquals(LivePlayerWithAdsActivity.class.getName(), player.getComponent().getClassName());
        // The player receives the whole VOD as the serializable extra "intentVod", and the test
        // checks its id.
        assertEquals("v1", ((VideoOnDemand) player.getSerializableExtra("intentVod")).getId());
    }

    @Test
    public void aPackagePlanVodWithoutAccessIsLockedAndPointsToTheShop() throws Exception {
        // Harbour Lights (v2) belongs to a package plan the user lacks, so it shows Play with a
        // lock, a disabled like button and no download.
        details("Harbour Lights");
        assertEquals("Play", text(R.id.playTextView));
        assertEquals(View.VISIBLE, visibility(R.id.movieHasAccess));
        assertFalse(app.current.findViewById(R.id.movieUp).isEnabled());
        assertEquals(View.GONE, visibility(R.id.downloadMovie));
        tap(R.id.moviePlay);
        // Tapping Play shows an AlertDialog instead of the player, and its positive button leads
        // to the shop.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This title is not part of your plan.\n\nIf you have a voucher code, you can redeem it in the shop.",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.idle(200);
        assertEquals(ShopActivity.class.getName(), app.nextStarted().getComponent().getClassName());
    }

    @Test
    public void aPricedVodWithoutAccessIsOfferedForRent() throws Exception {
        // An empty packagePlanIds array leaves v2 sold only by its price, so the button reads Rent
        // instead of Play.
        app.backend.vod("v2").add("packagePlanIds", new JsonArray());
        details("Harbour Lights");
        assertEquals("Rent", text(R.id.playTextView));
        tap(R.id.moviePlay);
        app.idle(300);
        // The buy dialog is a DialogFragment found by its tag, and its message shows the price and
        // the currency.
        DialogFragment buy = (DialogFragment) ((FragmentActivity) app.current).getSupportFragmentManager().findFragmentByTag("BuyVodDialogFragment");
        Dialog dialog = buy.getDialog();
        assertEquals("2.99 usd", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.idle(200);
        Intent purchase = app.nextStarted();
        assertEquals(BuyActivity.class.getName(), purchase.getComponent().getClassName());
    }

    @Test
    public void likeAndDislikeUpdateTheCountsAndTheBackend() throws Exception {
        details("The Long Road");
        // The backend's live JSON for v1; the await calls poll it until the screen's requests have
        // changed it.
        JsonObject vod = app.backend.vod("v1");
        // Counts go from 12 likes and 1 dislike to 13 after a like; a dislike then moves the vote
        // (12 likes, 2 dislikes), and a second dislike takes it back (1 dislike).
        tap(R.id.movieUp);
        assertEquals("13", text(R.id.movieLikes));
        Browse.await(app, () -> vod.get("likes").getAsInt() == 13, 3000);
        tap(R.id.movieDown);
        assertEquals("12", text(R.id.movieLikes));
        assertEquals("2", text(R.id.movieDislikes));
        Browse.await(app, () -> vod.get("likes").getAsInt() == 12 && vod.get("dislikes").getAsInt() == 2, 3000);
        tap(R.id.movieDown);
        assertEquals("1", text(R.id.movieDislikes));
        Browse.await(app, () -> vod.get("dislikes").getAsInt() == 1, 3000);
    }

    @Test
    public void wishListAddAndRemoveWithTheIconFollowing() throws Exception {
        details("The Long Road");
        toggleWishList(true);
        assertTrue(app.backend.wishList("demo", "").contains("v1"));
        // Opened again, the details show the state the backend keeps.
        app.current = main;
        // Opens the same title again from the main screen, so the icon state comes from a fresh
        // backend answer.
        Browse.details(app, "The Long Road");
        assertWishList(true);
        toggleWishList(false);
        assertTrue(app.backend.wishList("demo", "").isEmpty());
    }

    /** Taps the icon and waits for the backend's answer and the icon's animation. */
    private void toggleWishList(boolean on) {
        tap(R.id.movieWishList);
        // The selected state follows the backend's answer; the drawn art changes later through the
        // icon's animation.
        Browse.await(app, () -> app.current.findViewById(R.id.movieWishList).isSelected() == on, 3000);
        // Polls the drawn art every 100 ms for at most 3000 ms, which is 30 tries, before the
        // final assertion.
        for (int t = 0; t < 3000 && !wishListArt(on); t += 100) {
            Browse.later(100);
        }
        assertWishList(on);
    }

    @Test
    public void aFailedWishListRequestSaysSoAndKeepsTheIcon() throws Exception {
        details("The Long Road");
        // With the backend stopped the wish-list request fails, so the icon must stay off and the
        // error text must appear.
        app.backend.stop();
        tap(R.id.movieWishList);
        // The icon is disabled while its request is under way, so being enabled again shows the
        // request has ended.
        Browse.await(app, () -> app.current.findViewById(R.id.movieWishList).isEnabled(), 5000);
        Browse.later(1500);
        assertWishList(false);
        assertTrue(app.visibleTexts().contains(app.current.getString(R.string.server_error_try_again)));
    }

    private void assertWishList(boolean on) {
        assertEquals(on, app.current.findViewById(R.id.movieWishList).isSelected());
        assertTrue(wishListArt(on));
    }

    /** Whether the icon shows the on or off art (the "on" art is filled, the "off" art an outline). */
    private boolean wishListArt(boolean on) {
        ImageView icon = app.current.findViewById(R.id.movieWishList);
        // Draws the icon into a bitmap of its own size; an icon not yet laid out, with width or
        // height 0, would make createBitmap throw.
        Bitmap drawn = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);
        icon.draw(new Canvas(drawn));
        // Samples one pixel at the middle of the top edge (row 1); on a 48-pixel-wide icon that is
        // pixel (24, 1), which must match the on or off colour exactly.
        return ContextCompat.getColor(app.current, on ? R.color.art_list_on : R.color.art_list_off)
                == drawn.getPixel(icon.getWidth() / 2, 1);
    }

    @Test
    public void downloadShowsProgressCancelsAndOpensTheDownloadsWhenDone() throws Exception {
        details("The Long Road");
        ProgressBar progress = app.current.findViewById(R.id.downloadProgress);
        tap(R.id.downloadMovie);
        app.idle(200);
        // Once the download starts, the button gives way to the progress bar.
        assertEquals(View.GONE, visibility(R.id.downloadMovie));
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The backend's stream takes about eight seconds: the details poll it part way.
        Browse.await(app, () -> progress.getProgress() > 0, 5000);
        // A value between 0 and 100 shows the download was caught part way through.
        assertTrue(progress.getProgress() < 100);
        // Tapping the progress bar cancels the download; after 3 s no download record is left and
        // the button is back.
        progress.performClick();
        Browse.later(3000);
        assertNull(DownloadedMediaUtil.getDownload("v1"));
        assertEquals(View.VISIBLE, visibility(R.id.downloadMovie));
        assertEquals(View.GONE, progress.getVisibility());
        tap(R.id.downloadMovie);
        // A second start runs to completion within 15 s and fetches the VOD's stream from the
        // backend.
        Browse.await(app, () -> DownloadedMediaUtil.isDownloaded("v1"), 15000);
        assertTrue(app.backend.requests().stream().anyMatch(r -> "GET /vods/v1/stream".equals(r.get("path"))));
        Browse.later(3000);
        // When finished the button shows selected, and tapping it then opens the downloads screen
        // instead of downloading again.
        assertTrue(app.current.findViewById(R.id.downloadMovie).isSelected());
        tap(R.id.downloadMovie);
        assertEquals(DownloadsActivity.class.getName(), app.nextStarted().getComponent().getClassName());
    }

    @Test
    public void aCompletedDownloadEndsThePolling() throws Exception {
        details("The Long Road");
        tap(R.id.downloadMovie);
        Browse.await(app, () -> DownloadedMediaUtil.isDownloaded("v1"), 15000);
        Browse.later(3000);
        assertTrue(app.current.findViewById(R.id.downloadMovie).isSelected());
        // No next poll is left waiting on the main thread.
        assertEquals(Duration.ZERO, Shadows.shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void aDownloadWithoutItsServerFailsAndCanBeStartedAgain() throws Exception {
        details("The Long Road");
        // The stopped backend makes the download fail; the test waits up to 5 s for the download
        // record to reach STATE_FAILED.
        app.backend.stop();
        tap(R.id.downloadMovie);
        Browse.await(app, () -> DownloadedMediaUtil.getDownload("v1") != null
                && DownloadedMediaUtil.getDownload("v1").state == Download.STATE_FAILED, 5000);
        Browse.later(3000);
        // After a failure the screen returns to its idle state: the button shows unselected and
        // the progress bar is hidden, so the download can start again.
        assertEquals(View.VISIBLE, visibility(R.id.downloadMovie));
        assertEquals(View.GONE, visibility(R.id.downloadProgress));
        assertFalse(app.current.findViewById(R.id.downloadMovie).isSelected());
    }

    @Test
    public void accessIsCheckedAgainWhenTheDetailsReturn() throws Exception {
        main = app.startSignedIn();
        app.idle(300);
        Browse.tapPoster(main, "Harbour Lights");
        // Builds the details activity from the intent the tap started, keeping its controller so
        // the test can pause and resume it.
        ActivityController<VodDetailsActivity> details = Robolectric.buildActivity(VodDetailsActivity.class, Browse.started(app, 5000)).setup();
        app.current = details.get();
        Browse.await(app, () -> app.current.findViewById(R.id.movieHasAccess) != null, 5000);
        assertEquals(View.VISIBLE, visibility(R.id.movieHasAccess));
        // Bought meanwhile (here: made free on the backend).
        app.backend.vod("v2").add("packagePlanIds", new JsonArray());
        app.backend.vod("v2").remove("price");
        // Pausing and resuming makes the screen check access again; afterwards the lock is gone
        // and download and like are available.
        details.pause().resume();
        Browse.await(app, () -> visibility(R.id.movieHasAccess) == View.GONE, 3000);
        assertEquals(View.VISIBLE, visibility(R.id.downloadMovie));
        assertTrue(app.current.findViewById(R.id.movieUp).isEnabled());
    }

    @Test
    public void aSimilarVodOpensInPlace() throws Exception {
        FragmentActivity details = (FragmentActivity) details("The Long Road");
        Browse.tapPoster(details, "Harbour Lights");
        Browse.await(app, () -> textView(R.id.movieTitle) != null && text(R.id.movieTitle).equals("Harbour Lights"), 5000);
        // The similar VOD replaces the details inside the same activity: no new activity starts
        // and the back stack gains exactly one entry.
        assertNull(app.nextStarted());
        assertEquals(1, details.getSupportFragmentManager().getBackStackEntryCount());
    }
}
