package com.garrilin.streannott.campaign.model;

import com.garrilin.streannott.campaign.inside_ad.model.InsideAd;
import com.garrilin.streannott.campaign.inside_poll.model.Poll;

import java.io.Serializable;

/**
 * The active campaign of a placement: an ad, a poll, or both (the higher weight is shown).
 */
public class Campaign implements Serializable {

    private InsideAd insideAd;
    private Poll insidePoll;

    public InsideAd getInsideAd() {
        return insideAd;
    }

    public Poll getInsidePoll() {
        return insidePoll;
    }
}
