package com.garrilin.streannott.storage.user;

import com.garrilin.streannott.model.user.UserDTO;
import com.garrilin.streannott.util.SharedPreferencesHelper;

import io.reactivex.Completable;

public class UserDataSource {

    /**
     * The stored user, or null when nobody is logged in.
     */
    public UserDTO getUser() {
        return SharedPreferencesHelper.getUser();
    }

    public Completable insertUser(UserDTO user) {
        return Completable.fromAction(() -> SharedPreferencesHelper.putUser(user));
    }
}
