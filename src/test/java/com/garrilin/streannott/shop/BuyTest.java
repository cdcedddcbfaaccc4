/*
 * Robolectric tests that buy paid plans from the shop by the two payment routes the reseller can
 * pick: Play Billing and Razorpay. Each test gets a new Shop, whose AppDriver brings a backend the
 * test can arrange. The Shop clears the static BillingClient.testPurchases and
 * Checkout.testPaymentData when it is created and again in stop, so a purchase staged in one test
 * never reaches the next. A test stages what the provider will hand back, taps a plan's price,
 * then checks the payment screen's intent, the user's plans on the backend, the stored
 * "userServices" and the shop's message once the result is handed back.
 */
package com.garrilin.streannott.shop;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.garrilin.streannott.AppDriver;
import com.garrilin.streannott.R;
import com.garrilin.streannott.activity.BuyActivity;
import com.garrilin.streannott.activity.BuyRazorActivity;
import com.garrilin.streannott.activity.ProfileActivity;
import com.garrilin.streannott.activity.ShopActivity;
import com.razorpay.Checkout;
import com.razorpay.PaymentData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Paid plans bought from the shop by the reseller's purchase type: Play Billing and Razorpay. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class BuyTest {

    /**
     * Created anew in each setUp; its app, main screen and static payment hooks belong to one test
     * only.
     */
    private Shop shop;
    /**
     * Same object as shop.app, kept here so the backend and idle helpers are one step away.
     */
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
    public void planIsBoughtWithGooglePlay() throws Exception {
        // Kept because a finished payment screen's result is handed back to this screen by hand
        // with returnResult.
        ShopActivity screen = shop.open();

        // Unpaid: Play hands no purchase back and the shop tells the payment failed.
        Activity buy = buy("Monthly", BuyActivity.class);
        // The plan's store id travels in the "storeId" extra: the Monthly row carries
        // plan_monthly.
        assertEquals("plan_monthly", buy.getIntent().getStringExtra("storeId"));
        // No Play purchase is staged yet, so the payment screen has already finished during the
        // idle in buy.
        assertTrue(buy.isFinishing());
        // Only once the result reaches the shop screen does it show payment_failed.
        shop.returnResult(buy, screen);
        assertTrue(shop.texts().contains(shop.string(R.string.payment_failed)));
        assertTrue(app.backend.planIds(AppDriver.USERNAME).isEmpty());

        // Paid: the backend validates the purchase, the app acknowledges it and reports success.
        BillingClient.testPurchases.add(new Purchase("{\"productId\":\"plan_monthly\",\"purchaseToken\":\"tok-1\","
                + "\"packageName\":\"com.garrilin.streannott\",\"acknowledged\":false}", ""));
        // Arranged with the same product and token as the staged Play purchase, so the backend can
        // validate that purchase.
        app.backend.arrangePlayPurchase("plan_monthly", "tok-1");
        buy = buy("Monthly", BuyActivity.class);
        assertTrue(buy.isFinishing());
        // RESULT_FIRST_USER is the code this screen finishes with for a paid plan; the shop shows
        // string_success when it receives it.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(buy).getResultCode());
        assertEquals(Arrays.asList("plan_monthly"), app.backend.planIds(AppDriver.USERNAME));
        // The app's own copy of the user's services, read as JSON from the "app_store"
        // preferences.
        assertTrue(Shop.stored("userServices").contains("plan_monthly"));
        shop.returnResult(buy, screen);
        assertTrue(shop.texts().contains(shop.string(R.string.string_success)));
    }

    @Test
    public void buyerWithoutCountryCompletesTheProfileFirst() throws Exception {
        // An empty country counts as missing: the tap asks for more information instead of
        // starting a payment screen.
        app.backend.user(AppDriver.USERNAME).addProperty("country", "");
        shop.open();
        shop.row("Monthly").findViewById(R.id.item_shop_wrapper).performClick();
        shop.idle(300);
        assertTrue(shop.texts().contains(shop.string(R.string.need_more_info_text)));

        shop.tap(shop.string(R.string.ok));
        // OK leads to the profile screen, not to a payment.
        assertEquals(ProfileActivity.class.getName(), shop.next().getComponent().getClassName());
    }

    @Test
    public void planIsBoughtWithRazorpay() throws Exception {
        // The reseller's Android purchase type sends purchases to Razorpay; the Monthly plan is
        // marked razor as well.
        app.backend.resellerFull().addProperty("purchaseTypeAndroid", "razor");
        app.backend.plan("plan_monthly").addProperty("purchaseType", "razor");
        shop.open();

        // A subscription gets a subscription id; the checkout is not paid.
        Activity checkout = buy("Monthly", BuyRazorActivity.class);
        assertEquals("package_plan", checkout.getIntent().getStringExtra("paymentType"));
        // A subscription gets an id starting with sub_, where the one-time plan below gets an
        // order id and paymentType package_plan_one_time.
        assertTrue(checkout.getIntent().getStringExtra("orderId").startsWith("sub_"));
        // Checkout.testPaymentData is still null, so this checkout ends unpaid.
        assertTrue(shop.texts().contains(shop.string(R.string.payment_failed)));
        assertTrue(app.backend.planIds(AppDriver.USERNAME).isEmpty());

        // A one-time plan gets an order id; a paid checkout's signature is validated by the backend.
        shop.reopen();
        shop.row("Season Pass").findViewById(R.id.item_shop_wrapper).performClick();
        // The intent is only taken here and not yet opened, so the payment data can be staged for
        // this very orderId first.
        Intent order = shop.next();
        assertEquals("package_plan_one_time", order.getStringExtra("paymentType"));
        String orderId = order.getStringExtra("orderId");
        // The backend signs this order and payment id, so the signature it later checks matches.
        Checkout.testPaymentData = new PaymentData("pay_1", app.backend.razorSignature(orderId, "pay_1"));
        app.open(order);
        shop.idle(1500);
        // Only plan_season is listed: the unpaid Monthly checkout granted nothing.
        assertEquals(Arrays.asList("plan_season"), app.backend.planIds(AppDriver.USERNAME));
        assertTrue(shop.texts().contains(shop.string(R.string.string_success)));
    }

    /** Taps the plan's price and opens the payment screen that the shop starts for it. */
    private Activity buy(String plan, Class<? extends Activity> screen) throws Exception {
        // The row's wrapper starts a payment; tapping the list item itself opens the code dialog
        // instead, as ShopTest's enterPlanCode does.
        shop.row(plan).findViewById(R.id.item_shop_wrapper).performClick();
        Intent next = shop.next();
        // Fails the test when the shop starts another screen, such as the profile screen for a
        // buyer with no country.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        app.open(next);
        // The 1500 ms let the payment screen run its whole flow; the screen in front afterwards is
        // returned.
        return shop.idle(1500);
    }
}
