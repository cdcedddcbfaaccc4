package com.garrilin.streannott.model;

import java.io.Serializable;

/**
 * A device maker known to the server as a set-top box. Kept whole in local storage.
 */
public class SettopboxDevicesDTO implements Serializable {

    private String id;
    private String name;
}
