package com.garrilin.streannott.storage.user;

/**
 * Local data sources of the logged-in user and the token, over the one store of
 * SharedPreferencesHelper.
 */
public class UserDatabaseProvider {

    public static UserDataSource provideUserDataSource() {
        return new UserDataSource();
    }

    public static TokenDataSource provideTokenDataSource() {
        return new TokenDataSource();
    }
}
