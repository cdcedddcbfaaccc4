/*
 * Sends Firebase analytics events about a campaign's inside ad. The request, start and error
 * reports differ only in their action and share one builder path, while "learn more" builds a
 * separate event with the ad's id, type and click URL.
 */
package com.garrilin.streannott.campaign;

import com.garrilin.streannott.analytics.AnalyticsConstants;
import com.garrilin.streannott.analytics.FirebaseAnalyticsBundleBuilder;
import com.garrilin.streannott.campaign.inside_ad.model.InsideAd;

/**
 * Analytics of a campaign's inside ad on a screen: requested, started, failed, "learn more".
 * The ad may be null once the screen has let it go.
 */
public class CampaignAnalytics {

    public static void sendRequestCampaign(String screen, InsideAd ad) {
        send(AnalyticsConstants.EVENT_CONTENT_INSIDE_AD, AnalyticsConstants.ACTION_REQUEST, screen, ad);
    }

    public static void sendStartCampaign(String screen, InsideAd ad) {
        send(AnalyticsConstants.EVENT_CONTENT_INSIDE_AD, AnalyticsConstants.ACTION_SUCCESS, screen, ad);
    }

    public static void sendErrorCampaign(String screen, InsideAd ad) {
        send(AnalyticsConstants.EVENT_CONTENT_INSIDE_AD, AnalyticsConstants.ACTION_ERROR, screen, ad);
    }

    public static void sendLearnMoreCampaign(String screen, InsideAd ad) {
        FirebaseAnalyticsBundleBuilder builder = new FirebaseAnalyticsBundleBuilder().appendScreen(screen);
        // Unlike send, this adds no action or content type; with a null ad only the screen is
        // reported.
        if (ad != null) {
            builder.appendId(ad.getId()).appendType(ad.getType()).appendClickActionURL(ad.getUrl());
        }
        builder.buildAndSend(AnalyticsConstants.EVENT_LEARN_MORE);
    }

    /**
     * Screen, action and the inside-ad content type are always sent. Id and name are added only
     * when the ad is present, so a null ad still produces an event.
     */
    private static void send(String event, String action, String screen, InsideAd ad) {
        FirebaseAnalyticsBundleBuilder builder = new FirebaseAnalyticsBundleBuilder()
                .appendScreen(screen)
                .appendAction(action)
                .appendContentType(AnalyticsConstants.CONTENT_TYPE_INSIDE_AD);
        if (ad != null) {
            builder.appendContentID(ad.getId()).appendContentName(ad.getName());
        }
        builder.buildAndSend(event);
    }
}
