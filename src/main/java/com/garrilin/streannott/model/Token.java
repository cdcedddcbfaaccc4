package com.garrilin.streannott.model;

import java.io.Serializable;

/**
 * OAuth token of the logged-in user. expires_in comes from the server in seconds; expires_at is
 * the expiry in epoch milliseconds, set when the token is received.
 */
public class Token implements Serializable {

    private String access_token;
    private String token_type;
    private String refresh_token;
    private long expires_in;
    private long expires_at;
    private String x_auth_token;

    public String getAccess_token() {
        return access_token;
    }

    public long getExpires_in() {
        return expires_in;
    }

    public long getExpires_at() {
        return expires_at;
    }

    public void setExpires_at(long expires_at) {
        this.expires_at = expires_at;
    }
}
