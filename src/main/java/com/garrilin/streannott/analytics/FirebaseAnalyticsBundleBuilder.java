/*
 * Gathers string parameters for one event in a Bundle through chained append calls, and
 * buildAndSend then writes the event name and bundle to the log. Separately, the static helpers
 * assemble Segment Properties, and the sendSegment methods call track or screen on the Analytics
 * singleton that AppController registers at startup. Every Segment event starts from the same base
 * properties, and content events add the same nine content fields on top, so they differ only in
 * event name and an optional status value. The Bundle path and the Segment path share no state.
 */
package com.garrilin.streannott.analytics;

import android.os.Bundle;
import android.util.Log;

import com.garrilin.streannott.application.AppController;
import com.garrilin.streannott.util.SharedPreferencesHelper;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

/**
 * Collects the parameters of an analytics event. buildAndSend stands in for Firebase Analytics
 * (not on the class path) and writes the event to the log; the sendSegment… methods report to
 * Segment.
 */
public class FirebaseAnalyticsBundleBuilder {

    private static final String TAG = "FirebaseAnalytics";

    /**
     * There is one Bundle per builder, so a builder carries one event; appending a key again
     * replaces its earlier value, and nothing clears the bundle after sending.
     */
    private final Bundle bundle = new Bundle();

    /**
     * Every public append method goes through here and returns this, which allows chains such as
     * appendScreen(name).appendAction(action).buildAndSend(event).
     */
    private FirebaseAnalyticsBundleBuilder append(String key, String value) {
        bundle.putString(key, value);
        return this;
    }

    public FirebaseAnalyticsBundleBuilder appendScreen(String screenName) {
        return append(AnalyticsConstants.KEY_SCREEN, screenName);
    }

    public FirebaseAnalyticsBundleBuilder appendScreen(String screenName, String url) {
        // The URL goes under the literal key "URL", not under a constant from AnalyticsConstants.
        return appendScreen(screenName).append("URL", url);
    }

    public FirebaseAnalyticsBundleBuilder appendUserId(String userId) {
        return append(AnalyticsConstants.KEY_USER_ID, userId);
    }

    public FirebaseAnalyticsBundleBuilder appendAction(String action) {
        return append(AnalyticsConstants.KEY_ACTION, action);
    }

    public FirebaseAnalyticsBundleBuilder appendContentID(String id) {
        return append(AnalyticsConstants.KEY_CONTENT_ID, id);
    }

    public FirebaseAnalyticsBundleBuilder appendContentName(String name) {
        return append(AnalyticsConstants.KEY_CONTENT_NAME, name);
    }

    public FirebaseAnalyticsBundleBuilder appendContentType(String type) {
        return append(AnalyticsConstants.KEY_CONTENT_TYPE, type);
    }

    public FirebaseAnalyticsBundleBuilder appendId(String id) {
        return append(AnalyticsConstants.KEY_ID, id);
    }

    public FirebaseAnalyticsBundleBuilder appendType(String type) {
        return append(AnalyticsConstants.KEY_TYPE, type);
    }

    public FirebaseAnalyticsBundleBuilder appendClickActionURL(String url) {
        return append(AnalyticsConstants.KEY_CLICK_ACTION_URL, url);
    }

    public FirebaseAnalyticsBundleBuilder appendServiceId(String id) {
        return append(AnalyticsConstants.KEY_SERVICE_ID, id);
    }

    public FirebaseAnalyticsBundleBuilder appendServiceName(String name) {
        return append(AnalyticsConstants.KEY_SERVICE_NAME, name);
    }

    public FirebaseAnalyticsBundleBuilder appendVodId(String id) {
        return append(AnalyticsConstants.KEY_VOD_ID, id);
    }

    public FirebaseAnalyticsBundleBuilder appendVodName(String name) {
        return append(AnalyticsConstants.KEY_VOD_NAME, name);
    }

    /**
     * This only logs, printing the bundle through its toString after the event name; a second call
     * logs the same parameters again.
     */
    public void buildAndSend(String eventName) {
        Log.i(TAG, eventName + " " + bundle);
    }

    private static Analytics segment() {
        // The instance is looked up on every call rather than stored, and the lookup depends on
        // AppController.getInstance(), which is set in AppController.onCreate.
        return Analytics.with(AppController.getInstance());
    }

    /**
     * The properties sent with every Segment event.
     */
    private static Properties segmentProperties() {
        // The user id and session id are read from SharedPreferencesHelper on every call, so an
        // event sent after a sign-in or a new session carries the current values.
        return new Properties()
                .putValue(AnalyticsConstants.KEY_SEGMENT_PLATFORM, AnalyticsConstants.KEY_SEGMENT_PLATFORM_VALUE)
                .putValue(AnalyticsConstants.KEY_SEGMENT_USER_ID, SharedPreferencesHelper.getUserId())
                .putValue(AnalyticsConstants.KEY_SEGMENT_APP_SESSION, SharedPreferencesHelper.getAppSessionId());
    }

    private static Properties contentProperties(String contentId, String fromLayout, String fromCategory,
                                                String seriesName, String seriesId, String season,
                                                String episode, String title, String contentType) {
        // This builds on the base properties, so content events carry platform, user and session
        // along with the nine content fields, in the order of the parameters.
        return segmentProperties()
                .putValue(AnalyticsConstants.KEY_SEGMENT_CONTENT_ASSET_ID, contentId)
                .putValue(AnalyticsConstants.KEY_SEGMENT_LAYOUT, fromLayout)
                .putValue(AnalyticsConstants.KEY_SEGMENT_CATEGORY, fromCategory)
                .putValue(AnalyticsConstants.KEY_SEGMENT_SERIES, seriesName)
                .putValue(AnalyticsConstants.KEY_SEGMENT_SERIES_ID, seriesId)
                .putValue(AnalyticsConstants.KEY_SEGMENT_SEASON, season)
                .putValue(AnalyticsConstants.KEY_SEGMENT_EPISODE, episode)
                .putValue(AnalyticsConstants.KEY_SEGMENT_TITLE, title)
                .putValue(AnalyticsConstants.KEY_SEGMENT_TYPE, contentType);
    }

    public void sendSegmentScreenVisitedEvent(String screenName) {
        // Screen calls use only the base properties; the screen name is passed as the call's name,
        // not as a property.
        segment().screen(screenName, segmentProperties());
    }

    public void sendSegmentAdDisplayed(String sessionId, Object p2, Object p3, Object p4, Object p5, Object p6,
                                       Object p7, String adId, String adName, int durationInSeconds,
                                       String screen, String adType) {
        // This adds the session id, ad id and name, screen and ad type to the base properties; the
        // duration goes in as a whole number of seconds under the total length key.
        segment().track(AnalyticsConstants.KEY_SEGMENT_ADD_DISPLAYED, segmentProperties()
                .putValue(AnalyticsConstants.KEY_SEGMENT_SESSION_ID, sessionId)
                .putValue(AnalyticsConstants.KEY_SEGMENT_ADD_ID, adId)
                .putValue(AnalyticsConstants.KEY_SEGMENT_ADD_NAME, adName)
                .putValue(AnalyticsConstants.KEY_SEGMENT_TOTAL_LENGTH, durationInSeconds)
                .putValue(AnalyticsConstants.KEY_SEGMENT_SCREEN, screen)
                .putValue(AnalyticsConstants.KEY_SEGMENT_AD_TYPE, adType));
    }

    public void sendSegmentContentLiked(String contentId, String fromLayout, String fromCategory, String seriesName,
                                        String seriesId, String season, String episode, String title,
                                        String contentType, boolean liked) {
        // Liking and unliking share this one event name; the liked flag under the status key, true
        // or false, tells them apart.
        segment().track(AnalyticsConstants.KEY_SEGMENT_CONTENT_LIKED,
                contentProperties(contentId, fromLayout, fromCategory, seriesName, seriesId, season, episode, title, contentType)
                        .putValue(AnalyticsConstants.KEY_SEGMENT_STATUS, liked));
    }

    public void sendSegmentContentAddedToWishlist(String contentId, String fromLayout, String fromCategory,
                                                  String seriesName, String seriesId, String season, String episode,
                                                  String title, String contentType, boolean added) {
        // Like the like event, adding and removing are one event, told apart by the boolean
        // status.
        segment().track(AnalyticsConstants.KEY_SEGMENT_CONTENT_ADDED_TO_WISHLIST,
                contentProperties(contentId, fromLayout, fromCategory, seriesName, seriesId, season, episode, title, contentType)
                        .putValue(AnalyticsConstants.KEY_SEGMENT_STATUS, added));
    }

    public void sendSegmentContentDownloadStarted(String contentId, String fromLayout, String fromCategory,
                                                  String seriesName, String seriesId, String season, String episode,
                                                  String title, String contentType) {
        // Download events carry the content properties with no status field; start and completion
        // differ only in the event name.
        segment().track(AnalyticsConstants.KEY_SEGMENT_CONTENT_DOWNLOAD_STARTED,
                contentProperties(contentId, fromLayout, fromCategory, seriesName, seriesId, season, episode, title, contentType));
    }

    public void sendSegmentContentDownloadCompleted(String contentId, String fromLayout, String fromCategory,
                                                    String seriesName, String seriesId, String season, String episode,
                                                    String title, String contentType) {
        segment().track(AnalyticsConstants.KEY_SEGMENT_CONTENT_DOWNLOAD_COMPLETED,
                contentProperties(contentId, fromLayout, fromCategory, seriesName, seriesId, season, episode, title, contentType));
    }
}
