package com.garrilin.streannott.interfaces;

import com.garrilin.streannott.campaign.model.Campaign;

/**
 * Receives the active campaign of a placement, or null when there is none.
 */
public interface OnAdReceivedInterface {

    void onAdReceivedInterface(Campaign campaign);
}
