package com.garrilin.streannott.model.reseller;

import java.io.Serializable;

/**
 * Name and description of a package plan.
 */
public class PackagePlanInfo implements Serializable {

    private String name;
    private String description;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
