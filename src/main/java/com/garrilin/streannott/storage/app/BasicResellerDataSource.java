package com.garrilin.streannott.storage.app;

import com.garrilin.streannott.model.reseller.BasicResellerDTO;
import com.garrilin.streannott.util.SharedPreferencesHelper;

public class BasicResellerDataSource {

    /**
     * The basic reseller stored by SharedPreferencesHelper.putResellerBasic, or null.
     */
    public BasicResellerDTO getBasicReseller() {
        return SharedPreferencesHelper.getResellerBasic();
    }
}
