package com.garrilin.streannott.model.content;

import java.io.Serializable;

/**
 * Title and description of a VOD in one language; both may contain HTML.
 */
public class VideoOnDemandInfo implements Serializable {

    private String title;
    private String description;
    private String languageCode;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getLanguageCode() {
        return languageCode;
    }
}
