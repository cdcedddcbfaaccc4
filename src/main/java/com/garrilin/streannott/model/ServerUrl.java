package com.garrilin.streannott.model;

import java.io.Serializable;

/**
 * The server addresses the app discovers at start: API, load balancer, images, inside-ad pages and
 * the web purchase page.
 */
public class ServerUrl implements Serializable {

    private String coreApiUrl;
    private String lbApiUrl;
    private String imagesUrl;
    private String insideAdUrl;
    private String buyPageUrl;

    public String getCoreApiUrl() {
        return coreApiUrl;
    }

    public String getLbApiUrl() {
        return lbApiUrl;
    }

    public String getImagesUrl() {
        return imagesUrl;
    }

    public String getInsideAdUrl() {
        return insideAdUrl;
    }

    public String getBuyPageUrl() {
        return buyPageUrl;
    }
}
