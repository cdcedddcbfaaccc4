/*
 * Shows and edits the signed-in user's profile. On creation it either sends users who came in
 * through auto-login, skip or no login to SettingsActivity, or it inflates the form, fills it from
 * the passed or stored UserDTO and applies the reseller's button colors. Saving validates the
 * fields, builds a RegisterUser and sends it with updateUser; tapping the avatar goes through the
 * image cropper and an upload; the password button opens a dialog that posts changeUserPassword.
 * Both requests answer a 401 by asking RetrofitTasks to refresh the token, and a broadcast
 * receiver registered in init replays the request whose tag the broadcast carries.
 */
package com.garrilin.streannott.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.zalvomex.insidechat.util.BaseUtils;
import com.segment.analytics.Analytics;
import com.segment.analytics.Traits;
import com.squareup.picasso.Picasso;
import com.garrilin.streannott.R;
import com.garrilin.streannott.analytics.AnalyticsConstants;
import com.garrilin.streannott.analytics.FirebaseAnalyticsBundleBuilder;
import com.garrilin.streannott.application.AppController;
import com.garrilin.streannott.background.retrofit.CustomError;
import com.garrilin.streannott.background.retrofit.RetrofitTasks;
import com.garrilin.streannott.fragment.BackHandledFragment;
import com.garrilin.streannott.listener.OnImageUploadCallback;
import com.garrilin.streannott.model.post.RegisterUser;
import com.garrilin.streannott.model.reseller.ResellerDTO;
import com.garrilin.streannott.model.user.UserDTO;
import com.garrilin.streannott.storage.app.AppDatabaseProvider;
import com.garrilin.streannott.storage.user.UserDatabaseProvider;
import com.garrilin.streannott.util.ConnectionHelper;
import com.garrilin.streannott.util.DateTimeParser;
import com.garrilin.streannott.util.Helper;
import com.garrilin.streannott.util.LocaleHelper;
import com.garrilin.streannott.util.Logger;
import com.garrilin.streannott.util.SharedPreferencesHelper;
import com.garrilin.streannott.util.ViewBackgroundHelper;
import com.garrilin.streannott.util.constants.CountryDetails;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;

/**
 * Implements the back-handler interface so fragments can register themselves, and acts as its own
 * spinner listener for the country field.
 */
public class ProfileActivity extends BaseActivity implements BackHandledFragment.BackHandlerInterface, AdapterView.OnItemSelectedListener {

    /**
     * Country spinner whose position 0 is a localized prompt; positions from 1 onward line up with
     * CountryDetails.country and with countryCodes.
     */
    private Spinner register_country;
    private EditText register_address;
    private EditText register_city;
    private EditText register_firstname;
    private EditText register_lastname;
    private EditText register_email;
    /**
     * A Button, not a text field: tapping it opens the change-password dialog rather than editing
     * a password inside the form.
     */
    private Button register_password;
    private EditText register_phone;
    private EditText register_state;
    private EditText register_username;
    private EditText register_birth_date;
    private EditText register_zip;
    /**
     * Checked ids map to gender codes 0 male, 1 female and 2 prefer not to say; with nothing
     * checked, registerUser sends -1.
     */
    private RadioGroup register_gender;
    private Button register_button;
    /**
     * True while the form is being filled, so a selection callback caused by setSelection does not
     * overwrite the stored phone; populateUser clears it 5000 ms later.
     */
    private boolean onLoad = true;
    /**
     * Parallel to countryCodes: both lists start with the same prompt string, so index i in either
     * list refers to the same country and equals the spinner position.
     */
    private ArrayList<String> countries = new ArrayList<>();
    private ArrayList<String> countryCodes = new ArrayList<>();

    /**
     * Pairs a dialing number with a country code as two public, mutable strings; toString prints
     * both values.
     */
    private static class CountryCode {
        public String callNumber;
        public String code;

        public CountryCode(String callNumber, String code) {
            this.callNumber = callNumber;
            this.code = code;
        }

        public String getCallNumber() {
            return callNumber;
        }

        public void setCallNumber(String callNumber) {
            this.callNumber = callNumber;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        @Override
        public String toString() {
            return "CountryCode{" +
                    "callNumber='" + callNumber + '\'' +
                    ", code='" + code + '\'' +
                    '}';
        }
    }

    private Button datePickButton;
    private RadioButton gender_male;
    private RadioButton gender_female;
    /**
     * Kept so onDestroy can unregister the same instance that init registered.
     */
    private TokenRefreshBroadcastReceiver tokenRefreshBroadcastReceiver;
    /**
     * Birth date in epoch milliseconds. 0 means none: populateUser treats 0 as absent, and
     * registerUser sends it as it is.
     */
    private long birthDate;
    /**
     * Comes from the intent extra or, failing that, from the local user database; the avatar
     * upload callback replaces it.
     */
    private UserDTO user;
    private ImageView ivSelectIcon;
    private Button date_pick_button;

    /**
     * Last payload passed to editUser, kept so the token-refresh broadcast can resend it
     * unchanged.
     */
    private RegisterUser paramsEditedUser;
    /**
     * Read from the "forceUser" extra; when true, onCreate and populateUser mark birth date and
     * gender as required.
     */
    private boolean forceUserToUpdate;
    /**
     * Reseller settings read once in onCreate; they drive the redirect check, the
     * forced-completion rules and the button colors.
     */
    private ResellerDTO mResellerDTO;


    /**
     * Without the "user" extra, init falls back to the user stored in the local database.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, ProfileActivity.class);
    }

    /**
     * The user is passed as a Serializable extra under "user", which onCreate reads back.
     */
    public static Intent createIntent(Context context, UserDTO userDTO) {
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra("user", userDTO);
        return intent;
    }

    /**
     * forceUser true makes onCreate mark birth date and gender as required and set the
     * redirect-to-profile preference.
     */
    public static Intent createIntent(Context context, UserDTO user, boolean forceUserToUpdate) {
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra("user", user);
        intent.putExtra("forceUser", forceUserToUpdate);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mResellerDTO = SharedPreferencesHelper.getFullReseller();
        // Redirects in three cases: auto-login is on and the current username is the reseller's
        // auto sign-in account, the user skipped login, or nobody is logged in. In each of these
        // there is no personal profile to edit.
        if ((SharedPreferencesHelper.isAutoLogin() && SharedPreferencesHelper.getUsername().equals(mResellerDTO.getAutoSignInUsername())) || SharedPreferencesHelper.getLoggedWithSkip() || !AppController.isUserLoggedIn) {
            Intent intent = new Intent(this, SettingsActivity.class);
            // NEW_TASK together with CLEAR_TOP brings an existing SettingsActivity to the front
            // and removes the activities above it instead of stacking another copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            setContentView(R.layout.activity_profile);
            new FirebaseAnalyticsBundleBuilder()
                    .appendUserId(SharedPreferencesHelper.getUserId())
                    .appendScreen(AnalyticsConstants.SCREEN_MY_PROFILE)
                    .buildAndSend(AnalyticsConstants.EVENT_OPEN_SCREEN);
            new FirebaseAnalyticsBundleBuilder().sendSegmentScreenVisitedEvent(AnalyticsConstants.SEGMENT_SCREEN_ACCOUNT_SETTINGS);
            // A missing extra leaves user null, so init loads the user from the database instead.
            user = getIntent().hasExtra("user") ? (UserDTO) getIntent().getSerializableExtra("user") : null;
            forceUserToUpdate = getIntent().getBooleanExtra("forceUser", false);
            // Must run before anything below, because it binds every view field and resolves the
            // user that the later steps read.
            init();
            // init() already finishes the activity when no user is available
            if (user == null) {
                return;
            }
            // populateCountries must fill the adapter before populateUser calls setSelection,
            // otherwise the position found by findCountry would point into an empty spinner.
            populateCountries();
            selectProfileIcon();
            populateUser(user);

            if (mResellerDTO != null) {
                if (forceUserToUpdate) {
                    SharedPreferencesHelper.setUserForceRedirectToProfile(true);
                    // With both birth date and gender missing, one combined message is shown; with
                    // only one missing, the message for that field is shown. In each case the
                    // birth date field is flagged only when it is actually empty.
                    if (register_birth_date.getText().length() == 0 && register_gender.getCheckedRadioButtonId() == -1) {
                        register_birth_date.setError(getString(R.string.required_field));
                        showSnackbarMessage(getResources().getString(R.string.force_user_update_profile_message));
                    } else if (register_birth_date.getText().length() == 0){
                        register_birth_date.setError(getString(R.string.required_field));
                        showSnackbarMessage(getResources().getString(R.string.string_profile_date_of_birth_alert));
                    } else if (register_gender.getCheckedRadioButtonId() == -1) {
                        // The gender error goes on the male button because a RadioGroup has no
                        // error slot; the group's change listener clears it as soon as any option
                        // is checked.
                        gender_male.setError(getResources().getString(R.string.required_field));
                        showSnackbarMessage(getResources().getString(R.string.string_profile_gender_alert));
                    }
                }
            }
            // Runs last so the tint and backgrounds apply to views that init has already bound.
            setupButtonsColors();
        }


    }

    /**
     * Does nothing unless both the button color and the text color are set, so the layout's
     * default styling stays when either one is missing.
     */
    private void setupButtonsColors() {
        if (mResellerDTO != null &&
                !TextUtils.isEmpty(mResellerDTO.getAppButtonsColor()) &&
                !TextUtils.isEmpty(mResellerDTO.getAppButtonsTextColor())) {
            // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
            // IllegalArgumentException on anything else, so a malformed reseller value stops
            // onCreate at this point.
            ViewBackgroundHelper.setRoundedBackground(register_button, Color.parseColor(mResellerDTO.getAppButtonsColor()), this);
            ViewBackgroundHelper.setRoundedBackground(date_pick_button, Color.parseColor(mResellerDTO.getAppButtonsColor()), this);
            ViewBackgroundHelper.setRoundedBackground(register_password, Color.parseColor(mResellerDTO.getAppButtonsColor()), this);

            register_button.setTextColor(Color.parseColor(mResellerDTO.getAppButtonsTextColor()));
            date_pick_button.setTextColor(Color.parseColor(mResellerDTO.getAppButtonsTextColor()));
            register_password.setTextColor(Color.parseColor(mResellerDTO.getAppButtonsTextColor()));

            // The first row matches a disabled button (negated state) and the second an enabled
            // one. ColorStateList picks the first row that matches, so disabled radio buttons show
            // gray and enabled ones the reseller color.
            int[][] states = new int[][]{
                    new int[]{-android.R.attr.state_enabled},
                    new int[]{android.R.attr.state_enabled}
            };
            int[] colors = new int[]{
                    Color.GRAY,
                    Color.parseColor(mResellerDTO.getAppButtonsColor())
            };

            ColorStateList myColorStateList = new ColorStateList(states, colors);
            RadioButton maleRadioButton = findViewById(R.id.male);
            maleRadioButton.setButtonTintList(myColorStateList);
            RadioButton femaleRadioButton = findViewById(R.id.female);
            femaleRadioButton.setButtonTintList(myColorStateList);
            RadioButton prefer_not_to_say = findViewById(R.id.prefer_not_to_say);
            prefer_not_to_say.setButtonTintList(myColorStateList);
        }
    }

    /**
     * Writes only non-null values (and, for numbers, non-zero ones), so empty fields keep their
     * layout hints; the username field is locked once a username exists.
     */
    private void populateUser(final UserDTO user) {
        if (user.getAddress() != null) {
            register_address.setText(user.getAddress());
        }

        if (user.getFirstname() != null) {
            register_firstname.setText(user.getFirstname());
        }
        if (user.getLastname() != null) {
            register_lastname.setText(user.getLastname());
        }
        if (user.getState() != null) {
            register_state.setText(user.getState());
        }
        if (user.getUsername() != null) {
            register_username.setText(user.getUsername());
            register_username.setEnabled(false);
        }
        // Gender codes 0, 1 and 2 select male, female and prefer not to say. Any other value
        // leaves the group unchecked and, when the update is forced, marks it required.
        if (user.getGender() == 0) {
            register_gender.check(findViewById(R.id.male).getId());
        } else if (user.getGender() == 1) {
            register_gender.check(findViewById(R.id.female).getId());
        } else if (user.getGender() == 2) {
            register_gender.check(findViewById(R.id.prefer_not_to_say).getId());
        } else {
            if (forceUserToUpdate) {
                gender_male.setError(getResources().getString(R.string.required_field));
            }
        }
        // The date is displayed as ddMMyyyy here, while the date picker writes yyyyMMdd; birthDate
        // keeps the raw milliseconds in both cases.
        if (user.getDateOfBirth() != 0) {
            register_birth_date.setText(DateTimeParser.parseStartTimeddMMyyyy(user.getDateOfBirth()));
            birthDate = user.getDateOfBirth();
        }
        if (user.getCity() != null) {
            register_city.setText(user.getCity());
        }
        // Zip is a boxed number, so null and 0 both mean no zip. This matches registerUser, which
        // sends 0 when the field is empty or not numeric.
        if (user.getZip() != null && user.getZip() != 0) {
            register_zip.setText(String.valueOf(user.getZip()));
        }
        // Only the first email is shown, and the list sent on save holds just this field's text.
        if (!user.getEmails().isEmpty()) {
            register_email.setText(user.getEmails().get(0));
        }

        if (user.getCountry() != null) {
            // findCountry returns a spinner position, or 0 (the prompt) when the name is not
            // listed.
            register_country.setSelection(findCountry(user.getCountry()));
        }

        // A selection callback can still arrive after this point for the selection made above;
        // onLoad keeps that callback from touching the phone field.
        register_country.setOnItemSelectedListener(this);

        if (user.getPhone() != null) {
            register_phone.setText(user.getPhone());
        }

        // The Handler is created on the UI thread here. After 5000 ms, countries the user picks
        // start replacing the phone field.
        new Handler().postDelayed(() -> onLoad = false, 5000);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Example: picking position 3 writes countryCodes.get(3), that is CountryDetails.code[2],
        // into the phone field and replaces whatever was typed there. Position 0, the prompt,
        // never changes the field, and neither does any pick made while onLoad is true.
        if (position != 0 && !onLoad) {
            register_phone.setText(countryCodes.get(position));
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Counts from 1 because position 0 is the prompt: a match on CountryDetails.country[0] returns
     * 1 and a match on [4] returns 5, while no match returns 0. The comparison uses equals, so it
     * is case-sensitive.
     */
    private int findCountry(String country) {
        int index = 0;
        for (String countryName : CountryDetails.country) {
            // Incremented before the comparison, which builds in the +1 offset for the prompt row.
            index++;
            if (country.equals(countryName)) {
                return index;
            }
        }
        return 0;
    }

    /**
     * Appends to the shared lists, so each call adds another prompt and another full country list;
     * onCreate calls it once.
     */
    private void populateCountries() {

        countries.add(getString(R.string.select_country_android));
        countryCodes.add(getString(R.string.select_country_android));

        countries.addAll(Arrays.asList(CountryDetails.country));
        countryCodes.addAll(Arrays.asList(CountryDetails.code));

        // The same dropdown item layout serves both the closed spinner and its open list.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, countries);
        register_country.setAdapter(dataAdapter);

    }

    /**
     * Binds the views, wires the gender and password listeners, resolves the user and sets the
     * avatar. When no user can be found it finishes the activity and returns before the token
     * receiver is registered.
     */
    protected void init() {

        datePickButton = findViewById(R.id.date_pick_btn);
        register_address = findViewById(R.id.register_address);
        register_firstname = findViewById(R.id.register_firstname);
        register_lastname = findViewById(R.id.register_lastname);
        register_email = findViewById(R.id.register_email);
        register_password = findViewById(R.id.register_password);
        register_phone = findViewById(R.id.register_phone);
        register_state = findViewById(R.id.register_state);
        register_username = findViewById(R.id.register_username);
        register_gender = findViewById(R.id.genderRadioGroup);
        gender_male = findViewById(R.id.male);
        gender_female = findViewById(R.id.female);
        register_birth_date = findViewById(R.id.register_birth_date);
        register_city = findViewById(R.id.register_city);

        register_country = findViewById(R.id.register_country);
        register_zip = findViewById(R.id.register_zip);
        date_pick_button = findViewById(R.id.pick_date_btn);

        LinearLayout additionalData = findViewById(R.id.additional_wrapper);
        // Forced visible, so the extra profile fields always show on this screen.
        additionalData.setVisibility(View.VISIBLE);

        register_button = findViewById(R.id.register_button);

        // Any check clears the required-field error that onCreate or populateUser may have put on
        // the male button.
        register_gender.setOnCheckedChangeListener((radioGroup, checkedId) -> gender_male.setError(null));

        register_password.setOnClickListener(v -> changePassword());

        if (user == null) {
            // Falls back to the stored user when the intent carried none.
            user = UserDatabaseProvider.provideUserDataSource().getUser();
        }

        ivSelectIcon = findViewById(R.id.ivSelectIcon);

        // finish() only schedules the close; onCreate still returns on its own null check, so
        // nothing after it touches the missing user.
        if (user == null) {
            finish();
            return;
        }

        if (user.getUsername() != null) {
            // For a username made only of digits, such as 48123, the text avatar is drawn from the
            // first and last name when both are set; otherwise the username itself is used.
            if (user.getUsername().matches("[0-9]+") && user.getFirstname() != null && user.getLastname() != null) {
                ivSelectIcon.setImageDrawable(BaseUtils.createTextDrawable(user.getFirstname() + " " + user.getLastname()));
            } else {
                ivSelectIcon.setImageDrawable(BaseUtils.createTextDrawable(user.getUsername()));
            }
        }

        if (user.getImage() != null) {
            // Picasso loads the image asynchronously into the same view that holds the text
            // drawable.
            Picasso.get().load(user.getImage()).into(ivSelectIcon);
        }

        tokenRefreshBroadcastReceiver = new TokenRefreshBroadcastReceiver();
        // Listens for the token-refresh broadcast so that a request rejected with 401 can be
        // replayed; onDestroy unregisters it.
        registerReceiver(tokenRefreshBroadcastReceiver, new IntentFilter("tokenBroadcastReceiverIntent"));

    }

    private void selectProfileIcon() {
        // Tapping the avatar starts the crop flow, whose result arrives in onActivityResult.
        ivSelectIcon.setOnClickListener(v -> cropImage());
    }

    private void cropImage() {
        // Starts the cropper activity with guidelines shown; its result comes back under
        // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity()
                .setGuidelines(CropImageView.Guidelines.ON)
                .start(this);
    }

    /**
     * Handles only a successful crop result: it turns the cropped image into a PNG file in the
     * cache and uploads it as the avatar.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri resultUri = null;

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            // A cancelled crop, or any other request code, leaves resultUri null, and the method
            // returns without touching the avatar.
            if (resultCode == RESULT_OK) {
                resultUri = result.getUri();
            }
        }

        if (resultUri == null) {
            return;
        }

        Bitmap bitmap;
        try {
            // Decodes the whole cropped image into memory; the same bitmap is shown as the avatar
            // once the upload succeeds.
            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), resultUri);
            // Named by the current time in milliseconds inside the cache directory, so successive
            // picks get separate files.
            File imageFile = new File(getCacheDir(), System.currentTimeMillis() + ".png");
            imageFile.createNewFile();
            imageFile.deleteOnExit();
            // Compresses to PNG in memory first, then writes all the bytes to the file at once.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);
            byte[] bitmapdata = bos.toByteArray();
            // try-with-resources closes the stream even when the write throws; that IOException
            // reaches the catch below.
            try (FileOutputStream fos = new FileOutputStream(imageFile)) {
                fos.write(bitmapdata);
                fos.flush();
            }
            // Only the success callback does anything here: the returned UserDTO replaces the
            // screen's user, and the local bitmap is shown without reloading it from the server.
            RetrofitTasks.uploadAvatar(imageFile, new OnImageUploadCallback() {
                @Override
                public void uploaded(UserDTO user) {
                    ProfileActivity.this.user = user;
                    ivSelectIcon.setImageBitmap(bitmap);
                }

                @Override
                public void uploadedAccountProfileImage(JsonObject jsonObject) {

                }
            });

        } catch (IOException e) {
            // Any read or write failure ends here, before the upload starts, and the user sees a
            // snackbar.
            e.printStackTrace();
            showSnackbarMessage(R.string.profile_image_not_read);
        }


    }

    /**
     * Unregisters inside a try because the receiver is never registered when onCreate redirected
     * or init found no user, and unregistering then throws.
     */
    @Override
    protected void onDestroy() {
        try {
            unregisterReceiver(tokenRefreshBroadcastReceiver);
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    /**
     * Checks run in a fixed order: password, email, first name, last name. Only the first failure
     * gets a field error and an alert, and nothing is sent until all four pass.
     */
    public void registerUser(View v) {
        if (register_password.getText().toString().trim().length() < 6) {
            register_password.setError(getString(R.string.invalid_value));
            Helper.showAlert(this,
                    LocaleHelper.getStringWithLocaleById(R.string.invalid_value, SharedPreferencesHelper.getSelectedLanguage(), this),
                    LocaleHelper.getStringWithLocaleById(R.string.invalid_value_for_password, SharedPreferencesHelper.getSelectedLanguage(), this),
                    LocaleHelper.getStringWithLocaleById(R.string.ok, SharedPreferencesHelper.getSelectedLanguage(), this));
        } else if (!Helper.isValidEmail(register_email.getText().toString().trim())) {
            register_email.setError(getString(R.string.invalid_value));
            Helper.showAlert(this,
                    getString(R.string.invalid_value),
                    getString(R.string.invalid_value_for_email),
                    getString(R.string.ok));
        } else if (register_firstname.getText().toString().trim().length() == 0) {
            register_firstname.setError(getString(R.string.invalid_value));
            Helper.showAlert(this,
                    LocaleHelper.getStringWithLocaleById(R.string.invalid_value, SharedPreferencesHelper.getSelectedLanguage(), this),
                    LocaleHelper.getStringWithLocaleById(R.string.invalid_value_for_firstname, SharedPreferencesHelper.getSelectedLanguage(), this),
                    LocaleHelper.getStringWithLocaleById(R.string.ok, SharedPreferencesHelper.getSelectedLanguage(), this));
        } else if (register_lastname.getText().toString().trim().length() == 0) {
            register_lastname.setError(getString(R.string.invalid_value));
            Helper.showAlert(this,
                    LocaleHelper.getStringWithLocaleById(R.string.invalid_value, SharedPreferencesHelper.getSelectedLanguage(), this),
                    LocaleHelper.getStringWithLocaleById(R.string.invalid_value_for_lastname, SharedPreferencesHelper.getSelectedLanguage(), this),
                    LocaleHelper.getStringWithLocaleById(R.string.ok, SharedPreferencesHelper.getSelectedLanguage(), this));

        } else {
            // When the reseller requires profile completion, an empty birth date or an unchecked
            // gender blocks saving with the same messages onCreate shows. Otherwise the request
            // goes out if the device is online, or the network dialog appears if it is not.
            if (mResellerDTO != null && mResellerDTO.isRedirectToProfileScreenAfterLogin() &&
                    (register_birth_date.getText().length() == 0 || register_gender.getCheckedRadioButtonId() == -1)) {
                if (mResellerDTO != null) {
                    if (mResellerDTO.isRedirectToProfileScreenAfterLogin()) {
                        // Both missing gives the combined message; only one missing gives the
                        // message for that field.
                        if (register_birth_date.getText().length() == 0 && register_gender.getCheckedRadioButtonId() == -1) {
                            register_birth_date.setError(getString(R.string.required_field));
                            showSnackbarMessage(getResources().getString(R.string.force_user_update_profile_message));
                        } else if (register_birth_date.getText().length() == 0){
                            register_birth_date.setError(getString(R.string.required_field));
                            showSnackbarMessage(getResources().getString(R.string.string_profile_date_of_birth_alert));
                        } else if (register_gender.getCheckedRadioButtonId() == -1) {
                            showSnackbarMessage(getResources().getString(R.string.string_profile_gender_alert));
                        }
                    }
                }
            } else if (ConnectionHelper.isConnectedToInternet(this)) {
                // Sent empty, because the request model still expects a notification map.
                HashMap<String, String> notificationParams = new HashMap<>();
                int zip;
                try {
                    // An empty or non-numeric zip, or one outside int range, becomes 0 instead of
                    // failing the save. For example, "10115" gives 10115 and "AB1" gives 0.
                    zip = Integer.valueOf(register_zip.getText().toString());
                } catch (Exception ex) {
                    zip = 0;
                }

                List<String> emailList = new ArrayList<>();
                emailList.add(register_email.getText().toString());

                int genderId = -1;

                // Maps the checked id back to the codes populateUser reads: male 0, female 1,
                // prefer not to say 2; nothing checked stays -1.
                if (register_gender.getCheckedRadioButtonId() != -1) {
                    if (register_gender.getCheckedRadioButtonId() == findViewById(R.id.male).getId()) {
                        genderId = 0;
                    } else if (register_gender.getCheckedRadioButtonId() == findViewById(R.id.female).getId()) {
                        genderId = 1;
                    } else if (register_gender.getCheckedRadioButtonId() == findViewById(R.id.prefer_not_to_say).getId()) {
                        genderId = 2;
                    }
                }

                String selectedCountry = "";
                // ArrayAdapter item ids equal positions, so id 0 is the prompt row and sends an
                // empty country.
                if (register_country.getSelectedItemId() != 0) {
                    selectedCountry = register_country.getSelectedItem().toString();
                }

                // Arguments follow RegisterUser's constructor order. birthDate goes out as
                // milliseconds and is 0 if never set.
                RegisterUser registerUser = new RegisterUser(register_username.getText().toString(),
                        null,
                        register_firstname.getText().toString(),
                        register_lastname.getText().toString(),
                        birthDate,
                        register_city.getText().toString(),
                        register_state.getText().toString(),
                        "",
                        genderId,
                        register_address.getText().toString(),
                        register_phone.getText().toString(),
                        emailList,
                        "YOUR_RESELLER_ID", zip, selectedCountry, notificationParams);

                // Disabled until editUser's callback runs, which re-enables it on every outcome,
                // so one tap sends one request.
                register_button.setEnabled(false);
                editUser(registerUser);
            } else {
                ConnectionHelper.showNetworkProblemDialog(this);
            }
        }
    }

    public void showDatePickerDialog(View v) {
        // The chosen date is read whenever the dialog is dismissed, by any means, not through a
        // confirm button.
        AlertDialog alert = Helper.showDateOfBirthDialog(this);
        alert.setOnDismissListener(dialog -> {
            DatePicker datePicker = alert.findViewById(R.id.register_birth_date_picker);

            Calendar c = Calendar.getInstance();
            // The cutoff is exactly 24 hours before now, so any pick whose milliseconds from
            // getDateFromDatePicker exceed it is rejected as a birth date.
            c.add(Calendar.DAY_OF_MONTH, -1);

            Date yesterday = c.getTime();
            long pickedDate = Helper.getDateFromDatePicker(datePicker);
            if (pickedDate > yesterday.getTime()) {
                register_birth_date.setError(getString(R.string.invalid_value));
                Helper.showAlert(this,
                        LocaleHelper.getStringWithLocaleById(R.string.invalid_value, SharedPreferencesHelper.getSelectedLanguage(), this),
                        LocaleHelper.getStringWithLocaleById(R.string.invalid_value_for_birthdate, SharedPreferencesHelper.getSelectedLanguage(), this),
                        LocaleHelper.getStringWithLocaleById(R.string.ok, SharedPreferencesHelper.getSelectedLanguage(), this));
            } else {
                // An accepted pick updates both the stored milliseconds sent on save and the
                // displayed text, and clears any earlier error.
                birthDate = pickedDate;
                register_birth_date.setError(null);
                register_birth_date.setText(DateTimeParser.parseStartTimeyyyyMMdd(birthDate));
            }
        });
    }


    @Override
    public void setSelectedFragment(BackHandledFragment backHandledFragment) {
        // Stores the fragment in the selectedFragment field inherited from BaseActivity, which
        // back handling uses.
        this.selectedFragment = backHandledFragment;
    }

    public void changePassword() {
        Logger.log("changePassword clicked");
        // getButton returns a button only once the dialog is shown, so the helper's dialog is
        // already visible here. Setting a listener on the positive button replaces the automatic
        // dismiss, so the dialog stays open while validation errors are displayed.
        AlertDialog alert = Helper.showChangePasswordDialog(this);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText oldPassword = alert.findViewById(R.id.change_password_old);
                EditText newPasswordAgain = alert.findViewById(R.id.change_password_new_again);
                EditText newPassword = alert.findViewById(R.id.change_password_new);

                // Mismatch is checked before length, so "12345" against "12346" reports a mismatch
                // rather than a short password; the old password is checked only by the server.
                if (!newPassword.getText().toString().equals(newPasswordAgain.getText().toString())) {
                    newPassword.setError(getString(R.string.password_mismatch));
                    newPasswordAgain.setError(getString(R.string.password_mismatch));
                } else if (newPassword.getText().toString().length() < 6) {
                    newPassword.setError(getString(R.string.invalid_value_for_password));
                    newPasswordAgain.setError(getString(R.string.invalid_value_for_password));
                } else {
                    // The dialog is passed along so it is dismissed only after the server accepts
                    // the change.
                    sendPostToChangePassword(alert, oldPassword.getText().toString(), newPassword.getText().toString());
                }
            }
        });
    }

    /**
     * Posts the old and new password with both auth tokens and sorts the reply into success, token
     * refresh, wrong old password or generic error.
     */
    private void sendPostToChangePassword(AlertDialog alert, String oldPassword, String newPassword) {
        Logger.log("change password ");
        AppController.getInstance().getApiInterface().changeUserPassword(SharedPreferencesHelper.getFullAccessToken(),
                SharedPreferencesHelper.getXAuthToken(),
                oldPassword,
                newPassword).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                // Success also needs a non-null body; a reply with 2xx and no body falls into the
                // error branch below.
                if (response.isSuccessful() && response.body() != null) {
                    Helper.showAlert(ProfileActivity.this,
                            LocaleHelper.getStringWithLocaleById(R.string.password_successfully_changed_title, SharedPreferencesHelper.getSelectedLanguage(), ProfileActivity.this),
                            LocaleHelper.getStringWithLocaleById(R.string.password_successfully_changed_text, SharedPreferencesHelper.getSelectedLanguage(), ProfileActivity.this),
                            LocaleHelper.getStringWithLocaleById(R.string.ok, SharedPreferencesHelper.getSelectedLanguage(), ProfileActivity.this));
                    // Keeps the locally stored password in step with the one the server just
                    // accepted.
                    SharedPreferencesHelper.putPassword(newPassword);
                    alert.dismiss();
                } else {
                    try {
                        if (response != null && response.errorBody() != null && response.code() == 401) {
                            // The 401 path shows nothing. When the refresh broadcasts
                            // "changeUserPassword", the receiver opens the dialog again and the
                            // user retypes the passwords.
                            RetrofitTasks.refreshTokenIfExist("changeUserPassword");
                        } else {
                            try {
                                // Decodes the error body with the API's own Retrofit converter
                                // into CustomError; a decode failure lands in the catch that shows
                                // the generic error.
                                Converter<ResponseBody, CustomError> errorConverter =
                                        AppController.getInstance().getApiInterfaceRetrofit().responseBodyConverter(
                                                CustomError.class, new Annotation[0]);
                                CustomError error = errorConverter.convert(response.errorBody());
                                // Code 630 marks a wrong old password; every other code gets the
                                // generic server error.
                                if (error.getCode() == 630) {
                                    // This local alert shadows the dialog parameter, so dismissing
                                    // it leaves the password dialog open for another try.
                                    AlertDialog alert = Helper.showAlert(ProfileActivity.this,
                                            LocaleHelper.getStringWithLocaleById(R.string.invalid_old_password, SharedPreferencesHelper.getSelectedLanguage(), ProfileActivity.this),
                                            LocaleHelper.getStringWithLocaleById(R.string.invalid_old_password_text, SharedPreferencesHelper.getSelectedLanguage(), ProfileActivity.this),
                                            LocaleHelper.getStringWithLocaleById(R.string.ok, SharedPreferencesHelper.getSelectedLanguage(), ProfileActivity.this));
                                    if (alert != null) {
                                        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                alert.dismiss();
                                            }
                                        });
                                    }
                                } else {
                                    Helper.showAlert(ProfileActivity.this,
                                            LocaleHelper.getStringWithLocaleById(R.string.server_error, SharedPreferencesHelper.getSelectedLanguage(), ProfileActivity.this),
                                            LocaleHelper.getStringWithLocaleById(R.string.server_error_try_again, SharedPreferencesHelper.getSelectedLanguage(), ProfileActivity.this),
                                            LocaleHelper.getStringWithLocaleById(R.string.ok, SharedPreferencesHelper.getSelectedLanguage(), ProfileActivity.this));
                                }
                            } catch (Exception ex) {
                                Helper.showAlert(ProfileActivity.this,
                                        LocaleHelper.getStringWithLocaleById(R.string.server_error, SharedPreferencesHelper.getSelectedLanguage(), ProfileActivity.this),
                                        LocaleHelper.getStringWithLocaleById(R.string.server_error_try_again, SharedPreferencesHelper.getSelectedLanguage(), ProfileActivity.this),
                                        LocaleHelper.getStringWithLocaleById(R.string.ok, SharedPreferencesHelper.getSelectedLanguage(), ProfileActivity.this));
                            }
                        }
                    } catch (Exception ex) {
                        // Exceptions raised while handling the response are only logged, so the
                        // user may see no message.
                        Logger.logError(" sendPostToChangePassword exception ", ex);
                    }
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                // Transport failures with no response at all show the generic error and leave the
                // password dialog open.
                Helper.showAlert(ProfileActivity.this,
                        LocaleHelper.getStringWithLocaleById(R.string.server_error, SharedPreferencesHelper.getSelectedLanguage(), ProfileActivity.this),
                        LocaleHelper.getStringWithLocaleById(R.string.server_error_try_again, SharedPreferencesHelper.getSelectedLanguage(), ProfileActivity.this),
                        LocaleHelper.getStringWithLocaleById(R.string.ok, SharedPreferencesHelper.getSelectedLanguage(), ProfileActivity.this));
            }
        });


    }

    /**
     * Can also be called again from the token receiver. It saves params first, so a 401 can be
     * replayed through the broadcast with the same payload.
     */
    public void editUser(RegisterUser params) {
        paramsEditedUser = params;
        Logger.log("editUser ");

        AppController.getInstance().getApiInterface().updateUser(SharedPreferencesHelper.getFullAccessToken(),
                SharedPreferencesHelper.getXAuthToken(),
                params).enqueue(new Callback<UserDTO>() {
            @Override
            public void onResponse(Call<UserDTO> call, Response<UserDTO> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // The username is taken from the form field, which populateUser locks once a
                    // username exists.
                    SharedPreferencesHelper.putUsername(register_username.getText().toString());

                    // Stores the user exactly as the server returned it, so local state reflects
                    // what was saved rather than what was typed.
                    SharedPreferencesHelper.putUser(response.body());
                    // Gender codes 0, 1 and 2 become "male", "female" and "other" for analytics;
                    // any other code sends an empty string.
                    String gender = "";
                    if (response.body().getGender() == 0) {
                        gender = "male";
                    } else if (response.body().getGender() == 1) {
                        gender = "female";
                    } else if (response.body().getGender() == 2) {
                        gender = "other";
                    }
                    String country = "";

                    // The analytics country is the reseller's, not the user's; the user's own
                    // country goes into the address trait below.
                    if (AppDatabaseProvider.provideBasicResellerDataSource().getBasicReseller().getCountry() != null) {
                        country = AppDatabaseProvider.provideBasicResellerDataSource().getBasicReseller().getCountry();
                    }

                    // Identifies the user to Segment with the saved profile. A date of birth of 0
                    // becomes new Date(0), the epoch, in the birthday trait.
                    Analytics.with(ProfileActivity.this).identify(new Traits()
                            .putUsername(response.body().getUsername())
                            .putFirstName(response.body().getFirstname())
                            .putLastName(response.body().getLastname())
                            .putEmail(register_email.getText().toString())
                            .putPhone(response.body().getPhone())
                            .putBirthday(new Date(response.body().getDateOfBirth()))
                            .putGender(gender)
                            .putAddress(new Traits.Address()
                                    .putCity(response.body().getCity())
                                    .putStreet(response.body().getAddress())
                                    .putCountry(response.body().getCountry())
                                    .putState(response.body().getState())
                                    .putPostalCode(response.body().getZip() != null ? response.body().getZip().toString() : ""))
                            .putAvatar(response.body().getImage())
                            .putValue(AnalyticsConstants.KEY_SEGMENT_USER_ID, response.body().getId())
                            .putValue("ResellerID", "YOUR_RESELLER_ID")
                            .putValue(AnalyticsConstants.KEY_SEGMENT_APP_SESSION, SharedPreferencesHelper.getAppSessionId())
                            .putValue(AnalyticsConstants.KEY_SEGMENT_COUNTRY, country));


                    // Groups the user under the reseller id with the app name, session and
                    // country, mirroring the ids in the identify call.
                    Analytics.with(ProfileActivity.this).group("YOUR_RESELLER_ID",
                            new Traits()
                                    .putValue(AnalyticsConstants.KEY_SEGMENT_APP_NAME, getResources().getString(R.string.app_name))
                                    .putValue(AnalyticsConstants.KEY_SEGMENT_USER_ID, response.body().getId())
                                    .putValue(AnalyticsConstants.KEY_SEGMENT_APP_SESSION, SharedPreferencesHelper.getAppSessionId())
                                    .putValue("ResellerID", "YOUR_RESELLER_ID")
                                    .putValue(AnalyticsConstants.KEY_SEGMENT_COUNTRY, country)
                    );
                    // The success alert's button only dismisses the alert; the activity stays open
                    // on the edited form.
                    AlertDialog alert = Helper.showOnlyAlert(ProfileActivity.this,
                            LocaleHelper.getStringWithLocaleById(R.string.successfully_edited_title, SharedPreferencesHelper.getSelectedLanguage(), ProfileActivity.this),
                            LocaleHelper.getStringWithLocaleById(R.string.successfully_edited_text, SharedPreferencesHelper.getSelectedLanguage(), ProfileActivity.this),
                            LocaleHelper.getStringWithLocaleById(R.string.ok, SharedPreferencesHelper.getSelectedLanguage(), ProfileActivity.this));
                    if (alert != null) {
                        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> alert.dismiss());

                    }
                    register_button.setEnabled(true);
                } else {
                    // Re-enabled before the error is handled, so the user can retry, including
                    // while a token refresh runs.
                    register_button.setEnabled(true);
                    try {
                        // A failed response without an error body shows no message.
                        if (response != null && response.errorBody() != null) {
                            if (response.code() == 401) {
                                // Later the receiver calls editUser(paramsEditedUser), which
                                // disables nothing, so the button stays enabled during the replay.
                                RetrofitTasks.refreshTokenIfExist("editUser");
                            } else {

                                Helper.showAlert(ProfileActivity.this,
                                        LocaleHelper.getStringWithLocaleById(R.string.server_error, SharedPreferencesHelper.getSelectedLanguage(), ProfileActivity.this),
                                        LocaleHelper.getStringWithLocaleById(R.string.server_error_try_again, SharedPreferencesHelper.getSelectedLanguage(), ProfileActivity.this),
                                        LocaleHelper.getStringWithLocaleById(R.string.ok, SharedPreferencesHelper.getSelectedLanguage(), ProfileActivity.this));
                            }
                        }
                    } catch (Exception ex) {
                        Helper.showAlert(ProfileActivity.this,
                                LocaleHelper.getStringWithLocaleById(R.string.server_error, SharedPreferencesHelper.getSelectedLanguage(), ProfileActivity.this),
                                LocaleHelper.getStringWithLocaleById(R.string.server_error_try_again, SharedPreferencesHelper.getSelectedLanguage(), ProfileActivity.this),
                                LocaleHelper.getStringWithLocaleById(R.string.ok, SharedPreferencesHelper.getSelectedLanguage(), ProfileActivity.this));
                    }
                }
            }


            @Override
            public void onFailure(Call<UserDTO> call, Throwable t) {
                // Transport failures re-enable the button and show the generic error; the payload
                // stays saved in paramsEditedUser.
                register_button.setEnabled(true);
                Helper.showAlert(ProfileActivity.this,
                        LocaleHelper.getStringWithLocaleById(R.string.server_error, SharedPreferencesHelper.getSelectedLanguage(), ProfileActivity.this),
                        LocaleHelper.getStringWithLocaleById(R.string.server_error_try_again, SharedPreferencesHelper.getSelectedLanguage(), ProfileActivity.this),
                        LocaleHelper.getStringWithLocaleById(R.string.ok, SharedPreferencesHelper.getSelectedLanguage(), ProfileActivity.this));
            }
        });

    }

    /**
     * Inner class so it can call this activity's methods. It keys on the tokenBroadcastInfo extra,
     * which carries the tag this screen passes to refreshTokenIfExist.
     */
    public class TokenRefreshBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra is read for this log before the checks below, so an intent without it logs
            // null.
            Logger.log("TokenRefreshBroadcastReceiver onReceive " + intent.getStringExtra("tokenBroadcastInfo"));

            if (intent != null && intent.getExtras() != null &&
                    intent.hasExtra("tokenBroadcastInfo")) {
                String broadcastInfo = intent.getStringExtra("tokenBroadcastInfo");
                // Tags must match exactly and any other value is ignored. "changeUserPassword"
                // opens the dialog again because the passwords were not kept, while "editUser"
                // resends the saved payload.
                if (broadcastInfo.equals("changeUserPassword")) {
                    changePassword();
                } else if (broadcastInfo.equals("editUser")) {
                    editUser(paramsEditedUser);
                }
            }
        }
    }


}
