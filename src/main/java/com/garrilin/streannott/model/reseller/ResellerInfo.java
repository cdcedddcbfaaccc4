package com.garrilin.streannott.model.reseller;

import java.io.Serializable;

/**
 * Texts of the reseller; the terms may hold links.
 */
public class ResellerInfo implements Serializable {

    private String termsAndConditionsText;

    public String getTermsAndConditionsText() {
        return termsAndConditionsText;
    }
}
