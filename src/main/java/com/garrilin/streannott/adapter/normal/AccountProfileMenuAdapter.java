/*
 * Menu of account profiles in which the current profile's card is white and an entry without an id
 * acts as an add-profile slot. Tapping a real profile switches to it, after a PIN dialog when the
 * profile requires one. A switch stores the profile as last logged-in, moves the highlight and
 * closes the floating player. It then either asks the listener to reload content or sets
 * MainLayoutActivity.RECREATE. Tapping the add slot opens AccountProfileActivity for that entry
 * unless the limit is reached. A wrong PIN offers a server-side reset that refetches and stores
 * the user.
 */
package com.garrilin.streannott.adapter.normal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;
import com.garrilin.streannott.R;
import com.garrilin.streannott.activity.AccountProfileActivity;
import com.garrilin.streannott.activity.MainLayoutActivity;
import com.garrilin.streannott.application.AppController;
import com.garrilin.streannott.listener.OnItemClickListener;
import com.garrilin.streannott.model.user.AccountProfile;
import com.garrilin.streannott.storage.user.UserDatabaseProvider;
import com.garrilin.streannott.util.FloatingPlayerService;
import com.garrilin.streannott.util.SharedPreferencesHelper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class AccountProfileMenuAdapter extends RecyclerView.Adapter<AccountProfileMenuAdapter.ViewHolder> {
    private List<AccountProfile> data;
    private final OnItemClickListener mCallback;
    /**
     * Compared with data.size() - 1, so the add entry is not counted: with 7 items, 6 profiles
     * plus the add slot, adding is refused.
     */
    private static int MAX_NUM_ACCOUNT_PROFILES = 6;
    private AccountProfile mLastLoggedAccountProfile;
    /**
     * Integer.MAX_VALUE means nothing is selected yet and never equals a real position. The value
     * is set when the row of the last logged-in profile is bound, so the highlight appears only
     * once that row has been bound.
     */
    private int mSelectedPosition = Integer.MAX_VALUE;
    private AccountProfile mSelectedProfile;

    public AccountProfileMenuAdapter(OnItemClickListener onItemClickListener, List<AccountProfile> data) {
        this.data = data;
        mCallback = onItemClickListener;
        // Read once here; afterwards only this adapter's own switches update it.
        mLastLoggedAccountProfile = SharedPreferencesHelper.getLastLoggedInAccountProfile();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_account_profile_menu, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        AccountProfile profile = data.get(position);
        // Matching is by id, so a different object for the same profile still counts as selected;
        // binding can move mSelectedPosition but never clears it.
        if (mLastLoggedAccountProfile != null && profile.getId() != null && profile.getId().equals(mLastLoggedAccountProfile.getId())) {
            mSelectedPosition = position;
        }
        // A null or empty image URL shows the plus drawable instead.
        if (!TextUtils.isEmpty(profile.getImage())) {
            Picasso.get()
                    .load(profile.getImage()).into(holder.account_profile_menu_image);
        } else {
            holder.account_profile_menu_image.setImageResource(R.drawable.plus_account_profile);
        }
        holder.account_profile_menu_tv.setText(profile.getName());
        // White only for the selected row that has an id, so the add entry is never highlighted,
        // even when mSelectedPosition points at it after a tap.
        holder.account_profile_menu_cv.setCardBackgroundColor(mSelectedPosition == position &&
                profile.getId() != null ? Color.WHITE : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView account_profile_menu_image;
        private TextView account_profile_menu_tv;
        private CardView account_profile_menu_cv;


        public ViewHolder(View view) {
            super(view);
            view.setOnClickListener(this::onClick);
            account_profile_menu_image = view.findViewById(R.id.account_profile_menu_iv);
            account_profile_menu_tv = view.findViewById(R.id.account_profile_menu_tv);
            account_profile_menu_cv = view.findViewById(R.id.account_profile_menu_cv);
        }

        @Override
        public void onClick(View view) {
            // -1 is RecyclerView.NO_POSITION, reported while the row is being removed or the data
            // changed before layout, so the tap is ignored.
            if (getBindingAdapterPosition() == -1) {
                return;
            }
            // Tapping the already selected row does nothing, so content is not reloaded for the
            // current profile. After the add entry has been tapped, tapping it again is ignored in
            // the same way.
            if (mSelectedPosition == getBindingAdapterPosition()) {
                return;
            }
            // Only schedules a rebind; the old row stays white until a switch actually changes the
            // stored profile, after a correct PIN or immediately without one.
            notifyItemChanged(mSelectedPosition);
            // A null id marks the add entry.
            if (data.get(getBindingAdapterPosition()).getId() != null) {
                if (data.get(getBindingAdapterPosition()).isPinAccess()) {
                    showEnterPasswordDialog(getBindingAdapterPosition(), view.getContext());
                } else {
                    mLastLoggedAccountProfile = data.get(getBindingAdapterPosition());
                    SharedPreferencesHelper.putLastLoggedInAccountProfile(data.get(getBindingAdapterPosition()));
                    notifyItemChanged(getBindingAdapterPosition());
                    mSelectedPosition = getBindingAdapterPosition();
                    if (mCallback != null) {
                        mCallback.profileChangedReloadContent();
                    } else {
                        MainLayoutActivity.RECREATE = true;
                    }
                    SharedPreferencesHelper.putLastLoggedInAccountProfile(data.get(getAdapterPosition()));
                    notifyItemChanged(getAdapterPosition());
                    mSelectedPosition = getAdapterPosition();
                    // The floating player is stopped on every switch, both with and without a PIN.
                    closeFloationgPlayer();
                }
            } else {
                // For example, 6 profiles plus the add slot give a size of 7, and 7 - 1 equals the
                // limit of 6, so a snackbar that stays until OK is pressed is shown instead.
                if (data.size() - 1 == MAX_NUM_ACCOUNT_PROFILES) {
                    Snackbar snackbar = Snackbar.make(view, R.string.max_account_profile_reached, Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction(R.string.ok, (view1) -> {
                        snackbar.dismiss();
                    }).show();
                    return;
                }
                // Marks the add entry as selected while the new profile is created; the id check
                // in onBindViewHolder keeps it from turning white.
                mSelectedPosition = getBindingAdapterPosition();
                Intent intent = new Intent(view.getContext(), AccountProfileActivity.class);
                // The add entry itself is passed as the extra, under the key "accountProfileData".
                intent.putExtra("accountProfileData", data.get(mSelectedPosition));
                view.getContext().startActivity(intent);
            }
        }
    }

    /**
     * Masked four-digit PIN entry whose buttons are wired in the show listener, so a tap runs the
     * check before any dismissal. The profile is looked up again by the position captured at tap
     * time when OK is pressed.
     */
    private void showEnterPasswordDialog(int position, Context context) {
        EditText editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.enter_pin)
                .setView(editText)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.setOnShowListener(dialogInterface -> {
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            positiveButton.setOnClickListener(view -> {
                String pin = editText.getText().toString();
                // Called on the entered text, so a null stored PIN simply fails the match.
                if (pin.equals(data.get(position).getPin())) {
                    // notifyItemChanged only schedules rebinding, so both the old and the new row
                    // are drawn after the new profile and position are set below.
                    notifyItemChanged(mSelectedPosition);
                    mLastLoggedAccountProfile = data.get(position);
                    SharedPreferencesHelper.putLastLoggedInAccountProfile(mLastLoggedAccountProfile);
                    mSelectedPosition = position;
                    notifyItemChanged(position);
                    dialog.dismiss();
                    closeFloationgPlayer();
                    if (mCallback != null) {
                        mCallback.profileChangedReloadContent();
                    } else {
                        MainLayoutActivity.RECREATE = true;
                    }
                } else {
                    // A wrong or empty entry is not retried in place; the user moves on to the
                    // reset offer.
                    dialog.dismiss();
                    showResetPinDialog(context, data.get(position));
                }
            });
            negativeButton.setOnClickListener(view -> dialog.dismiss());
        });
        dialog.show();
    }

    /**
     * On confirmation, requests a new PIN from the server. A non-empty answer is kept on the
     * profile, the user is refetched with both stored tokens and written to the local database,
     * and the success dialog follows. Errors at either step are swallowed with no message to the
     * user.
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
                AppController.getInstance().getApiInterface().profileForgotPin(SharedPreferencesHelper.getFullAccessToken(), profile.getId())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnError((e -> {

                        }))
                        .subscribe((obj) -> {
                            // The response is read as a JSON object with a string "pin" field; an
                            // empty value ends the chain silently.
                            if (!TextUtils.isEmpty(obj.get("pin").getAsString())) {
                                profile.setPin(obj.get("pin").getAsString());
                                AppController.getInstance().getApiInterface().getUser(SharedPreferencesHelper.getFullAccessToken(), SharedPreferencesHelper.getXAuthToken(), true)
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread()).subscribe((user) -> {
                                    // The insert is not awaited, so the success dialog shows at
                                    // once.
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
     * Info dialog whose only button closes it.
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

    /**
     * Closes the floating player two ways: a broadcast whose action is the
     * R.string.close_float_action text, for any registered receiver, and a "close" action started
     * on FloatingPlayerService. Both go through the application instance, so no view or activity
     * context is needed.
     */
    private void closeFloationgPlayer() {
        Intent intent = new Intent();
        intent.setAction(AppController.getInstance().getString(R.string.close_float_action));
        AppController.getInstance().sendBroadcast(intent);

        Intent floatingIntent = new Intent(AppController.getInstance(), FloatingPlayerService.class);
        floatingIntent.setAction("close");
        AppController.getInstance().startService(floatingIntent);
    }
}
