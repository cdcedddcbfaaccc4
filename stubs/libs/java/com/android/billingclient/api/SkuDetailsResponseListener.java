// Stand-in for Play Billing 2.x SkuDetailsResponseListener: receives the details of the queried SKUs.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
