/*
 * Retrofit callback that reacts only to failure, showing a short toast in the owner activity; a
 * response of any kind, including an error status, is ignored.
 */
package com.garrilin.streannott.activity.players;

import android.os.Build;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.garrilin.streannott.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class ResourcesErrorCallback implements Callback<Object> {
    final LivePlayerWithAdsActivity owner;

    ResourcesErrorCallback(LivePlayerWithAdsActivity _owner) {
        owner = _owner;
    }

    @Override
    public void onResponse(@NonNull Call<Object> call, @NonNull Response<Object> response) {

    }

    @Override
    public void onFailure(@NonNull Call<Object> call, @NonNull Throwable t) {
        // Only API level 23 (Marshmallow) and older show the message; newer devices fail silently.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            Toast.makeText(owner, owner.getString(R.string.cannot_see_resources), Toast.LENGTH_SHORT).show();
        }
    }
}
