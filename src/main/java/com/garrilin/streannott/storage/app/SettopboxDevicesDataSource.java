/*
 * Writes the set-top-box list to shared preferences inside a deferred Completable.
 */
package com.garrilin.streannott.storage.app;

import com.garrilin.streannott.model.SettopboxDevicesDTO;
import com.garrilin.streannott.util.SharedPreferencesHelper;

import io.reactivex.Completable;

public class SettopboxDevicesDataSource {

    /**
     * Stores the known set-top-box makers, replacing the previous list.
     */
    public Completable insertDevice(SettopboxDevicesDTO... devices) {
        // Nothing is written until the Completable is subscribed.
        return Completable.fromAction(() -> SharedPreferencesHelper.putSettopboxDevices(devices));
    }
}
