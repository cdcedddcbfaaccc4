package com.garrilin.streannott.model.reseller;

import java.io.Serializable;

/**
 * One app setting of the reseller, looked up by its key (for example "shop").
 */
public class AppSetting implements Serializable {

    private String key;
    private String value;

    public String getKey() {
        return key;
    }
}
