package com.garrilin.streannott.model.user;

import com.garrilin.streannott.model.reseller.PackagePlan;

import java.io.Serializable;

/**
 * A service (subscription) of the user and the plan it was bought from.
 */
public class ServiceDTO implements Serializable {

    private String id;
    private PackagePlan packagePlan;

    public String getId() {
        return id;
    }

    public PackagePlan getPackagePlan() {
        return packagePlan;
    }
}
