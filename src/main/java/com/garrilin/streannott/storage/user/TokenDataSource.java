package com.garrilin.streannott.storage.user;

import com.garrilin.streannott.model.Token;
import com.garrilin.streannott.util.SharedPreferencesHelper;

import io.reactivex.Flowable;

public class TokenDataSource {

    /**
     * Emits the stored token once, or completes empty when there is none.
     */
    public Flowable<Token> getToken() {
        Token token = SharedPreferencesHelper.getToken();
        return token == null ? Flowable.empty() : Flowable.just(token);
    }
}
