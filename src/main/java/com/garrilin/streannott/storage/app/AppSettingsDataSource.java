/*
 * Finds one app setting by key inside the full reseller JSON kept by SharedPreferencesHelper. It
 * walks the raw "appSettings" array and turns only the matching entry into an AppSetting.
 */
package com.garrilin.streannott.storage.app;

import com.garrilin.streannott.model.reseller.AppSetting;
import com.garrilin.streannott.util.SharedPreferencesHelper;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class AppSettingsDataSource {

    /**
     * The setting with this key from the stored full reseller's "appSettings" list, or null.
     */
    public AppSetting getAppSetting(String key) {
        JsonObject reseller = SharedPreferencesHelper.getFullResellerJson();
        // A missing stored reseller, a missing list or a list that is not an array all give null.
        if (reseller == null || !reseller.has("appSettings") || !reseller.get("appSettings").isJsonArray()) {
            return null;
        }
        for (JsonElement setting : reseller.getAsJsonArray("appSettings")) {
            // Each entry must be a JSON object, or getAsJsonObject throws IllegalStateException;
            // entries without a key are skipped.
            JsonElement settingKey = setting.getAsJsonObject().get("key");
            if (settingKey != null && key.equals(settingKey.getAsString())) {
                // The first match wins if keys repeat.
                return new Gson().fromJson(setting, AppSetting.class);
            }
        }
        return null;
    }
}
