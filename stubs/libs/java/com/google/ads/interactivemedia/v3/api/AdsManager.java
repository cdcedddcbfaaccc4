// Stand-in for the IMA SDK's AdsManager: plays the loaded ads.
package com.google.ads.interactivemedia.v3.api;

public interface AdsManager {

    void start();

    void destroy();
}
