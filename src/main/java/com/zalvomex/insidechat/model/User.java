package com.zalvomex.insidechat.model;

import java.io.Serializable;

/**
 * A chat channel with unread messages, built from one of its messages.
 */
public class User implements Serializable {

    private String id;
    private String name;

    public User(SNSMessage message) {
        this.id = message.getChannelId();
        this.name = message.getUserName();
    }

    public String getId() {
        return id;
    }
}
