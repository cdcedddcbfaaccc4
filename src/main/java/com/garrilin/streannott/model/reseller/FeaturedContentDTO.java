/*
 * Describes one list item. It is built either empty, to be filled elsewhere, or from a VOD by
 * copying its id, title, poster, plan flag and purchase data. Items built from a VOD keep url null
 * and showResultsInSeasonScreen false.
 */
package com.garrilin.streannott.model.reseller;

import com.garrilin.streannott.model.content.VideoOnDemand;
import com.garrilin.streannott.model.content.VideoOnDemandInfo;

import java.io.Serializable;

/**
 * A content item of a list (wish list, search) and what buying it needs. url is a deep link,
 * possibly empty.
 */
public class FeaturedContentDTO implements Serializable {

    private String id;
    private String title;
    private String image;
    private boolean availableAsPackagePlan;
    private boolean showResultsInSeasonScreen;
    private String url;
    /**
     * A Double, so a null price stays distinct from 0.0.
     */
    private Double price;
    private String currency;
    private String googleInAppProductId;

    public FeaturedContentDTO() {
    }

    /**
     * The item of a VOD, titled in the current language.
     */
    public FeaturedContentDTO(VideoOnDemand vod) {
        // The vod must not be null, or this line throws NullPointerException.
        this.id = vod.getId();
        VideoOnDemandInfo info = vod.getVideoOnDemandInfo();
        // A VOD without an info object gets a null title instead of failing.
        this.title = info != null ? info.getTitle() : null;
        this.image = vod.getPosterImage();
        this.availableAsPackagePlan = vod.isAvailableAsPackagePlan();
        this.price = vod.getPrice();
        this.currency = vod.getCurrency();
        this.googleInAppProductId = vod.getGoogleInAppProductId();
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public boolean getAvailableAsPackagePlan() {
        return availableAsPackagePlan;
    }

    public boolean isShowResultsInSeasonScreen() {
        return showResultsInSeasonScreen;
    }

    public String getUrl() {
        return url;
    }

    public Double getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    public String getGoogleInAppProductId() {
        return googleInAppProductId;
    }
}
