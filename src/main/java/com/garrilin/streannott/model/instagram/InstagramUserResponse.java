package com.garrilin.streannott.model.instagram;

import java.io.Serializable;

/**
 * Reply of the Instagram user call made from the player; its content is not read.
 */
public class InstagramUserResponse implements Serializable {

    private String id;
    private String username;
}
