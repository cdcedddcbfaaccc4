/*
 * Holds shared string constants and nothing else: each is a fixed literal, such as "msg" for
 * MESSAGE, with no logic or state.
 */
package com.zalvomex.insidechat.util;

public class Constants {

    public static final String MESSAGE = "msg";
    public static final String SEND_MSG = "SendMsg";
    public static final String ATTACHED = "attached";
    public static final String ON_BACK_PRESSED = "onBackPressed";
    public static final String PROFILE = "profile";
    public static final String ID = "id";
    public static final String SEND_COMMENT = "SendComment";

}
