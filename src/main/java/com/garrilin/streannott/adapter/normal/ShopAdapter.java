/*
 * Shows a shop list in which each non-null package plan becomes a row with a title, a description
 * and a price, free or current-plan control, and each null entry becomes a coupon-code input row.
 * Paid plans are handed to the ShopAdapterInteracted callback when tapped, and free plans are
 * claimed directly through RetrofitTasks. A purchased subscription's cancel button runs a two-step
 * network chain: it fetches the user's subscriptions, finds the service whose plan id matches,
 * then cancels that service by its own id. Network results are reported through BaseActivity
 * methods, so the adapter's context must be a BaseActivity.
 */
package com.garrilin.streannott.adapter.normal;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garrilin.streannott.R;
import com.garrilin.streannott.activity.BaseActivity;
import com.garrilin.streannott.application.AppController;
import com.garrilin.streannott.background.retrofit.RetrofitTasks;
import com.garrilin.streannott.interfaces.ShopAdapterInteracted;
import com.garrilin.streannott.model.reseller.BasicResellerDTO;
import com.garrilin.streannott.model.reseller.PackagePlan;
import com.garrilin.streannott.model.reseller.ResellerDTO;
import com.garrilin.streannott.model.user.ServiceDTO;
import com.garrilin.streannott.model.user.UserServicesDTO;
import com.garrilin.streannott.storage.app.AppDatabaseProvider;
import com.garrilin.streannott.util.Helper;
import com.garrilin.streannott.util.Logger;
import com.garrilin.streannott.util.SharedPreferencesHelper;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ShopAdapter extends ArrayAdapter<PackagePlan> {

    /**
     * Used to inflate rows and look up strings, and cast to BaseActivity to show snackbars and to
     * recreate the screen.
     */
    final Context context;

    /**
     * Receives taps on paid plans; the adapter never starts a paid purchase itself.
     */
    private final ShopAdapterInteracted shopAdapterInteracted;

    /**
     * Upper-cased fallback currency code, used when a plan carries no currency of its own.
     */
    private String currency;

    public ShopAdapter(Context context, ShopAdapterInteracted shopAdapterInteracted) {
        // Resource 0 is passed because getView inflates its own layouts; the adapter starts empty
        // and the caller adds the items.
        super(context, 0);
        this.context = context;
        this.shopAdapterInteracted = shopAdapterInteracted;
        // The currency is picked in this order: the full reseller from shared preferences, then
        // the basic reseller from the local database, then "USD". For example, a full reseller
        // currency of "inr" gives "INR" whatever the database holds.
        ResellerDTO resellerDTO = SharedPreferencesHelper.getFullReseller();
        BasicResellerDTO basicResellerDTO = AppDatabaseProvider.provideBasicResellerDataSource().getBasicReseller();
        if (resellerDTO != null && resellerDTO.getCurrency() != null) {
            this.currency = resellerDTO.getCurrency().toUpperCase();
        } else if (basicResellerDTO != null && basicResellerDTO.getCurrency() != null) {
            this.currency = basicResellerDTO.getCurrency().toUpperCase();
        } else {
            this.currency = "USD";
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A null slot in the list stands for the coupon-code row rather than a plan.
        PackagePlan item = getItem(position);
        if (item == null) {
            return setEnterCode(convertView, parent);
        }
        ViewHolder holder;
        // The tag type is checked because convertView may be a recycled coupon row, whose tag is a
        // CodeViewHolder; in that case a fresh plan row is inflated instead.
        if (convertView != null && convertView.getTag() instanceof ViewHolder) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_shop, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }

        // Both optional views are hidden first, since a recycled row may still show them for the
        // plan it displayed before.
        holder.item_shop_other.setVisibility(View.GONE);
        holder.item_unsubscribe.setVisibility(View.GONE);

        if (item.getPackagePlanInfo() != null) {
            // TITLE
            if (holder.item_shop_title != null && item.getPackagePlanInfo().getName() != null) {
                holder.item_shop_title.setText(item.getPackagePlanInfo().getName());
            }

            // DESCRIPTION
            if (holder.item_shop_description != null && item.getPackagePlanInfo().getDescription() != null) {
                holder.item_shop_description.setText(item.getPackagePlanInfo().getDescription());
            }
        }

        // A purchased plan shows the current-plan label, and a subscription its cancel button. Its
        // row click is cleared so a recycled view cannot keep a buy listener from another plan.
        if (item.isPurchasedByUser()) {
            holder.item_shop_actualPlan.setVisibility(View.VISIBLE);
            holder.item_shop_in_app.setVisibility(View.GONE);
            holder.item_shop_wrapper.setOnClickListener(null);
            // Only a purchased plan whose payment type is exactly "subscription" gets a cancel
            // button; other purchased plans show only the label.
            if ("subscription".equals(item.getPaymentType())) {
                holder.item_unsubscribe.setVisibility(View.VISIBLE);
                holder.item_unsubscribe.setOnClickListener(new UnsubscribeClickListener(this, item));
            }
        } else {
            // The "other" header marks where the unpurchased plans begin: it shows at position 0,
            // or where the row before is a purchased plan. For [purchased A, B, C] it shows above
            // B only, and it does not show after a null coupon row.
            if (position == 0) {
                holder.item_shop_other.setVisibility(View.VISIBLE);
            } else if (position != 0 && getItem(position - 1) != null && getItem(position - 1).isPurchasedByUser()) {
                holder.item_shop_other.setVisibility(View.VISIBLE);
            }

            holder.item_shop_in_app.setVisibility(View.VISIBLE);
            // BUY BUTTON
            if (item.getPrice().longValue() == 0L) {
                holder.item_shop_in_app.setText(context.getString(R.string.free));
                // A free plan is claimed by tapping the button itself, with type "package_plan",
                // rather than the row wrapper.
                holder.item_shop_in_app.setOnClickListener(v -> RetrofitTasks.buyFreePlan(context, item.getId(), "package_plan"));
            } else {
                holder.item_shop_actualPlan.setVisibility(View.GONE);

                // The plan's own currency wins when it is non-empty. For example, a plan in "eur"
                // shows "EUR " followed by the Helper.convertPrice text, whatever the adapter's
                // fallback is.
                String itemCurrency = item.getCurrency() != null && !item.getCurrency().isEmpty() ? item.getCurrency() : currency;
                String price = itemCurrency.toUpperCase() + " " + Helper.convertPrice(item.getPrice());
                holder.item_shop_in_app.setText(price);
                // A paid plan is bought by tapping the whole row, through the callback.
                holder.item_shop_wrapper.setOnClickListener(v -> {
                    shopAdapterInteracted.buy(item);
                });
            }
        }

        return convertView;
    }

    /**
     * Called by UnsubscribeClickListener with the plan id. Plan ids in the subscription list are
     * matched against it, and the matching service's id goes to cancelRazorSub. A transport
     * failure shows the unsubscribe-failed message.
     */
    final void unsubscribe(String packagePlanId) {
        AppController.getInstance().getApiInterface().getUserSubscriptions(SharedPreferencesHelper.getFullAccessToken(), SharedPreferencesHelper.getXAuthToken()).enqueue(new Callback<List<ServiceDTO>>() {
            @Override
            public void onResponse(Call<List<ServiceDTO>> call, Response<List<ServiceDTO>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    String id = "";
                    for (int i = 0; i < response.body().size(); i++) {
                        // When several services match, the id of the last one wins. Every service
                        // in the list must carry a package plan, since getPackagePlan() is
                        // dereferenced directly.
                        if (packagePlanId.equals(response.body().get(i).getPackagePlan().getId())) {
                            id = response.body().get(i).getId();
                            Log.e("RAZOR_", id);
                        }
                    }
                    cancelRazorSub(id);
                }
            }

            @Override
            public void onFailure(Call<List<ServiceDTO>> call, Throwable t) {
                ((BaseActivity) context).showSnackbarMessageWithAction(R.string.unsubscribe_fail, R.string.ok);
            }
        });
    }

    /**
     * Cancels by service id and sends only the full access token. Any HTTP response reaches
     * onResponse; onFailure handles transport errors.
     */
    private void cancelRazorSub(String id) {
        AppController.getInstance().getApiInterface().cancelRazorSubscription(SharedPreferencesHelper.getFullAccessToken(), id).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                ((BaseActivity) context).showSnackbarMessageWithAction(R.string.unsubscribe_sucess, R.string.ok);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                ((BaseActivity) context).showSnackbarMessageWithAction(R.string.unsubscribe_fail, R.string.ok);
            }
        });
    }

    /**
     * Builds or reuses the coupon row, reusing a recycled view only when its tag is a
     * CodeViewHolder.
     */
    private View setEnterCode(View convertView, ViewGroup parent) {
        CodeViewHolder holder;
        if (convertView != null && convertView.getTag() instanceof CodeViewHolder) {
            holder = (CodeViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_code, parent, false);
            holder = new CodeViewHolder(convertView);
            convertView.setTag(holder);
        }
        // The listener is set again on every bind, which replaces the earlier one, so a recycled
        // row keeps a single listener.
        holder.shop_code_edit_text.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                // Blank or whitespace-only input sends nothing; other input is sent as typed,
                // without trimming.
                if (holder.shop_code_edit_text.getText().toString().trim().length() > 0) {
                    AppController.getInstance().getApiInterface().setCouponCode(SharedPreferencesHelper.getFullAccessToken(), SharedPreferencesHelper.getXAuthToken(), holder.shop_code_edit_text.getText().toString(), "").enqueue(new Callback<UserServicesDTO>() {
                        @Override
                        public void onResponse(Call<UserServicesDTO> call, Response<UserServicesDTO> response) {
                            Logger.log("setCouponCode response ");
                            if (response.isSuccessful() && response.body() != null) {
                                // The returned services are stored before the activity is
                                // recreated, so the rebuilt screen reads the new purchase state.
                                SharedPreferencesHelper.putUserServices(response.body());
                                ((BaseActivity) context).recreate();
                                // A Toast outlives the recreate; a snackbar would go down with this instance.
                                Toast.makeText(context, R.string.plan_purchased, Toast.LENGTH_LONG).show();
                            } else {
                                // An unsuccessful response without an error body shows no message.
                                if (response.errorBody() != null) {
                                    ((BaseActivity) context).showSnackbarMessageWithAction(R.string.wrong_access_code, R.string.ok);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<UserServicesDTO> call, Throwable t) {
                            ((BaseActivity) context).showSnackbarMessageWithAction(R.string.server_error, R.string.ok);
                        }
                    });
                }
            }
            // Returning false leaves the keyboard's own handling of the action in place.
            return false;
        });
        return convertView;
    }

    /**
     * Caches the views of an item_shop row and is stored as that row's tag, which is how getView
     * tells plan rows from coupon rows.
     */
    public static class ViewHolder {

        public final TextView item_shop_title;
        public final TextView item_shop_description;
        final TextView item_shop_actualPlan;
        final TextView item_shop_in_app;
        final TextView item_shop_other;
        final TextView item_unsubscribe;
        final View item_shop_wrapper;

        public ViewHolder(View convertView) {
            item_shop_title = convertView.findViewById(R.id.item_shop_title);
            item_shop_description = convertView.findViewById(R.id.item_shop_description);
            item_shop_actualPlan = convertView.findViewById(R.id.item_shop_actualPlan);
            item_shop_in_app = convertView.findViewById(R.id.item_shop_in_app);
            item_shop_other = convertView.findViewById(R.id.item_shop_other);
            item_unsubscribe = convertView.findViewById(R.id.item_unsubscribe);
            item_shop_wrapper = convertView.findViewById(R.id.item_shop_wrapper);
        }
    }

    /**
     * Holds the coupon input of an item_code row and is stored as its tag.
     */
    public static class CodeViewHolder {

        private final EditText shop_code_edit_text;

        CodeViewHolder(View convertView) {
            shop_code_edit_text = convertView.findViewById(R.id.shop_code_edit_text);
        }
    }
}
