package com.garrilin.streannott.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;

import com.garrilin.streannott.R;
import com.garrilin.streannott.background.retrofit.RetrofitTasks;
import com.garrilin.streannott.model.Token;
import com.garrilin.streannott.oauth.Login;
import com.garrilin.streannott.util.ConnectionHelper;
import com.garrilin.streannott.util.Helper;
import com.garrilin.streannott.util.LocaleHelper;
import com.garrilin.streannott.util.SharedPreferencesHelper;

/**
 * Sign-in with a username and password, pre-filled with the saved credentials. It takes the
 * splash's path: the OAuth login, then the user, services and reseller are loaded and the next
 * screen is opened by RetrofitTasks. The set-top-box LoginDialogFragment shares the static steps.
 */
public class LoginActivity extends BaseActivity implements Login.TokenListener {

    private EditText login_username;
    private EditText login_password;
    private ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        login_username = findViewById(R.id.login_username);
        login_password = findViewById(R.id.login_password);

        login_username.setText(SharedPreferencesHelper.getUsername());
        login_password.setText(SharedPreferencesHelper.getPassword());
        // The progress dialog, not cancelable, keeps the button from a second tap meanwhile.
        findViewById(R.id.login_button).setOnClickListener(v -> {
            if (ConnectionHelper.isConnectedToInternet(this)) {
                pd = showLoginProgress(this);
                new Login(this).execute(login_username.getText().toString().trim(), login_password.getText().toString());
            } else {
                ConnectionHelper.showNetworkProblemDialog(this);
            }
        });
    }

    @Override
    public void tokenResponse(Token token) {
        signedIn(this, pd, login_username.getText().toString().trim(), login_password.getText().toString(), token);
    }

    @Override
    public void tokenError() {
        if (pd != null)
            pd.dismiss();
        showSignInError(this);
    }

    public static ProgressDialog showLoginProgress(Context context) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.login_dialog_title) + ". " + context.getString(R.string.login_dialog_text));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
        return progressDialog;
    }

    /**
     * Stores the credentials and the token, then loads the user, services and reseller; that task
     * dismisses the progress, opens the next screen and finishes the activity.
     */
    public static void signedIn(Activity activity, ProgressDialog progressDialog, String username, String password, Token token) {
        SharedPreferencesHelper.putUsername(username);
        SharedPreferencesHelper.putPassword(password);
        SharedPreferencesHelper.putToken(token);
        RetrofitTasks.getUserAndUserServicesAndResellerOnLogin(activity, progressDialog, null);
    }

    public static void showSignInError(Context context) {
        String language = SharedPreferencesHelper.getSelectedLanguage();
        Helper.showAlert(context, LocaleHelper.getStringWithLocaleById(R.string.invalid_parameters_title, language, context),
                LocaleHelper.getStringWithLocaleById(R.string.invalid_parameters, language, context),
                LocaleHelper.getStringWithLocaleById(R.string.ok, language, context));
    }
}
