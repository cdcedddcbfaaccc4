/*
 * Sends a password-grant login through the app's API interface on a background thread. It turns
 * the token's relative lifetime into an absolute expiry time, then reports success or failure to
 * the creating Context on the main thread.
 */
package com.garrilin.streannott.oauth;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.garrilin.streannott.application.AppController;
import com.garrilin.streannott.model.Token;

import java.io.IOException;

import retrofit2.Response;

/**
 * OAuth password login. Run with {username, password}; the Context that created it is told the
 * result on the main thread through TokenListener.
 */
public class Login extends AsyncTask<String, Void, Token> {

    private static final String TAG = Login.class.getSimpleName();
    public static final String CLIENT_ID = "YOUR_APP_ID";

    public interface TokenListener {
        void tokenResponse(Token token);

        void tokenError();
    }

    private final TokenListener listener;

    public Login(Context context) {
        // The Context must implement TokenListener, or construction throws ClassCastException.
        this.listener = (TokenListener) context;
    }

    @Override
    protected Token doInBackground(String... credentials) {
        try {
            // execute() blocks, so it runs only inside doInBackground; fewer than two credentials
            // throws ArrayIndexOutOfBoundsException.
            Response<Token> response = AppController.getInstance().getApiInterface()
                    .login("password", credentials[0], credentials[1], CLIENT_ID).execute();
            Token token = response.isSuccessful() ? response.body() : null;
            if (token != null) {
                // expires_in is in seconds. For example, 3600 gives an expiry of now plus
                // 3,600,000 ms.
                token.setExpires_at(System.currentTimeMillis() + token.getExpires_in() * 1000);
            }
            return token;
        } catch (IOException e) {
            Log.e(TAG, "login failed", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Token token) {
        // A null token covers an error status, an empty body and an IOException alike.
        if (token != null) {
            listener.tokenResponse(token);
        } else {
            listener.tokenError();
        }
    }
}
