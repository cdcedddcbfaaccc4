/*
 * Shows a purchase dialog for one VOD, built from the FeaturedContentDTO in its arguments, and
 * starts the purchase screen that matches the stored reseller's Android purchase type. newInstance
 * must be used so the arguments hold the content. onCreateDialog reads the content back, settles
 * the price and currency once, and passes both to buy. The button's lambda calls buy with the
 * activity that is current at click time. Any other purchase type, or "stripe" without a web URL,
 * lets the dialog close with nothing started.
 */
package com.garrilin.streannott.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.garrilin.streannott.R;
import com.garrilin.streannott.activity.BaseActivity;
import com.garrilin.streannott.activity.BuyActivity;
import com.garrilin.streannott.activity.BuyRazorActivity;
import com.garrilin.streannott.activity.WebViewActivity;
import com.garrilin.streannott.application.AppController;
import com.garrilin.streannott.model.reseller.FeaturedContentDTO;
import com.garrilin.streannott.model.reseller.ResellerDTO;
import com.garrilin.streannott.util.Helper;
import com.garrilin.streannott.util.SharedPreferencesHelper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Offers to buy one VOD: its title and price, and a buy button that takes the reseller's Android
 * purchase type, as the shop does for plans: "inapp" the Play purchase (BuyActivity), "razor" a
 * Razorpay order (BuyRazorActivity), "stripe" the web purchase page (WebViewActivity). The details
 * page checks access again when it returns to the front.
 */
public class BuyVodDialogFragment extends DialogFragment {

    /**
     * Bundle key under which newInstance stores the content and onCreateDialog reads it back.
     */
    private static final String ARG_CONTENT = "content";
    /**
     * Tags the purchase as a VOD. BuyActivity and WebViewActivity receive it in two argument
     * positions, BuyRazorActivity in one.
     */
    private static final String DATA_TYPE = "vod";

    public static BuyVodDialogFragment newInstance(FeaturedContentDTO content) {
        BuyVodDialogFragment fragment = new BuyVodDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CONTENT, content);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FeaturedContentDTO content = (FeaturedContentDTO) getArguments().getSerializable(ARG_CONTENT);
        // A missing price counts as 0, so the message and every purchase route get a number rather
        // than an unboxed null.
        double price = content.getPrice() != null ? content.getPrice() : 0;
        String currency = currency(content);
        return new AlertDialog.Builder(getActivity())
                .setTitle(content.getTitle())
                .setMessage(Helper.convertPrice(price) + " " + currency)
                .setPositiveButton(R.string.screen_buy, (dialog, which) -> buy(getActivity(), content, price, currency))
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    private static void buy(Activity activity, FeaturedContentDTO content, double price, String currency) {
        // Read at click time, so the reseller stored at that moment decides the route, not the one
        // present when the dialog opened.
        String purchaseType = SharedPreferencesHelper.getFullReseller().getPurchaseTypeAndroid();
        // The purchase and web screens get the price as Helper.convertPrice renders it, the same
        // value the dialog's message shows.
        String amount = String.valueOf(Helper.convertPrice(price));
        if (purchaseType.equals("inapp")) {
            activity.startActivity(BuyActivity.createIntent(activity, DATA_TYPE, content.getId(), content.getTitle(), amount,
                    SharedPreferencesHelper.getAccessToken(), currency, content.getGoogleInAppProductId(), DATA_TYPE));
        } else if (purchaseType.equals("razor")) {
            // The razor route first asks the backend for an order for this VOD and opens the
            // payment screen only with that order's "id". It passes the unconverted price (4.5
            // gives "4.5") and the currency in upper case. A failed request shows the error
            // snackbar instead, which needs the host to be a BaseActivity.
            AppController.getInstance().getApiInterface().getOrderIdVod(SharedPreferencesHelper.getFullAccessToken(), content.getId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(order -> activity.startActivity(BuyRazorActivity.createIntent(activity, DATA_TYPE,
                            order.get("id").getAsString(), content.getTitle(), String.valueOf(price), currency.toUpperCase())),
                            e -> ((BaseActivity) activity).showSnackbarMessage(R.string.error));
        } else if (purchaseType.equals("stripe") && !TextUtils.isEmpty(AppController.getBuyWebUrl())) {
            // Takes the same arguments as the purchase screen, plus the web purchase address held
            // by AppController.
            activity.startActivity(WebViewActivity.createIntent(activity, AppController.getBuyWebUrl(), DATA_TYPE, content.getId(),
                    content.getTitle(), amount, SharedPreferencesHelper.getAccessToken(), currency,
                    content.getGoogleInAppProductId(), DATA_TYPE));
        }
    }

    /**
     * The VOD's currency, else the full reseller's, as the shop picks a plan's.
     */
    private static String currency(FeaturedContentDTO content) {
        // An empty VOD currency counts as missing, just like null.
        if (!TextUtils.isEmpty(content.getCurrency())) {
            return content.getCurrency();
        }
        ResellerDTO reseller = SharedPreferencesHelper.getFullReseller();
        // With no reseller or no reseller currency the result is the empty string, so the message
        // ends in a bare space.
        return reseller != null && reseller.getCurrency() != null ? reseller.getCurrency() : "";
    }
}
