// Stand-in for the IMA SDK's AdEvent: an ad lifecycle event (its type) and the listener it goes to.
package com.google.ads.interactivemedia.v3.api;

public interface AdEvent {

    AdEventType getType();

    enum AdEventType {
        LOADED, CLICKED, AD_PERIOD_STARTED, SKIPPABLE_STATE_CHANGED, SKIPPED, ALL_ADS_COMPLETED
    }

    interface AdEventListener {
        void onAdEvent(AdEvent adEvent);
    }
}
