/*
 * Holds orientation permissions per device class plus the chosen layout, read through getters
 * only; Boolean wrappers keep null (no restriction) distinct from false.
 */
package com.garrilin.streannott.model.reseller;

import com.garrilin.streannott.model.content.AppLayout;

import java.io.Serializable;

/**
 * Layout settings of the app; null means no restriction.
 */
public class ApplicationLayoutDTO implements Serializable {

    private Boolean allowLandscapePhones;
    private Boolean allowLandscapeTablets;
    private AppLayout appLayout;

    public Boolean getAllowLandscapePhones() {
        return allowLandscapePhones;
    }

    public Boolean getAllowLandscapeTablets() {
        return allowLandscapeTablets;
    }

    public AppLayout getAppLayout() {
        return appLayout;
    }
}
