package com.garrilin.streannott.model.reseller;

import java.io.Serializable;

/**
 * A plan of the shop. paymentType is "subscription" or a one-time payment; currency may be empty,
 * in which case the reseller's currency applies.
 */
public class PackagePlan implements Serializable {

    private String id;
    private String googleInAppProductId;
    private boolean isForSale;
    private boolean purchasedByUser;
    private Double price;
    private PackagePlanInfo packagePlanInfo;
    private String paymentType;
    private String currency;

    public String getId() {
        return id;
    }

    public String getGoogleInAppProductId() {
        return googleInAppProductId;
    }

    public boolean getIsForSale() {
        return isForSale;
    }

    public boolean isPurchasedByUser() {
        return purchasedByUser;
    }

    public void setPurchased(boolean purchased) {
        this.purchasedByUser = purchased;
    }

    public Double getPrice() {
        return price;
    }

    public PackagePlanInfo getPackagePlanInfo() {
        return packagePlanInfo;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public String getCurrency() {
        return currency;
    }
}
