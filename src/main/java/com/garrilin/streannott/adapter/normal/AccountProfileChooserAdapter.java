/*
 * Shows account profiles as avatar and name rows and switches to a profile when its image is
 * tapped. A profile without PIN access is stored as the last logged-in profile and
 * MainLayoutActivity starts in a fresh task, carrying the data URI of the intent given to the
 * constructor. A PIN-protected profile goes through a four-digit PIN dialog first. A wrong PIN
 * leads to a reset offer. The reset asks the server for a new PIN, reloads the user, writes it to
 * the local database and then confirms with an info dialog.
 */
package com.garrilin.streannott.adapter.normal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.garrilin.streannott.R;
import com.garrilin.streannott.activity.MainLayoutActivity;
import com.garrilin.streannott.application.AppController;
import com.garrilin.streannott.model.user.AccountProfile;
import com.garrilin.streannott.storage.user.UserDatabaseProvider;
import com.garrilin.streannott.util.SharedPreferencesHelper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class AccountProfileChooserAdapter extends RecyclerView.Adapter<AccountProfileChooserAdapter.ViewHolder> {
    private final List<AccountProfile> mData;
    private final Context mContext;
    /**
     * Read only for its data URI, which is handed on to MainLayoutActivity so the URI this screen
     * was started with reaches the main screen.
     */
    private final Intent mIntent;

    public AccountProfileChooserAdapter(Context context, List<AccountProfile> data, Intent intent) {
        this.mData = data;
        this.mContext = context;
        this.mIntent = intent;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_account_profile, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AccountProfile profile = mData.get(position);
        holder.account_profile_tv.setText(profile.getName());
        // Profiles without an image show the placeholder, also in a recycled view.
        if (profile.getImage() != null) {
            try {
                // The image URL is rewritten through the app's proxy before loading; any exception
                // here is only logged and leaves the view showing whatever it had before.
                String imageUrl = AppController.getProxy(mContext).getProxyUrl(profile.getImage());
                // Decoded at 200 by 200 pixels, with the placeholder shown until the load
                // completes.
                Picasso.get().load(imageUrl)
                        .placeholder(R.drawable.ic_account_circle_white_24dp)
                        .resize(200, 200)
                        .into(holder.account_profile_image);

            } catch (Exception e) {
                Log.e("", "getView: ", e);
            }
        } else {
            // Cancelling first stops a pending load started for this recycled view's previous
            // profile from replacing the placeholder later.
            Picasso.get().cancelRequest(holder.account_profile_image);
            holder.account_profile_image.setImageResource(R.drawable.ic_account_circle_white_24dp);
        }
    }

    /**
     * Buttons are wired in the show listener rather than the builder, so a tap runs the check
     * without the dialog closing on its own; each branch dismisses it explicitly.
     */
    private void showEnterPasswordDialog(AccountProfile profile, Context context) {
        EditText editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // This call replaces the input type set just above, so the field takes masked digits only;
        // the filter caps the entry at 4 characters.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(R.string.enter_pin)
                .setView(editText)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.setOnShowListener(dialogInterface -> {
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            positiveButton.setOnClickListener(view -> {
                String pin = editText.getText().toString();
                // Exact string match, so for example "0123" does not match a stored "123".
                if (profile.getPin().equals(pin)) {
                    SharedPreferencesHelper.putLastLoggedInAccountProfile(profile);
                    Intent i = new Intent(context, MainLayoutActivity.class);
                    // NEW_TASK together with CLEAR_TASK drops the existing back stack, so Back
                    // from the main screen does not return here; NEW_TASK also allows starting
                    // from a non-activity context.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.setData(mIntent.getData());
                    // Closed first, so its window does not outlive the cleared task.
                    dialog.dismiss();
                    context.startActivity(i);

                } else {
                    dialog.dismiss();
                    // A wrong or empty entry is never retried in place; the user moves straight on
                    // to the reset offer.
                    showResetPinDialog(context, profile);
                }
            });
            negativeButton.setOnClickListener(view -> dialog.dismiss());
        });
        dialog.show();
    }

    /**
     * On confirmation, asks the server for a new PIN for this profile. A non-empty answer is kept
     * on the profile object, the user is fetched again with both stored tokens and written to the
     * local database, and then the success dialog appears. Errors at either network step are
     * swallowed, so the user sees no message.
     */
    private void showResetPinDialog(Context context, AccountProfile profile) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.invalid_pin)
                .setMessage(R.string.profile_forgot_pin)
                .setPositiveButton(R.string.action_reset_pin, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.setOnShowListener(dialogInterface -> {
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            positiveButton.setOnClickListener(view -> {
                dialog.dismiss();
                // The dialog is closed before the request, so nothing is on screen while it runs.
                AppController.getInstance().getApiInterface().profileForgotPin(SharedPreferencesHelper.getFullAccessToken(), profile.getId())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnError((e -> {
                        }))
                        .subscribe((obj) -> {
                            // The response is read as a JSON object with a string "pin" field; an
                            // empty value ends the chain with no feedback.
                            if (!TextUtils.isEmpty(obj.get("pin").getAsString())) {
                                profile.setPin(obj.get("pin").getAsString());
                                AppController.getInstance().getApiInterface().getUser(SharedPreferencesHelper.getFullAccessToken(), SharedPreferencesHelper.getXAuthToken(), true)
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe((user) -> {
                                            // The insert runs on the io scheduler and is not
                                            // awaited, so the success dialog shows at once.
                                            UserDatabaseProvider.provideUserDataSource().insertUser(user)
                                                    .subscribeOn(Schedulers.io())
                                                    .subscribe();
                                            showResetPasswordSuccessMessage(context);
                                        }, throwable -> {
                                        });
                            }
                        }, e -> {
                        });
            });
            negativeButton.setOnClickListener(view -> dialog.dismiss());
        });
        dialog.show();
    }

    /**
     * Plain info dialog whose only button closes it.
     */
    private void showResetPasswordSuccessMessage(Context context) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.info)
                .setMessage(R.string.profile_reset_pin_info_message)
                .setPositiveButton(R.string.ok, null)
                .create();
        dialog.setOnShowListener(dialogInterface -> {
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(view -> dialog.dismiss());
        });
        dialog.show();
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final ImageView account_profile_image;
        private final TextView account_profile_tv;

        public ViewHolder(View view) {
            super(view);

            account_profile_image = view.findViewById(R.id.account_profile_iv);
            account_profile_tv = view.findViewById(R.id.account_profile_tv);

            // Only the image reacts to taps, not the whole row; the position is read at tap time
            // so it follows later changes to the list.
            account_profile_image.setOnClickListener(view1 -> {
                AccountProfile profile = mData.get(getAdapterPosition());
                if (profile.isPinAccess()) {
                    showEnterPasswordDialog(profile, mContext);
                } else {
                    // Same switch as after a correct PIN, without the dialog.
                    SharedPreferencesHelper.putLastLoggedInAccountProfile(profile);
                    Intent i = new Intent(mContext, MainLayoutActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.setData(mIntent.getData());
                    mContext.startActivity(i);
                }
            });
        }
    }
}
