// Stand-in for Play Billing 2.x ConsumeResponseListener: told whether a purchase was consumed.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
