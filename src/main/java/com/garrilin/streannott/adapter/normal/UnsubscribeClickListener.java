/*
 * Click handler for a purchased subscription's cancel button; it keeps the plan it was created for
 * and passes that plan's id to ShopAdapter.unsubscribe.
 */
package com.garrilin.streannott.adapter.normal;

import android.view.View;

import com.garrilin.streannott.model.reseller.PackagePlan;

class UnsubscribeClickListener implements View.OnClickListener {

    final ShopAdapter shopAdapter;
    final PackagePlan plan;

    UnsubscribeClickListener(ShopAdapter shopAdapter, PackagePlan item) {
        this.shopAdapter = shopAdapter;
        this.plan = item;
    }

    @Override
    public void onClick(View v) {
        shopAdapter.unsubscribe(plan.getId());
    }
}
