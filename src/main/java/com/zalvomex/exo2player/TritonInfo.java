package com.zalvomex.exo2player;

import java.io.Serializable;

/**
 * The radio track now playing and this user's vote on it: status is "liked", "disliked" or
 * "default".
 */
public class TritonInfo implements Serializable {

    private String image;
    private String status;
    private String externalId;

    public String getImage() {
        return image;
    }

    public String getStatus() {
        return status;
    }

    public String getExternalId() {
        return externalId;
    }
}
