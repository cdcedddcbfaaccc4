// Stand-in for the IMA SDK's AdsLoader: requests ads; its error listeners hear of ads that could not be loaded.
package com.google.ads.interactivemedia.v3.api;

public interface AdsLoader {

    void addAdErrorListener(AdErrorEvent.AdErrorListener adErrorListener);
}
