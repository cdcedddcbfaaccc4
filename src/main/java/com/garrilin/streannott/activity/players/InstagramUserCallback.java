/*
 * Retrofit callback for an Instagram user request made by the player activity. onResponse takes no
 * action, so only a failed call has an effect: it writes the error and its throwable through the
 * app's Logger.
 */
package com.garrilin.streannott.activity.players;

import androidx.annotation.NonNull;

import com.garrilin.streannott.model.instagram.InstagramUserResponse;
import com.garrilin.streannott.util.Logger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class InstagramUserCallback implements Callback<InstagramUserResponse> {
    final LivePlayerWithAdsActivity owner;

    InstagramUserCallback(LivePlayerWithAdsActivity _owner) {
        owner = _owner;
    }

    @Override
    public void onResponse(@NonNull Call<InstagramUserResponse> call, @NonNull Response<InstagramUserResponse> response) {

    }

    @Override
    public void onFailure(@NonNull Call<InstagramUserResponse> call, @NonNull Throwable t) {
        Logger.logError("getApplicationLayout  erroe ", t);
    }
}
