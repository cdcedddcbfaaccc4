package com.garrilin.streannott.model.content;

import java.io.Serializable;

/**
 * The name of a series in one language.
 */
public class SerieName implements Serializable {

    private String name;
    private String languageCode;

    public String getName() {
        return name;
    }

    public String getLanguageCode() {
        return languageCode;
    }
}
