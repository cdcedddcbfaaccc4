/*
 * Runs the sign-up screen. registerUser(View) checks the form one field at a time, builds a
 * RegisterUser and hands it to registerUser(Context, RegisterUser, boolean), which first offers
 * the reseller's terms through showTerms and then posts the user through the API interface; the
 * response callback stores the credentials, shows alerts and routes to a login screen. State
 * shared across these steps includes birthDate, which is set only when the date picker dialog is
 * dismissed, and resellerDTO, which is loaded in init and drives button colors, the terms text and
 * where to go after signing up. register_button is disabled while a request is pending and
 * re-enabled on failure, on cancelling the terms or on backing out of them. At the same time
 * onCreate asks for a campaign for the "register" screen; a received inside ad is played in the
 * CampaignView, and a WebAppInterface exposed to the ad page lets its script report start, error,
 * stop and clicks.
 */
package com.garrilin.streannott.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.garrilin.streannott.R;
import com.garrilin.streannott.analytics.AnalyticsConstants;
import com.garrilin.streannott.analytics.FirebaseAnalyticsBundleBuilder;
import com.garrilin.streannott.application.AppController;
import com.garrilin.streannott.background.retrofit.CustomError;
import com.garrilin.streannott.background.retrofit.RetrofitTasks;
import com.garrilin.streannott.campaign.CampaignAnalytics;
import com.garrilin.streannott.campaign.CampaignView;
import com.garrilin.streannott.campaign.GoogleImaPlayerFragment;
import com.garrilin.streannott.campaign.inside_ad.model.InsideAd;
import com.garrilin.streannott.campaign.model.Campaign;
import com.garrilin.streannott.fragment.BackHandledFragment;
import com.garrilin.streannott.interfaces.OnAdReceivedInterface;
import com.garrilin.streannott.model.post.RegisterUser;
import com.garrilin.streannott.model.reseller.ApplicationLayoutDTO;
import com.garrilin.streannott.model.reseller.BasicResellerDTO;
import com.garrilin.streannott.model.reseller.ResellerDTO;
import com.garrilin.streannott.model.user.UserDTO;
import com.garrilin.streannott.storage.app.AppDatabaseProvider;
import com.garrilin.streannott.util.ConnectionHelper;
import com.garrilin.streannott.util.DateTimeParser;
import com.garrilin.streannott.util.Helper;
import com.garrilin.streannott.util.LocaleHelper;
import com.garrilin.streannott.util.Logger;
import com.garrilin.streannott.util.SharedPreferencesHelper;
import com.garrilin.streannott.util.ViewBackgroundHelper;
import com.garrilin.streannott.util.constants.CountryDetails;
import com.garrilin.streannott.util.views.LollipopFixedWebView;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;

/**
 * Of the ad-player callbacks implemented here, only adReady has a body; the rest of the ad
 * handling goes through onAdReceivedInterface and the JavaScript bridge class at the end of the
 * file.
 */
public class RegisterActivity extends BaseActivity implements BackHandledFragment.BackHandlerInterface, OnAdReceivedInterface, GoogleImaPlayerFragment.GoogleImaListener {

    /**
     * Chosen birth date, compared against Date.getTime() values when picked; it stays 0 until a
     * valid date is picked, and registerUser(View) treats 0 as "no date chosen".
     */
    private long birthDate;
    /**
     * Replaced by a new dialog on every showRegisterProgress call, so hideRegisterProgress can
     * only dismiss the most recent one.
     */
    private ProgressDialog pd;
    private EditText register_address;
    private EditText register_email, register_email_retype;
    private EditText register_firstname, register_lastname;
    private EditText register_password, confirm_password;
    private RadioGroup register_gender;
    private EditText register_birth_date;
    private EditText register_phone, register_city, register_state, register_zip;
    private Spinner register_country;
    /**
     * Parallel to countryCodes: index 0 of both lists is the placeholder prompt, so spinner
     * position i maps to countries.get(i) and countryCodes.get(i).
     */
    private ArrayList<String> countries = new ArrayList<>();
    private ArrayList<String> countryCodes = new ArrayList<>();
    private Button register_button;
    private Button date_pick_button;
    private Button terms_agree, terms_cancel;
    private LollipopFixedWebView terms_webview;
    private RelativeLayout part_terms;
    private LinearLayout terms_wrapper;
    /**
     * Poll inputs and the ids of required poll questions, handed as they stand to
     * Helper.getUserAnswers when the form is submitted.
     */
    private List<EditText> pollEdittexts;
    private List<String> pollRequiredIds;
    private List<Spinner> pollSpinners;
    private LinearLayout register_poll_wrapper;
    /**
     * Loaded once in init; read for the button colors, turned into a ResellerDTO for the terms
     * check, and consulted after a successful registration to pick the send-mail alert or the next
     * screen.
     */
    private BasicResellerDTO resellerDTO;
    /**
     * Together with register_ads_wrapper, re-weighted by the JavaScript bridge so the form takes
     * all the space once the ad stops or fails.
     */
    private ScrollView register_form_wrapper;
    private RelativeLayout register_ads_wrapper;
    private CampaignView mCampaignView;
    /**
     * The last inside ad received; adReady and every WebAppInterface method except sound read it,
     * so it is stored before the visibility check in onAdReceivedInterface.
     */
    private InsideAd mActiveInsideAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before init, because init binds every view with findViewById.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        new FirebaseAnalyticsBundleBuilder().appendScreen(AnalyticsConstants.SCREEN_REGISTER).buildAndSend(AnalyticsConstants.EVENT_OPEN_SCREEN);
        new FirebaseAnalyticsBundleBuilder().sendSegmentScreenVisitedEvent(AnalyticsConstants.SEGMENT_SCREEN_REGISTER);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(Helper.createActionBarCustomView(this, false, false));
        init();
        // Asks for the campaign of the "register" screen for the current user; this activity is
        // passed as the listener, and the result arrives in onAdReceivedInterface.
        RetrofitTasks.getActiveCampaign(this, null, null, "register", SharedPreferencesHelper.getUserId(), this, -1,-1L);

    }

    @Override
    protected void onResume() {
        // Marks the app as in the foreground; onAdReceivedInterface checks
        // AppController.isActivityVisible before showing an ad.
        AppController.activityResumed();
        ApplicationLayoutDTO applicationLayout = AppDatabaseProvider.provideApplicationLayoutDataSource().getApplicationLayout();
        // With no stored layout the orientation is left unchanged; only an explicit "no landscape
        // on phones" setting locks the screen to portrait.
        if (applicationLayout != null && !applicationLayout.getAllowLandscapePhones()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onResume();
    }

    /**
     * Binds all form views, then fills the country spinner before attaching its listener, and
     * loads resellerDTO before setupButtonsColors, which dereferences it.
     */
    private void init() {
        register_address = findViewById(R.id.register_address);
        register_email = findViewById(R.id.register_email);
        register_email_retype = findViewById(R.id.register_email_retype);
        register_firstname = findViewById(R.id.register_firstname);
        register_lastname = findViewById(R.id.register_lastname);
        register_password = findViewById(R.id.register_password);
        register_phone = findViewById(R.id.register_phone);
        register_state = findViewById(R.id.register_state);
        confirm_password = findViewById(R.id.confirm_password);
        register_gender = findViewById(R.id.genderRadioGroup);
        register_birth_date = findViewById(R.id.register_birth_date);
        register_city = findViewById(R.id.register_city);
        register_country = findViewById(R.id.register_country);
        register_zip = findViewById(R.id.register_zip);
        register_button = findViewById(R.id.register_button);
        date_pick_button = findViewById(R.id.date_pick_btn);
        register_form_wrapper = findViewById(R.id.register_form_wrapper);
        register_ads_wrapper = findViewById(R.id.register_ads_wrapper);
        mCampaignView = findViewById(R.id.campaignView);


        populateCountries();

        register_country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the placeholder and leaves the phone field alone; any other pick
                // overwrites the phone text with that country's code, for example choosing the
                // entry at index 5 writes countryCodes.get(5) over whatever was typed.
                if (position != 0) {
                    register_phone.setText(countryCodes.get(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        resellerDTO = AppDatabaseProvider.provideBasicResellerDataSource().getBasicReseller();

        setupButtonsColors();
    }

    private void setupButtonsColors() {
        // Styling applies only when both reseller colors are non-empty; Color.parseColor throws
        // IllegalArgumentException for a string it cannot parse, so both values must be valid
        // color strings.
        if (!TextUtils.isEmpty(resellerDTO.getAppButtonsColor()) && !TextUtils.isEmpty(resellerDTO.getAppButtonsTextColor())) {
            ViewBackgroundHelper.setRoundedBackground(register_button, Color.parseColor(resellerDTO.getAppButtonsColor()), this);
            ViewBackgroundHelper.setRoundedBackground(date_pick_button, Color.parseColor(resellerDTO.getAppButtonsColor()), this);
            register_button.setTextColor(Color.parseColor(resellerDTO.getAppButtonsTextColor()));
            date_pick_button.setTextColor(Color.parseColor(resellerDTO.getAppButtonsTextColor()));

            // ColorStateList uses the first state set that matches, so a disabled radio button is
            // tinted gray and an enabled one takes the reseller button color.
            int[][] states = new int[][]{
                    new int[]{-android.R.attr.state_enabled}, // disabled
                    new int[]{android.R.attr.state_enabled} // enabled
            };

            int[] colors = new int[]{
                    Color.GRAY,
                    Color.parseColor(resellerDTO.getAppButtonsColor()) // enabled
            };

            ColorStateList myList = new ColorStateList(states, colors);
            ((RadioButton) findViewById(R.id.male)).setButtonTintList(myList);
            ((RadioButton) findViewById(R.id.female)).setButtonTintList(myList);
            ((RadioButton) findViewById(R.id.prefer_not_to_say)).setButtonTintList(myList);
        }
    }


    private void populateCountries() {
        // The placeholder goes into both lists before the country data, which keeps their indexes
        // aligned; CountryDetails.country and CountryDetails.code must have the same length and
        // order for the phone-code lookup to match the shown name.
        countries.add(getString(R.string.select_country_android));
        countryCodes.add(getString(R.string.select_country_android));
        countries.addAll(Arrays.asList(CountryDetails.country));
        countryCodes.addAll(Arrays.asList(CountryDetails.code));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, countries);
        register_country.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // FLAG_ACTIVITY_CLEAR_TOP means that if LoginConnectActivity is already on the back stack,
        // the activities above it, including this one, are removed.
        if (id == android.R.id.home) {
            Intent intent = new Intent(this, LoginConnectActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        } else if (item.getTitle().equals(getString(R.string.menu_language))) {
            Intent intent = new Intent(this, LanguageActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops at the first failing check, marks the field with an error and shows a localized alert,
     * in this order: first name, last name, password length, password confirmation, email match,
     * email format, birth date. Only when all of them pass and the device is online is a request
     * built and sent.
     */
    public void registerUser(View view) {

        if (register_firstname.getText().toString().trim().length() == 0) {
            register_firstname.setError(getString(R.string.invalid_value));
            Helper.showAlert(this, LocaleHelper.getStringWithLocaleById(R.string.invalid_value, SharedPreferencesHelper.getSelectedLanguage(), this),
                    LocaleHelper.getStringWithLocaleById(R.string.invalid_value_for_firstname, SharedPreferencesHelper.getSelectedLanguage(), this),
                    LocaleHelper.getStringWithLocaleById(R.string.ok, SharedPreferencesHelper.getSelectedLanguage(), this));
            return;
        }
        if (register_lastname.getText().toString().trim().length() == 0) {
            register_lastname.setError(getString(R.string.invalid_value));
            Helper.showAlert(this, LocaleHelper.getStringWithLocaleById(R.string.invalid_value, SharedPreferencesHelper.getSelectedLanguage(), this),
                    LocaleHelper.getStringWithLocaleById(R.string.invalid_value_for_lastname, SharedPreferencesHelper.getSelectedLanguage(), this),
                    LocaleHelper.getStringWithLocaleById(R.string.ok, SharedPreferencesHelper.getSelectedLanguage(), this));
            return;
        }
        // Length is counted after trimming, so "  abc12  " counts as 5 and fails; the untrimmed
        // text is what gets sent.
        if (register_password.getText().toString().trim().length() < 6) {
            register_password.setError(getString(R.string.invalid_value));
            Helper.showAlert(this, LocaleHelper.getStringWithLocaleById(R.string.invalid_value, SharedPreferencesHelper.getSelectedLanguage(), this),
                    LocaleHelper.getStringWithLocaleById(R.string.invalid_value_for_password, SharedPreferencesHelper.getSelectedLanguage(), this),
                    LocaleHelper.getStringWithLocaleById(R.string.ok, SharedPreferencesHelper.getSelectedLanguage(), this));
            return;
        }

        // Compared without trimming, so an extra trailing space in only one of the two fields is
        // reported as a mismatch.
        if (!confirm_password.getText().toString().equals(register_password.getText().toString())) {
            confirm_password.setError(getString(R.string.invalid_value_for_confirm_password));
            Helper.showAlert(this, LocaleHelper.getStringWithLocaleById(R.string.invalid_value, SharedPreferencesHelper.getSelectedLanguage(), this),
                    LocaleHelper.getStringWithLocaleById(R.string.invalid_value_for_confirm_password, SharedPreferencesHelper.getSelectedLanguage(), this),
                    LocaleHelper.getStringWithLocaleById(R.string.ok, SharedPreferencesHelper.getSelectedLanguage(), this));
            return;
        }
        // Runs before the format check: two identical empty fields pass here and are rejected by
        // the next check.
        if (!register_email.getText().toString().equals(register_email_retype.getText().toString())) {
            register_email.setError(getString(R.string.invalid_value));
            register_email_retype.setError(getString(R.string.invalid_value));
            Helper.showAlert(this, LocaleHelper.getStringWithLocaleById(R.string.invalid_value, SharedPreferencesHelper.getSelectedLanguage(), this),
                    LocaleHelper.getStringWithLocaleById(R.string.emails_mismatch, SharedPreferencesHelper.getSelectedLanguage(), this),
                    LocaleHelper.getStringWithLocaleById(R.string.ok, SharedPreferencesHelper.getSelectedLanguage(), this));
            return;
        }
        if (register_email.getText().toString().trim().length() == 0
                || !Helper.isValidEmail(register_email.getText().toString().trim())) {
            register_email.setError(getString(R.string.invalid_value));
            Helper.showAlert(this, LocaleHelper.getStringWithLocaleById(R.string.invalid_value, SharedPreferencesHelper.getSelectedLanguage(), this),
                    LocaleHelper.getStringWithLocaleById(R.string.invalid_value_for_email, SharedPreferencesHelper.getSelectedLanguage(), this),
                    LocaleHelper.getStringWithLocaleById(R.string.ok, SharedPreferencesHelper.getSelectedLanguage(), this));
            return;
        }

        // Still 0 means the picker was never used or every pick was rejected as too recent.
        if (birthDate == 0) {
            register_birth_date.setError(getString(R.string.invalid_value));
            Helper.showAlert(this, LocaleHelper.getStringWithLocaleById(R.string.invalid_value, SharedPreferencesHelper.getSelectedLanguage(), this),
                    LocaleHelper.getStringWithLocaleById(R.string.invalid_value_for_birthdate, SharedPreferencesHelper.getSelectedLanguage(), this),
                    LocaleHelper.getStringWithLocaleById(R.string.ok, SharedPreferencesHelper.getSelectedLanguage(), this));
            return;
        }
        if (ConnectionHelper.isConnectedToInternet(this)) {
            Map<String, String> userAnswers = Helper.getUserAnswers(this, pollSpinners, pollEdittexts, pollRequiredIds);
            // A null result means the poll answers were rejected; register_button has not been
            // disabled yet, so returning here leaves the form usable.
            if (userAnswers == null) {
                return;
            }
            int userZip = 0;
            // Non-numeric or empty input leaves 0, for example "10115" becomes 10115 but "SW1A"
            // becomes 0; leading zeros are dropped ("01234" becomes 1234), and a value above
            // Integer.MAX_VALUE throws and also gives 0.
            try {
                userZip = Integer.valueOf(register_zip.getText().toString());
            } catch (Exception e) {

            }
            // The country name shown in the spinner is sent, not its code; the placeholder at
            // position 0 becomes an empty string.
            String country = register_country.getSelectedItemPosition() > 0 ? register_country.getSelectedItem().toString() : "";

            // Gender is sent as -1 when nothing is checked, otherwise 0, 1 or 2 for the male,
            // female and prefer-not-to-say buttons.
            int gender = -1;
            if (register_gender.getCheckedRadioButtonId() != -1) {
                if (register_gender.getCheckedRadioButtonId() == findViewById(R.id.male).getId()) {
                    gender = 0;
                } else if (register_gender.getCheckedRadioButtonId() == findViewById(R.id.female).getId()) {
                    gender = 1;
                } else if (register_gender.getCheckedRadioButtonId() == findViewById(R.id.prefer_not_to_say).getId()) {
                    gender = 2;
                }
            }
            List<String> emailsList = new ArrayList<>();
            // The same email is sent both as the login email and as the only entry of the email
            // list.
            emailsList.add(register_email.getText().toString());
            RegisterUser user = new RegisterUser(
                    register_email.getText().toString(),
                    register_password.getText().toString(),
                    register_firstname.getText().toString(),
                    register_lastname.getText().toString(),
                    birthDate,
                    register_city.getText().toString(),
                    register_state.getText().toString(),
                    "", gender,
                    register_address.getText().toString(),
                    register_phone.getText().toString(),
                    emailsList,
                    "YOUR_RESELLER_ID", userZip, country, userAnswers);
            // Disabled so a second tap cannot send a duplicate request; the failure paths, the
            // terms cancel button and onBackPressed re-enable it.
            register_button.setEnabled(false);
            registerUser(this, user, false);
        } else {
            ConnectionHelper.showNetworkProblemDialog(this);
        }
    }


    /**
     * Accepts 3 to 30 characters drawn only from lowercase letters, digits, underscore and hyphen:
     * "john_doe" matches, while "John" (uppercase) and "ab" (too short) do not. The pattern is
     * compiled again on every call.
     */
    public boolean isValidUsername(String targetUsername) {
        String usernameRegex = "^[a-z0-9_-]{3,30}$";
        Pattern usernamePattern = Pattern.compile(usernameRegex);

        return usernamePattern.matcher(targetUsername).matches();
    }

    private void showRegisterProgress() {
        // Indeterminate and not cancelable, so the user cannot dismiss it while the request runs;
        // the message joins two strings with a space.
        pd = new ProgressDialog(this);
        pd.setMessage(this.getString(R.string.registering_dialog_title) + " " + this.getString(R.string.login_dialog_text));
        pd.setCancelable(false);
        pd.setIndeterminate(true);
        pd.show();
    }

    private void hideRegisterProgress() {
        if (pd != null && pd.isShowing()) {
            // An exception from dismiss is printed rather than thrown, so the response callbacks
            // keep running.
            try {
                pd.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Works in two passes when the reseller has terms text. The first call, with isAccepted false,
     * shows the terms and returns; the agree button calls this again with true, which skips the
     * terms and sends the request. With no terms text, the first call goes straight on to the
     * request.
     */
    public void registerUser(Context contex, RegisterUser user, boolean isAccepted) {
        Logger.log("registerUser acceptedTerms " + isAccepted);
        if (!isAccepted) {
            // Builds a ResellerDTO from the basic reseller data because showTerms reads the terms
            // text from ResellerDTO.getInfo().
            if (showTerms(user, new ResellerDTO(resellerDTO))) {
                return;
            }
        }

        showRegisterProgress();

        Logger.log("registerUser user for sending " + user.toString());
        // The request is enqueued, so this method returns at once; every result is handled in the
        // callback below.
        AppController.getInstance().getApiInterface().registerUser("YOUR_APPLICATION_TOKEN", user, Helper.getCountryCode(contex)).enqueue(new Callback<UserDTO>() {
            @Override
            public void onResponse(Call<UserDTO> call, Response<UserDTO> response) {
                // Success needs both a 2xx status and a parsed body; a 2xx response with an empty
                // body takes the failure branch below.
                if (response.isSuccessful() && response.body() != null) {
                    Logger.log("registerUser  response " + user);
                    // The credentials are read from the form fields when the response arrives, not
                    // from the user object that was sent.
                    SharedPreferencesHelper.putUsername(register_email.getText().toString());
                    SharedPreferencesHelper.putPassword(register_password.getText().toString());
                    // A coupon status of 0 falls through to the send-mail or routing branches.
                    // Statuses 1, 2 and 3 each show an alert whose OK button opens LoginActivity
                    // without finishing this screen, and any other non-zero value shows nothing
                    // and stays here.
                    if (response.body().getCouponCodeStatus() != 0) {
                        if (response.body().getCouponCodeStatus() == 1) {
                            AlertDialog alert = Helper.showOnlyAlert(RegisterActivity.this, LocaleHelper.getStringWithLocaleById(R.string.coupon_is_not_active_title, SharedPreferencesHelper.getSelectedLanguage(), RegisterActivity.this),
                                    LocaleHelper.getStringWithLocaleById(R.string.coupon_active_social_text, SharedPreferencesHelper.getSelectedLanguage(), RegisterActivity.this),
                                    LocaleHelper.getStringWithLocaleById(R.string.ok, SharedPreferencesHelper.getSelectedLanguage(), RegisterActivity.this));
                            if (alert != null) {
                                // Setting a listener directly on the dialog's positive button
                                // replaces the handler that would dismiss the dialog, so tapping
                                // OK starts LoginActivity while the alert itself stays open.
                                alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        contex.startActivity(new Intent(contex, LoginActivity.class));

                                    }
                                });
                            }
                        } else if (response.body().getCouponCodeStatus() == 2) {
                            AlertDialog alert = Helper.showOnlyAlert(RegisterActivity.this, LocaleHelper.getStringWithLocaleById(R.string.coupon_is_not_active_title, SharedPreferencesHelper.getSelectedLanguage(), RegisterActivity.this),
                                    LocaleHelper.getStringWithLocaleById(R.string.coupon_is_not_active_social_text, SharedPreferencesHelper.getSelectedLanguage(), RegisterActivity.this),
                                    LocaleHelper.getStringWithLocaleById(R.string.ok, SharedPreferencesHelper.getSelectedLanguage(), RegisterActivity.this));

                            if (alert != null) {
                                alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        contex.startActivity(new Intent(contex, LoginActivity.class));
                                    }
                                });
                            }
                        } else if (response.body().getCouponCodeStatus() == 3) {
                            AlertDialog alert = Helper.showOnlyAlert(RegisterActivity.this, LocaleHelper.getStringWithLocaleById(R.string.coupon_is_not_active_title, SharedPreferencesHelper.getSelectedLanguage(), RegisterActivity.this),
                                    LocaleHelper.getStringWithLocaleById(R.string.coupon_is_not_exist_social_text, SharedPreferencesHelper.getSelectedLanguage(), RegisterActivity.this),
                                    LocaleHelper.getStringWithLocaleById(R.string.ok, SharedPreferencesHelper.getSelectedLanguage(), RegisterActivity.this));

                            if (alert != null) {
                                alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        contex.startActivity(new Intent(contex, LoginActivity.class));
                                    }
                                });
                            }
                        }
                    } else if (resellerDTO.isSendMail()) {
                        // When the reseller sends a confirmation mail, the user is routed only
                        // after confirming the alert; OK then opens LoginConnectActivity marked
                        // with fromRegister and finishes this screen.
                        AlertDialog alert = Helper.showOnlyAlert(RegisterActivity.this, LocaleHelper.getStringWithLocaleById(R.string.send_mail_title, SharedPreferencesHelper.getSelectedLanguage(), RegisterActivity.this),
                                LocaleHelper.getStringWithLocaleById(R.string.send_mail_text, SharedPreferencesHelper.getSelectedLanguage(), RegisterActivity.this),
                                LocaleHelper.getStringWithLocaleById(R.string.ok, SharedPreferencesHelper.getSelectedLanguage(), RegisterActivity.this));

                        if (alert != null) {

                            alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
                                Intent intent = new Intent(contex, LoginConnectActivity.class);
                                intent.putExtra("fromRegister", true);
                                contex.startActivity(intent);
                                finish();
                            });
                        }
                    } else {
                        Intent intent;
                        // Resellers with a left navigation drawer continue to LoginConnectActivity
                        // and the others to LoginActivity; both get the fromRegister extra, and
                        // this screen is finished.
                        if (resellerDTO != null && resellerDTO.getHasLeftNavigationDrawer()) {
                            intent = new Intent(contex, LoginConnectActivity.class);
                        } else {
                            intent = new Intent(contex, LoginActivity.class);
                        }
                        intent.putExtra("fromRegister", true);
                        contex.startActivity(intent);
                        finish();
                    }

                    // Hidden only after the branch has run, so in the coupon and send-mail
                    // branches the progress dialog closes while their alert stays on screen.
                    hideRegisterProgress();
                } else {
                    hideRegisterProgress();
                    //trigger fail alert
                    if (register_button != null) {
                        register_button.setEnabled(true);
                    }
                    if (terms_agree != null) {
                        terms_agree.setEnabled(true);
                    }

                    if (terms_cancel != null) {
                        terms_cancel.setEnabled(true);
                    }

                    CustomError error;
                    try {
                        // The error body is parsed with the API's own Retrofit converter; any
                        // exception, such as a missing body or JSON that does not fit CustomError,
                        // falls through to the generic server-error alert in the catch block.
                        Converter<ResponseBody, CustomError> errorConverter =
                                AppController.getInstance().getApiInterfaceRetrofit().responseBodyConverter(CustomError.class, new Annotation[0]);
                        error = errorConverter.convert(response.errorBody());

                        Logger.log(error.toString());

                        // Code 622 shows the username_mail_exist alert; 633 and 632 store the
                        // credentials and show coupon alerts whose OK opens LoginActivity; any
                        // other code gets the generic server-error alert.
                        if (error.getCode() == 622) {
                            Helper.showAlert(contex, LocaleHelper.getStringWithLocaleById(R.string.username_mail_exist_title, SharedPreferencesHelper.getSelectedLanguage(), contex),
                                    LocaleHelper.getStringWithLocaleById(R.string.username_mail_exist_text, SharedPreferencesHelper.getSelectedLanguage(), contex),
                                    LocaleHelper.getStringWithLocaleById(R.string.ok, SharedPreferencesHelper.getSelectedLanguage(), contex));
                        } else if (error.getCode() == 633) {
                            SharedPreferencesHelper.putUsername(register_email.getText().toString());
                            SharedPreferencesHelper.putPassword(register_password.getText().toString());
                            AlertDialog alert = Helper.showAlert(contex, LocaleHelper.getStringWithLocaleById(R.string.coupon_is_not_active_title, SharedPreferencesHelper.getSelectedLanguage(), contex),
                                    LocaleHelper.getStringWithLocaleById(R.string.coupon_is_not_active_text, SharedPreferencesHelper.getSelectedLanguage(), contex),
                                    LocaleHelper.getStringWithLocaleById(R.string.ok, SharedPreferencesHelper.getSelectedLanguage(), contex));

                            if (alert != null) {
                                alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        contex.startActivity(new Intent(contex, LoginActivity.class));
                                    }
                                });
                            }
                            hideRegisterProgress();
                        } else if (error.getCode() == 632) {
                            SharedPreferencesHelper.putUsername(register_email.getText().toString());
                            SharedPreferencesHelper.putPassword(register_password.getText().toString());
                            AlertDialog alert = Helper.showAlert(contex, LocaleHelper.getStringWithLocaleById(R.string.coupon_is_not_active_title, SharedPreferencesHelper.getSelectedLanguage(), contex),
                                    LocaleHelper.getStringWithLocaleById(R.string.coupon_is_not_exist_text, SharedPreferencesHelper.getSelectedLanguage(), contex),
                                    LocaleHelper.getStringWithLocaleById(R.string.ok, SharedPreferencesHelper.getSelectedLanguage(), contex));

                            if (alert != null) {
                                alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        contex.startActivity(new Intent(contex, LoginActivity.class));
                                    }
                                });
                            }
                            hideRegisterProgress();
                        } else {
                            Helper.showAlert(contex, LocaleHelper.getStringWithLocaleById(R.string.server_error, SharedPreferencesHelper.getSelectedLanguage(), contex),
                                    LocaleHelper.getStringWithLocaleById(R.string.server_error_try_again, SharedPreferencesHelper.getSelectedLanguage(), contex),
                                    LocaleHelper.getStringWithLocaleById(R.string.ok, SharedPreferencesHelper.getSelectedLanguage(), contex));
                        }
                    } catch (Exception e) {
                        Helper.showAlert(contex, LocaleHelper.getStringWithLocaleById(R.string.server_error, SharedPreferencesHelper.getSelectedLanguage(), contex),
                                LocaleHelper.getStringWithLocaleById(R.string.server_error_try_again, SharedPreferencesHelper.getSelectedLanguage(), contex),
                                LocaleHelper.getStringWithLocaleById(R.string.ok, SharedPreferencesHelper.getSelectedLanguage(), contex));

                    }

                }
            }

            @Override
            public void onFailure(Call<UserDTO> call, Throwable t) {
                // A transport failure only hides the progress dialog and re-enables the buttons;
                // no alert is shown, so the user just sees the form become usable again.
                hideRegisterProgress();
                if (register_button != null) {
                    register_button.setEnabled(true);
                }
                if (terms_agree != null) {
                    terms_agree.setEnabled(true);
                }
                if (terms_cancel != null) {
                    terms_cancel.setEnabled(true);
                }
            }
        });

    }


    /**
     * Returns true only when the reseller info and its terms text are both non-null, after showing
     * the terms panel and wiring its buttons; returning false tells registerUser to send the
     * request right away. The keyboard is hidden first so it does not cover the panel.
     */
    private boolean showTerms(RegisterUser user, ResellerDTO config) {
        View view = this.getCurrentFocus();
        if (view != null) {
            Helper.hideKeyboard(this, view);
        }
        TextView termsTextView = findViewById(R.id.terms_text);
        terms_webview = findViewById(R.id.terms_webview);
        terms_webview.getSettings().setJavaScriptEnabled(true);
        part_terms = findViewById(R.id.part_terms);
        terms_wrapper = findViewById(R.id.terms_wrapper);

        if (config.getInfo() != null && config.getInfo().getTermsAndConditionsText() != null) {
            // The terms text is run through Helper.setTermsTextWithLinks together with the
            // WebView, and LinkMovementMethod makes the resulting links respond to taps.
            termsTextView.setText(Helper.setTermsTextWithLinks(config.getInfo().getTermsAndConditionsText(), terms_webview));
            termsTextView.setMovementMethod(LinkMovementMethod.getInstance());

            part_terms.setVisibility(View.VISIBLE);
            terms_wrapper.setVisibility(View.VISIBLE);
            terms_agree = findViewById(R.id.terms_agree);
            terms_cancel = findViewById(R.id.terms_cancel);

            // Both terms buttons are disabled to block repeat taps; the call with true skips this
            // method and sends the request, and the failure paths re-enable the buttons.
            terms_agree.setOnClickListener(view1 -> {
                terms_agree.setEnabled(false);
                terms_cancel.setEnabled(false);
                registerUser(this, user, true);
            });

            // Cancel closes the panel and re-enables the register button; submitting again opens
            // the terms once more, because the next call still passes false.
            terms_cancel.setOnClickListener(view12 -> {
                part_terms.setVisibility(View.GONE);
                terms_wrapper.setVisibility(View.GONE);
                register_button.setEnabled(true);
            });

            return true;
        } else {
            return false;
        }
    }

    /**
     * The pick is validated when the dialog is dismissed for any reason, so closing the dialog
     * also reads whatever date the picker currently shows.
     */
    public void showDatePickerDialog(View v) {
        AlertDialog dialog = Helper.showDateOfBirthDialog(this);

        dialog.setOnDismissListener(dialog1 -> {
            if (register_birth_date != null) {
                DatePicker picker = dialog.findViewById(R.id.register_birth_date_picker);
                Calendar calendar = Calendar.getInstance();
                // The cutoff is exactly one day before now, so a date of today lands after it and
                // is rejected; a rejected pick leaves the earlier birthDate in place.
                calendar.add(Calendar.DATE, -1);
                Date currentDate = calendar.getTime();
                long pickedDate = Helper.getDateFromDatePicker(picker);

                if (pickedDate > currentDate.getTime()) {
                    register_birth_date.setError(getString(R.string.invalid_value));
                    Helper.showAlert(RegisterActivity.this, LocaleHelper.getStringWithLocaleById(R.string.invalid_value, SharedPreferencesHelper.getSelectedLanguage(), RegisterActivity.this),
                            LocaleHelper.getStringWithLocaleById(R.string.invalid_value_for_birthdate, SharedPreferencesHelper.getSelectedLanguage(), RegisterActivity.this),
                            LocaleHelper.getStringWithLocaleById(R.string.ok, SharedPreferencesHelper.getSelectedLanguage(), RegisterActivity.this));
                } else {
                    birthDate = pickedDate;
                    register_birth_date.setError(null);
                    // The field shows the date formatted by DateTimeParser, while the long value
                    // in birthDate is what gets sent.
                    register_birth_date.setText(DateTimeParser.parseStartTimeyyyyMMdd(birthDate));
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back first closes a terms page opened in the WebView, then the terms panel (re-enabling
        // register), and only then starts LoginConnectActivity; super is not called, so this
        // activity is not finished here.
        if (terms_webview != null && terms_webview.getVisibility() == View.VISIBLE) {
            terms_webview.setVisibility(View.GONE);
        } else if (terms_wrapper != null && terms_wrapper.getVisibility() == View.VISIBLE) {
            part_terms.setVisibility(View.GONE);
            terms_wrapper.setVisibility(View.GONE);
            register_button.setEnabled(true);
        } else {
            startActivity(new Intent(this, LoginConnectActivity.class));
        }
    }

    @Override
    public void onAdReceivedInterface(Campaign ad) {
        // The ad is stored even when the screen is not in the foreground, but it is only played
        // and reported while the screen is visible.
        if (ad != null && ad.getInsideAd() != null) {
            mActiveInsideAd = ad.getInsideAd();
            if (!AppController.isActivityVisible()) { //don't show ad if screen is not visible
                return;
            }
            CampaignAnalytics.sendRequestCampaign("Social Login", mActiveInsideAd);
            // The start delay is forced to 0 so the ad plays at once; the second argument to
            // showAd is 0 for a muted ad and 1 otherwise.
            mActiveInsideAd.setStartAfterSeconds(0); //set 0 seconds always
            mCampaignView.showAd(mActiveInsideAd, mActiveInsideAd.isMuteInsideAd() ? 0 : 1);
            // addJavascriptInterface exposes a WebAppInterface to the ad page's scripts as the
            // global object named "Android", for example Android.startAd().
            mCampaignView.getAdPlayerView().addJavascriptInterface(new WebAppInterface(this), "Android");
        }
    }

    @Override
    public void adReady() {
        // Posted to the UI thread so the container can be shown whatever thread calls adReady; the
        // analytics event is sent only if an inside ad has been stored.
        runOnUiThread(() -> mCampaignView.getContainerView().setVisibility(View.VISIBLE));
        if (mActiveInsideAd != null) {
            new FirebaseAnalyticsBundleBuilder().sendSegmentAdDisplayed(SharedPreferencesHelper.getGeneratedSessionId(), null, null, null, null, null,
                    null, mActiveInsideAd.getId(), mActiveInsideAd.getName(), mActiveInsideAd.getDurationInSeconds(),
                    "register", mActiveInsideAd.getType());
        }
    }

    /**
     * The remaining player callbacks leave their events unhandled.
     */
    @Override
    public void adError(String message) {

    }

    @Override
    public void adCompleted() {

    }

    @Override
    public void adVolumeChanged(int volumeLevel) {

    }

    @Override
    public void adClicked() {

    }

    @Override
    public void adSkipped() {

    }

    @Override
    public void adSkippable() {

    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the ad player WebView's state only when the campaign view has a player;
        // onRestoreInstanceState mirrors this check.
        if (mCampaignView.getAdPlayerView() != null) {
            mCampaignView.getAdPlayerView().saveState(outState);
        }
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (mCampaignView.getAdPlayerView() != null) {
            mCampaignView.getAdPlayerView().restoreState(savedInstanceState);
        }
    }

    public class WebAppInterface {
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(Context c) {
            // Used only by learnMore to build the intent for WebViewActivity.
            mContext = c;
        }

        @JavascriptInterface
        public void startAd() {
            // The impression is recorded and the views shown on the UI thread, while the two
            // analytics events are sent directly from the bridge thread.
            if (mCampaignView != null) {
                runOnUiThread(() -> {
                    RetrofitTasks.putInsideAdImpression(mActiveInsideAd.getId());
                    mCampaignView.setVisibility(View.VISIBLE);
                    mCampaignView.getAdPlayerView().setVisibility(View.VISIBLE);
                });
                FirebaseAnalyticsBundleBuilder firebaseAnalyticsBundleBuilder = new FirebaseAnalyticsBundleBuilder()
                        .appendAction(AnalyticsConstants.ACTION_SUCCESS)
                        .appendContentID(mActiveInsideAd.getId())
                        .appendContentName(mActiveInsideAd.getName());
                firebaseAnalyticsBundleBuilder.appendContentType(AnalyticsConstants.CONTENT_TYPE_INSIDE_AD);
                firebaseAnalyticsBundleBuilder.buildAndSend(AnalyticsConstants.EVENT_CONTENT_INSIDE_AD);
                new FirebaseAnalyticsBundleBuilder().sendSegmentAdDisplayed(SharedPreferencesHelper.getGeneratedSessionId(), null, null, null, null, null,
                        null, mActiveInsideAd.getId(), mActiveInsideAd.getName(), mActiveInsideAd.getDurationInSeconds(),
                        "register", mActiveInsideAd.getType());
            }
        }

        @JavascriptInterface
        public void adError() {
            // Gives the form a weight of 5 and the ad wrapper a height of 0 with weight 0, so the
            // form fills all the space the LinearLayout parent shares out by weight; an error
            // analytics event follows.
            mCampaignView.post(() -> {
                if (register_form_wrapper != null && register_ads_wrapper != null) {
                    LinearLayout.LayoutParams formLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 5.0f);
                    register_form_wrapper.setLayoutParams(formLayoutParams);
                    LinearLayout.LayoutParams adsWrapperParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0f);
                    register_ads_wrapper.setLayoutParams(adsWrapperParams);
                }
            });
            FirebaseAnalyticsBundleBuilder firebaseAnalyticsBundleBuilder = new FirebaseAnalyticsBundleBuilder()
                    .appendAction(AnalyticsConstants.ACTION_ERROR)
                    .appendContentID(mActiveInsideAd.getId())
                    .appendContentName(mActiveInsideAd.getName());
            firebaseAnalyticsBundleBuilder.appendContentType(AnalyticsConstants.CONTENT_TYPE_INSIDE_AD);
            firebaseAnalyticsBundleBuilder.buildAndSend(AnalyticsConstants.EVENT_CONTENT_INSIDE_AD);
        }

        @JavascriptInterface
        public void stopAd() {
            // Collapses the ad area in the same way as adError, but sends no analytics.
            mCampaignView.post(() -> {
                if (register_form_wrapper != null && register_ads_wrapper != null) {
                    LinearLayout.LayoutParams formLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 5.0f);
                    register_form_wrapper.setLayoutParams(formLayoutParams);
                    LinearLayout.LayoutParams adsWrapperParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0f);
                    register_ads_wrapper.setLayoutParams(adsWrapperParams);
                }
            });
        }

        @JavascriptInterface
        public void sound(int value) {
            // The volume value the page reports is only logged.
            Logger.log("JavascriptInterface sound " + value);
        }

        @JavascriptInterface
        public void learnMore(String url) {
            Logger.log("JavascriptInterface learnMore " + url);
            // Opens the link the ad page passes in WebViewActivity, then records a learn-more
            // event tagged with the ad and the register screen.
            startActivity(WebViewActivity.createIntent(mContext, url));
            new FirebaseAnalyticsBundleBuilder().appendId(mActiveInsideAd.getId())
                    .appendType(mActiveInsideAd.getType()).appendClickActionURL(url).appendScreen(AnalyticsConstants.SCREEN_REGISTER)
                    .buildAndSend(AnalyticsConstants.EVENT_LEARN_MORE);
        }
    }
}
