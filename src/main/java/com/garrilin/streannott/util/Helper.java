package com.garrilin.streannott.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.garrilin.streannott.R;
import com.garrilin.streannott.activity.ShopActivity;
import com.garrilin.streannott.application.AppController;
import com.garrilin.streannott.campaign.inside_ad.model.InsideAd;
import com.garrilin.streannott.model.reseller.BasicResellerDTO;
import com.garrilin.streannott.storage.app.AppDatabaseProvider;
import com.squareup.picasso.Picasso;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Helper {

    private static final String NOTIFICATION_CHANNEL_ID = "default";
    private static final int GRID_COLUMN_WIDTH_DP = 140;

    // ---- dialogs ----

    /**
     * Shows a cancelable alert whose button closes it. Returns null when the screen is closing.
     */
    public static AlertDialog showAlert(Context context, String title, String message, String okText) {
        return showMessageDialog(context, title, message, okText, true);
    }

    /**
     * Like showAlert, but only its button closes it (callers give the button their own action).
     */
    public static AlertDialog showOnlyAlert(Context context, String title, String message, String okText) {
        return showMessageDialog(context, title, message, okText, false);
    }

    private static AlertDialog showMessageDialog(Context context, String title, String message, String okText, boolean cancelable) {
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return null;
        }
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(okText, null)
                .create();
        dialog.show();
        return dialog;
    }

    /**
     * A shown dialog with a date picker (id register_birth_date_picker). Only OK closes it, and
     * the caller reads the picked date in its dismiss listener.
     */
    public static AlertDialog showDateOfBirthDialog(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.util_dialog_date_of_birth, null);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.util_date_of_birth_title)
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, null)
                .create();
        dialog.show();
        return dialog;
    }

    /**
     * The picked day at local midnight, in epoch milliseconds.
     */
    public static long getDateFromDatePicker(DatePicker picker) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
        return calendar.getTimeInMillis();
    }

    /**
     * A shown dialog with the old, new and repeated new password fields. The caller replaces the
     * positive button's listener with its own check.
     */
    public static AlertDialog showChangePasswordDialog(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.util_dialog_change_password, null);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.util_change_password_title)
                .setView(view)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.show();
        return dialog;
    }

    /**
     * Tells the user the content needs a plan. When the reseller has a shop (the "shop" app
     * setting), its button opens the shop. With showMessageForVoucher the message also points to
     * voucher codes; cancelable decides whether Back and outside taps close it.
     */
    public static void showAlertNoAccess(Context context, String message, boolean showMessageForVoucher, boolean cancelable) {
        String text = showMessageForVoucher ? message + "\n\n" + context.getString(R.string.util_voucher_hint) : message;
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(text)
                .setCancelable(cancelable);
        if (AppDatabaseProvider.provideAppSettingsDataSource().getAppSetting("shop") != null) {
            builder.setPositiveButton(R.string.util_go_to_shop,
                    (dialog, which) -> context.startActivity(new Intent(context, ShopActivity.class)));
            builder.setNegativeButton(R.string.cancel, null);
        } else {
            builder.setPositiveButton(R.string.ok, null);
        }
        builder.show();
    }

    // ---- forms ----

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The reseller's logo for the action bar, or the app name when there is no logo. showTitle
     * adds the screen title; centered puts the view in the middle of the bar.
     */
    public static View createActionBarCustomView(Activity activity, boolean showTitle, boolean centered) {
        View view = LayoutInflater.from(activity).inflate(R.layout.util_action_bar_custom, null);
        ImageView logo = view.findViewById(R.id.util_action_bar_logo);
        TextView title = view.findViewById(R.id.util_action_bar_title);

        BasicResellerDTO reseller = AppDatabaseProvider.provideBasicResellerDataSource().getBasicReseller();
        String logoUrl = reseller != null ? reseller.getLogo() : null;
        if (!TextUtils.isEmpty(logoUrl)) {
            Picasso.get().load(logoUrl).into(logo);
        } else {
            logo.setVisibility(View.GONE);
        }
        if (showTitle) {
            title.setText(activity.getTitle());
            title.setVisibility(View.VISIBLE);
        } else if (TextUtils.isEmpty(logoUrl)) {
            title.setText(R.string.app_name);
            title.setVisibility(View.VISIBLE);
        }
        view.setLayoutParams(new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                centered ? Gravity.CENTER : Gravity.START | Gravity.CENTER_VERTICAL));
        return view;
    }

    /**
     * Poll answers keyed by each field's tag (the question id): the selected spinner item or the
     * typed text. Returns null, after telling the user, when a required question is unanswered;
     * an empty map when there are no poll fields.
     */
    public static Map<String, String> getUserAnswers(Context context, List<Spinner> spinners, List<EditText> editTexts, List<String> requiredIds) {
        Map<String, String> answers = new HashMap<>();
        if (spinners != null) {
            for (Spinner spinner : spinners) {
                Object item = spinner.getSelectedItem();
                answers.put(String.valueOf(spinner.getTag()), item != null ? item.toString() : "");
            }
        }
        if (editTexts != null) {
            for (EditText editText : editTexts) {
                answers.put(String.valueOf(editText.getTag()), editText.getText().toString().trim());
            }
        }
        if (requiredIds != null) {
            for (String id : requiredIds) {
                if (TextUtils.isEmpty(answers.get(id))) {
                    Toast.makeText(context, R.string.util_answer_required, Toast.LENGTH_SHORT).show();
                    return null;
                }
            }
        }
        return answers;
    }

    /**
     * Two-letter country code (ISO 3166) of the SIM, else of the network, else of the locale.
     */
    public static String getCountryCode(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = null;
        if (telephony != null) {
            iso = telephony.getSimCountryIso();
            if (TextUtils.isEmpty(iso)) {
                iso = telephony.getNetworkCountryIso();
            }
        }
        if (TextUtils.isEmpty(iso)) {
            iso = Locale.getDefault().getCountry();
        }
        return iso.toUpperCase(Locale.US);
    }

    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The terms text (HTML or plain text with web addresses) whose links open inside the given
     * WebView and make it visible.
     */
    public static CharSequence setTermsTextWithLinks(String termsText, WebView webView) {
        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(termsText.replaceAll("(\r\n|\n)", "<br />")));
        if (text.getSpans(0, text.length(), URLSpan.class).length == 0) {
            Linkify.addLinks(text, Linkify.WEB_URLS);
        }
        webView.setWebViewClient(new WebViewClient());
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            String url = span.getURL();
            text.removeSpan(span);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    webView.loadUrl(url);
                    webView.setVisibility(View.VISIBLE);
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }

    // ---- device and app ----

    /**
     * "stb" for a TV device, "tablet" for a screen at least 600dp wide, else "phone".
     */
    public static String getDeviceKind(Context context) {
        if (checkIfSTB(context)) {
            return "stb";
        }
        if (context.getResources().getConfiguration().smallestScreenWidthDp >= 600) {
            return "tablet";
        }
        return "phone";
    }

    public static boolean checkIfSTB(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    /**
     * Whether an activity of this class is alive: the given context itself when it is one,
     * otherwise any task of the app that shows it.
     */
    @SuppressWarnings("deprecation")
    public static boolean isActivityRunning(Class<?> activityClass, Context context) {
        if (activityClass.isInstance(context)) {
            Activity activity = (Activity) context;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        for (ActivityManager.RunningTaskInfo task : manager.getRunningTasks(Integer.MAX_VALUE)) {
            if ((task.topActivity != null && activityClass.getName().equals(task.topActivity.getClassName()))
                    || (task.baseActivity != null && activityClass.getName().equals(task.baseActivity.getClassName()))) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionCode : 0;
    }

    public static String getApplicationVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null && info.versionName != null ? info.versionName : "";
    }

    public static String getApplicationPackageName(Context context) {
        return context.getPackageName();
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logError("Helper", e);
            return null;
        }
    }

    /**
     * The device id sent to the backend: the Android id, or, where there is none, an id derived
     * from the device model and the app (stable across launches).
     */
    public static String getMacAdress(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            id = UUID.nameUUIDFromBytes((Build.MANUFACTURER + Build.MODEL + context.getPackageName()).getBytes()).toString();
        }
        return id;
    }

    /**
     * Switches the app's resources to the language and returns a context in that language.
     */
    @SuppressWarnings("deprecation")
    public static Context changeLocale(Context context, String languageCode) {
        if (TextUtils.isEmpty(languageCode)) {
            return context;
        }
        Locale locale = LocaleHelper.toLocale(languageCode);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        return context.createConfigurationContext(config);
    }

    // ---- formatting ----

    /**
     * "10" for a whole price, "9.99" otherwise.
     */
    public static String convertPrice(Double price) {
        if (price == null) {
            return "0";
        }
        if (price == Math.floor(price)) {
            return String.valueOf(price.longValue());
        }
        return String.format(Locale.US, "%.2f", price);
    }

    /**
     * As many poster columns as fit the screen width, at least two.
     */
    public static int calculateColumnsLayoutGrid(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int columns = (int) (metrics.widthPixels / metrics.density / GRID_COLUMN_WIDTH_DP);
        return Math.max(2, columns);
    }

    /**
     * "1h 05min" or "45min".
     */
    public static String convertTimeForMovie(int durationMs) {
        long minutes = TimeUnit.MILLISECONDS.toMinutes(durationMs);
        long hours = minutes / 60;
        minutes = minutes % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%dh %02dmin", hours, minutes);
        }
        return String.format(Locale.US, "%dmin", minutes);
    }

    // ---- ads ----

    /**
     * The inside-ad player page for the ad, with the ad's id, type, media URL, duration, mute flag
     * and the app language as query parameters. Without a known player page, the ad's own URL.
     */
    public static String prepareWebViewAdURL(Context context, InsideAd ad) {
        String playerUrl = AppController.getInsideAdUrl();
        if (TextUtils.isEmpty(playerUrl)) {
            return ad.getUrl() != null ? ad.getUrl() : "";
        }
        return Uri.parse(playerUrl).buildUpon()
                .appendQueryParameter("id", ad.getId())
                .appendQueryParameter("type", ad.getType())
                .appendQueryParameter("url", ad.getUrl())
                .appendQueryParameter("duration", String.valueOf(ad.getDurationInSeconds()))
                .appendQueryParameter("muted", String.valueOf(ad.isMuteInsideAd()))
                .appendQueryParameter("lang", SharedPreferencesHelper.getSelectedLanguage(context))
                .build().toString();
    }

    /**
     * The VAST tag with its macros ([timestamp], [cachebusting], [client_ip], [ip],
     * [description_url], [app_bundle], any case) replaced by URL-encoded values.
     */
    public static String populateVASTURL(Context context, String adTagUrl, String clientIp, String descriptionUrl) {
        if (adTagUrl == null) {
            return "";
        }
        Map<String, String> macros = new HashMap<>();
        String now = String.valueOf(System.currentTimeMillis());
        macros.put("timestamp", now);
        macros.put("cachebusting", now);
        macros.put("client_ip", clientIp);
        macros.put("ip", clientIp);
        macros.put("description_url", descriptionUrl);
        macros.put("app_bundle", context.getPackageName());

        String url = adTagUrl;
        for (Map.Entry<String, String> macro : macros.entrySet()) {
            String value = macro.getValue() != null ? Uri.encode(macro.getValue()) : "";
            url = Pattern.compile(Pattern.quote("[" + macro.getKey() + "]"), Pattern.CASE_INSENSITIVE)
                    .matcher(url).replaceAll(Matcher.quoteReplacement(value));
        }
        return url;
    }

    // ---- notifications ----

    /**
     * Sets the launcher icon badge through the badge broadcast that launchers with badges listen
     * to.
     */
    public static void setBadge(Context context, int count) {
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent != null && launchIntent.getComponent() != null) {
            intent.putExtra("badge_count_class_name", launchIntent.getComponent().getClassName());
        }
        context.sendBroadcast(intent);
    }

    /**
     * Creates the "default" notification channel with the given sound (Android 8 and later).
     */
    public static void initChannels(Context context, Uri sound) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                context.getString(R.string.util_notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
        channel.setSound(sound, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        channel.setShowBadge(true);
        manager.createNotificationChannel(channel);
    }
}
