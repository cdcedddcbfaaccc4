package com.garrilin.streannott.storage.app;

import com.garrilin.streannott.model.reseller.ApplicationLayoutDTO;
import com.garrilin.streannott.util.SharedPreferencesHelper;

public class ApplicationLayoutDataSource {

    /**
     * The stored app layout, or null before it was first loaded.
     */
    public ApplicationLayoutDTO getApplicationLayout() {
        return SharedPreferencesHelper.getApplicationLayout();
    }
}
