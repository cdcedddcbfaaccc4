package com.garrilin.streannott.campaign;

/**
 * Holds the callback through which a screen showing a campaign is told to show or hide it.
 */
public class CampaignFragment {

    public interface CampaignCallback {
        void show();

        void hide();
    }
}
