package com.garrilin.streannott.background.retrofit;

/**
 * An error body of the API: a numeric code (e.g. 622 user exists, 630 wrong old password) and a
 * message.
 */
public class CustomError {

    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "CustomError{code=" + code + ", message='" + message + "'}";
    }
}
