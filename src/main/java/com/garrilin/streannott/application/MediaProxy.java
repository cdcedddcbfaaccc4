package com.garrilin.streannott.application;

/**
 * Gives the URL a video or image is loaded from. There is no local caching proxy, so media is
 * loaded straight from its own URL.
 */
public class MediaProxy {

    public String getProxyUrl(String url) {
        return url;
    }
}
