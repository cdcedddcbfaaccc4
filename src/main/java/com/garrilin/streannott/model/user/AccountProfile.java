package com.garrilin.streannott.model.user;

import java.io.Serializable;

/**
 * A viewer profile of the account, optionally protected by a PIN. A profile without an id stands
 * for the "add profile" entry of the profile menu.
 */
public class AccountProfile implements Serializable {

    private String id;
    private String name;
    private String image;
    private boolean pinAccess;
    private String pin;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public boolean isPinAccess() {
        return pinAccess;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }
}
