package com.zalvomex.insidechat.model;

import java.io.Serializable;

/**
 * A chat message as published to SNS and handed back by the push service (key "default").
 */
public class SNSMessage implements Serializable {

    private String channelId;
    private String userId;
    private String userName;
    private String text;
    private long timestamp;

    public SNSMessage(String channelId, String userId, String userName, String text) {
        this.channelId = channelId;
        this.userId = userId;
        this.userName = userName;
        this.text = text;
        this.timestamp = System.currentTimeMillis();
    }

    public String getChannelId() {
        return channelId;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getText() {
        return text;
    }
}
