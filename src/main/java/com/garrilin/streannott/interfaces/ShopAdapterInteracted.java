package com.garrilin.streannott.interfaces;

/**
 * A paid plan of the shop list was tapped; plan is its PackagePlan.
 */
public interface ShopAdapterInteracted {

    void buy(Object plan);
}
