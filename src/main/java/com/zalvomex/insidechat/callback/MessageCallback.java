package com.zalvomex.insidechat.callback;

import com.zalvomex.insidechat.model.SNSMessage;

/**
 * Result of publishing a chat message. Called on the publishing worker thread.
 */
public interface MessageCallback {
    void delivered(SNSMessage message);

    void error();
}
