package com.garrilin.streannott.model.content;

import java.io.Serializable;

/**
 * A person or language credited on a VOD; role is "cast", "director", "audio" or "subtitles".
 */
public class Name implements Serializable {

    private String fullName;
    private String role;

    public String getFullName() {
        return fullName;
    }

    public String getRole() {
        return role;
    }
}
