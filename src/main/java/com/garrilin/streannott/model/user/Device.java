package com.garrilin.streannott.model.user;

import java.io.Serializable;

/**
 * This device as sent with purchases: its id, kind ("phone", "tablet" or "stb") and OS version.
 */
public class Device implements Serializable {

    private String id;
    private String kind;
    private String osVersion;

    public Device(String id, String kind, String osVersion) {
        this.id = id;
        this.kind = kind;
        this.osVersion = osVersion;
    }

    public String getId() {
        return id;
    }

    public String getKind() {
        return kind;
    }

    public String getOsVersion() {
        return osVersion;
    }
}
