package com.garrilin.streannott.campaign.inside_ad.model;

import java.io.Serializable;

/**
 * An inside ad. type is "vast", "local_video", "selfie_ad", "local_image" or "affiliate_banners";
 * url is the VAST tag, the media or the affiliate page accordingly; clientIp and description_url
 * fill the VAST macros.
 */
public class InsideAd implements Serializable {

    private String id;
    private String name;
    private String type;
    private String url;
    private String clientIp;
    private String description_url;
    private int durationInSeconds;
    private int startAfterSeconds;
    private boolean muteInsideAd;
    private boolean showInsideAdsInFullScreen;
    private int adLoadbalancingWeight;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getClientIp() {
        return clientIp;
    }

    public String getDescription_url() {
        return description_url;
    }

    public int getDurationInSeconds() {
        return durationInSeconds;
    }

    public int getStartAfterSeconds() {
        return startAfterSeconds;
    }

    public void setStartAfterSeconds(int startAfterSeconds) {
        this.startAfterSeconds = startAfterSeconds;
    }

    public boolean isMuteInsideAd() {
        return muteInsideAd;
    }

    public boolean getShowInsideAdsInFullScreen() {
        return showInsideAdsInFullScreen;
    }

    public int getAdLoadbalancingWeight() {
        return adLoadbalancingWeight;
    }
}
