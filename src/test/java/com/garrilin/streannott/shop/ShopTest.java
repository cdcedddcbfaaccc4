/*
 * Robolectric tests of the shop reached from a signed-in start, checking on screen what the user
 * sees and on the backend which plans the user holds. Each test builds a new Shop in setUp and
 * stops it in tearDown, so staged Play purchases and backend arrangements stay within one test. A
 * test arranges the backend, opens the shop through the main screen's menu, acts on a plan row,
 * the code field, a dialog or a push message, idles the app, then checks texts, toasts, row flags,
 * the stored "userServices" and the next screen started. The private helpers at the end hold the
 * longer ways in: a film without access, a plan's code dialog, the general code field and a
 * sign-out push.
 */
package com.garrilin.streannott.shop;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.garrilin.streannott.AppDriver;
import com.garrilin.streannott.R;
import com.garrilin.streannott.activity.LoginConnectActivity;
import com.garrilin.streannott.activity.ShopActivity;
import com.garrilin.streannott.activity.SplashscreenActivity;
import com.garrilin.streannott.activity.VodDetailsActivity;
import com.garrilin.streannott.fcm.GarrilinFirebaseMessagingService;
import com.garrilin.streannott.util.SharedPreferencesHelper;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The shop reached from the app's start: its way in, plan list, free plans, coupons, restore, unsubscribe, leaving. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class ShopTest {

    private Shop shop;
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        shop = new Shop();
        app = shop.app;
    }

    @After
    public void tearDown() {
        shop.stop();
    }

    @Test
    public void vodWithoutAccessLeadsToTheShop() throws Exception {
        openVodWithoutAccess();
        app.current.findViewById(R.id.moviePlay).performClick();
        // The film's play button, pressed without access, shows an alert whose positive button
        // leads to the shop.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(shop.string(R.string.util_go_to_shop), alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(ShopActivity.class.getName(), shop.next().getComponent().getClassName());
    }

    @Test
    public void withoutTheShopSettingNoAccessLeadsNowhere() throws Exception {
        // Without the reseller's "appSettings" the same press shows no such alert.
        app.backend.resellerFull().remove("appSettings");
        openVodWithoutAccess();
        app.current.findViewById(R.id.moviePlay).performClick();
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // next returns null when the app started no screen with a component during its wait.
        assertNull(shop.next());
    }

    @Test
    public void plansForSaleAreListedWithTheCurrentOneMarked() throws Exception {
        // Arranged before the shop opens, so Monthly is the plan the user already holds.
        app.backend.arrangeWebPurchase(AppDriver.USERNAME, "plan_monthly");
        ShopActivity screen = shop.open();

        // The free plan shows the free label instead of a price; the other plans show currency and
        // amount as one text.
        assertTrue(shop.texts().containsAll(Arrays.asList("Free Taster", "Documentaries, free for everyone who signs up.",
                shop.string(R.string.free), "Monthly", "Season Pass", "INR 299", "Annual", "USD 49.99")));
        assertEquals(View.VISIBLE, shop.row("Monthly").findViewById(R.id.item_shop_actualPlan).getVisibility());
        // The held plan shows the current-plan mark and hides its in-app button.
        assertEquals(View.GONE, shop.row("Monthly").findViewById(R.id.item_shop_in_app).getVisibility());
        assertEquals(View.GONE, shop.row("Annual").findViewById(R.id.item_shop_actualPlan).getVisibility());
        // "Other plans" heads the list and the first plan after a purchased one.
        assertEquals(View.VISIBLE, shop.row("Free Taster").findViewById(R.id.item_shop_other).getVisibility());
        // Season Pass follows Monthly, which is held, so it heads the other plans again; Annual,
        // after it, does not.
        assertEquals(View.VISIBLE, shop.row("Season Pass").findViewById(R.id.item_shop_other).getVisibility());
        assertEquals(View.GONE, shop.row("Annual").findViewById(R.id.item_shop_other).getVisibility());
        // The field for a code not tied to any plan is on the shop screen itself.
        assertTrue(screen.findViewById(R.id.shop_code_edit_text).isShown());

        // Leaving, signed in: the shop just closes.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        // Signed in, Back only finishes the shop and starts nothing; compare backAfterSignOut.
        assertNull(shop.next());
    }

    @Test
    public void noPlanForSaleShowsDontHaveShop() throws Exception {
        // Every plan the backend knows is taken off sale.
        for (String id : Arrays.asList("plan_free", "plan_monthly", "plan_season", "plan_annual")) {
            app.backend.plan(id).addProperty("isForSale", false);
        }
        ShopActivity screen = shop.open();
        assertTrue(shop.texts().contains(shop.string(R.string.dont_have_shop)));
        // The snackbar's action closes the shop.
        screen.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void freePlanIsClaimed() throws Exception {
        shop.open();
        // The free plan's in-app button claims it with no payment screen.
        shop.row("Free Taster").findViewById(R.id.item_shop_in_app).performClick();
        shop.idle(1500);

        // A toast confirms the claim.
        assertEquals(shop.string(R.string.plan_purchased), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("plan_free"), app.backend.planIds(AppDriver.USERNAME));
        assertTrue(Shop.stored("userServices").contains("plan_free"));
        // The list is refreshed after the claim, so this row now shows the current-plan mark.
        assertEquals(View.VISIBLE, shop.row("Free Taster").findViewById(R.id.item_shop_actualPlan).getVisibility());
        // A one-time plan has no subscription to cancel.
        assertFalse(shop.row("Free Taster").findViewById(R.id.item_unsubscribe).isShown());
    }

    @Test
    public void couponForAChosenPlan() throws Exception {
        shop.open();
        // WELCOME10 is accepted for Monthly, which then shows plan_purchased on screen.
        enterPlanCode("Monthly", "WELCOME10");
        assertTrue(shop.texts().contains(shop.string(R.string.plan_purchased)));
        assertEquals(Arrays.asList("plan_monthly"), app.backend.planIds(AppDriver.USERNAME));
        assertTrue(Shop.stored("userServices").contains("plan_monthly"));

        // A code that is not this plan's (here an inactive one) is refused.
        enterPlanCode("Season Pass", "SPRING2019");
        // A refused code shows wrong_access_code.
        assertTrue(shop.texts().contains(shop.string(R.string.wrong_access_code)));
        // The refused code adds no plan; the user still holds only Monthly.
        assertEquals(Arrays.asList("plan_monthly"), app.backend.planIds(AppDriver.USERNAME));
    }

    @Test
    public void generalCouponCode() throws Exception {
        shop.open();
        sendGeneralCode("NOPE");
        // An unknown code is refused and grants nothing.
        assertTrue(shop.texts().contains(shop.string(R.string.wrong_access_code)));
        assertTrue(app.backend.planIds(AppDriver.USERNAME).isEmpty());

        // With no plan chosen, the backend gives the plan the code belongs to: WELCOME10 grants
        // plan_monthly.
        sendGeneralCode("WELCOME10");
        assertEquals(shop.string(R.string.plan_purchased), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("plan_monthly"), app.backend.planIds(AppDriver.USERNAME));
        assertTrue(Shop.stored("userServices").contains("plan_monthly"));
        assertEquals(View.VISIBLE, shop.row("Monthly").findViewById(R.id.item_shop_actualPlan).getVisibility());
    }

    @Test
    public void playSubscriptionsAreRestored() throws Exception {
        BillingClient.testPurchases.add(new Purchase("{\"productId\":\"plan_monthly\",\"purchaseToken\":\"tok-restore\"}", ""));
        // A purchase of a product that is not one of this shop's plans is returned by Play as
        // well.
        BillingClient.testPurchases.add(new Purchase("{\"productId\":\"other_app_sku\",\"purchaseToken\":\"tok-other\"}", ""));
        // Only the Monthly token is arranged on the backend.
        app.backend.arrangePlayPurchase("plan_monthly", "tok-restore");
        ShopActivity screen = shop.open();

        screen.findViewById(R.id.restore_wrapper).performClick();
        shop.idle(1500);
        // Of the two purchases only plan_monthly ends up held; other_app_sku grants nothing.
        assertEquals(Arrays.asList("plan_monthly"), app.backend.planIds(AppDriver.USERNAME));
        assertTrue(Shop.stored("userServices").contains("plan_monthly"));
        // The restore control is enabled once the restore is done.
        assertTrue(screen.findViewById(R.id.restore_wrapper).isEnabled());
    }

    @Test
    public void purchasedSubscriptionIsCancelled() throws Exception {
        app.backend.arrangeWebPurchase(AppDriver.USERNAME, "plan_monthly");
        shop.open();
        View unsubscribe = shop.row("Monthly").findViewById(R.id.item_unsubscribe);
        // The cancel control shows only on the held subscription, not on Annual, which is not
        // held.
        assertTrue(unsubscribe.isShown());
        assertFalse(shop.row("Annual").findViewById(R.id.item_unsubscribe).isShown());

        unsubscribe.performClick();
        shop.idle(1500);
        // Cancelling removes the plan from the user's plans on the backend.
        assertTrue(app.backend.planIds(AppDriver.USERNAME).isEmpty());
        assertTrue(shop.texts().contains(shop.string(R.string.unsubscribe_sucess)));
    }

    @Test
    public void signedOutBackGoesToSignIn() throws Exception {
        backAfterSignOut(shop.open());
    }

    @Test
    public void signedOutBackWithNoFullResellerStoredGoesToSignIn() throws Exception {
        // Signing in without opening the shop lets the stored full reseller be cleared before the
        // shop screen reads it.
        shop.main = app.startSignedIn();
        SharedPreferencesHelper.putFullReseller(null);
        // reopen clicks the menu of shop.main, set just above.
        backAfterSignOut(shop.reopen());
    }

    private void backAfterSignOut(ShopActivity screen) {
        // The backend signs the user out by a push (code 5), which restarts the app at the splash.
        Bundle data = new Bundle();
        data.putString("code", "5");
        Robolectric.setupService(GarrilinFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        // The push itself starts the splash screen.
        assertEquals(SplashscreenActivity.class.getName(), shop.next().getComponent().getClassName());

        screen.onBackPressed();
        // After the sign-out, Back in the shop starts the sign-in screen instead of only closing.
        assertEquals(LoginConnectActivity.class.getName(), shop.next().getComponent().getClassName());
    }

    /** Harbour Lights, a package-plan film the user has no plan for, opened from the main screen's row. */
    private void openVodWithoutAccess() throws Exception {
        shop.main = app.startSignedIn();
        RecyclerView vods = shop.main.findViewById(R.id.app_layout_vods);
        // findViewHolderForAdapterPosition returns null for a position with no bound view, so row
        // 1 is scrolled in and given time to bind first.
        vods.scrollToPosition(1);
        app.idle(300);
        vods.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_vod_image).performClick();
        // A longer settle, so the details screen has time to open and become the current screen.
        app.settle(4000);
        assertTrue(app.current instanceof VodDetailsActivity);
    }

    private void enterPlanCode(String plan, String code) {
        // tapRow fires the list's item click, which opens the code dialog rather than a payment
        // screen.
        shop.tapRow(plan);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_shop_code)).setText(code);
        // The dialog's enter button sends the code; the idle below lets the reply arrive.
        dialog.findViewById(R.id.dialog_shop_enter).performClick();
        shop.idle(1500);
    }

    private void sendGeneralCode(String code) {
        EditText edit = app.current.findViewById(R.id.shop_code_edit_text);
        edit.setText(code);
        // The send action of the keyboard submits the code; there is no button to press.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
        shop.idle(1500);
    }
}
