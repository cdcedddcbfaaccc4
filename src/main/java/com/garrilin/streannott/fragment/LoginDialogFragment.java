/*
 * Collects a username and password in a dialog that cannot be cancelled, and signs in through
 * Login, whose answer reaches this fragment through TokenContext. The stored credentials prefill
 * both fields. The sign-in button gets its own click listener once the dialog is shown, and that
 * listener calls login, which opens the progress dialog held in pd before Login runs.
 * tokenResponse hands the token, the credentials and pd to LoginActivity.signedIn, while
 * tokenError closes pd and shows the sign-in error.
 */
package com.garrilin.streannott.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.garrilin.streannott.R;
import com.garrilin.streannott.activity.LoginActivity;
import com.garrilin.streannott.model.Token;
import com.garrilin.streannott.oauth.Login;
import com.garrilin.streannott.util.ConnectionHelper;
import com.garrilin.streannott.util.SharedPreferencesHelper;

/**
 * Set-top-box sign-in over the splash. It signs in and moves on by itself, through the same steps
 * as LoginActivity.
 */
public class LoginDialogFragment extends DialogFragment implements Login.TokenListener {

    private EditText login_username;
    private EditText login_password;
    private ProgressDialog pd;

    /**
     * The framework recreates fragments through a public no-argument constructor, so this one has
     * to stay.
     */
    public LoginDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_login_dialog, null);
        login_username = view.findViewById(R.id.login_username);
        login_password = view.findViewById(R.id.login_password);
        login_username.setText(SharedPreferencesHelper.getUsername());
        login_password.setText(SharedPreferencesHelper.getPassword());

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.screen_title_login)
                .setView(view)
                .setPositiveButton(R.string.screen_sign_in, null)
                .create();
        // Its own listener keeps the dialog open until the sign-in has moved on.
        dialog.setOnShowListener(d -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> login());
        });
        // Back and outside taps leave the dialog open, so the user cannot skip signing in this
        // way.
        setCancelable(false);
        return dialog;
    }

    private void login() {
        // Without a connection no progress is shown and Login is not started; the network dialog
        // appears and the sign-in dialog stays open for another try.
        if (ConnectionHelper.isConnectedToInternet(getActivity())) {
            pd = LoginActivity.showLoginProgress(getActivity());
            // The username is trimmed but the password is sent as typed. tokenResponse reads both
            // fields again, so it sees them as they are when the answer arrives.
            new Login(new TokenContext(getActivity(), this)).execute(login_username.getText().toString().trim(), login_password.getText().toString());
        } else {
            ConnectionHelper.showNetworkProblemDialog(getActivity());
        }
    }

    @Override
    public void tokenResponse(Token token) {
        LoginActivity.signedIn(getActivity(), pd, login_username.getText().toString().trim(), login_password.getText().toString(), token);
    }

    @Override
    public void tokenError() {
        // pd is set only in login, so this guards an error that arrives before any progress dialog
        // exists.
        if (pd != null)
            pd.dismiss();
        LoginActivity.showSignInError(getActivity());
    }

    /**
     * Login reports to the Context that created it; this one hands the answer on to the dialog.
     */
    private static class TokenContext extends ContextWrapper implements Login.TokenListener {

        /**
         * The dialog fragment, to which both answers are forwarded unchanged.
         */
        private final Login.TokenListener listener;

        TokenContext(Context base, Login.TokenListener listener) {
            super(base);
            this.listener = listener;
        }

        @Override
        public void tokenResponse(Token token) {
            listener.tokenResponse(token);
        }

        @Override
        public void tokenError() {
            listener.tokenError();
        }
    }
}
