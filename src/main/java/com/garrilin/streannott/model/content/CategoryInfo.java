package com.garrilin.streannott.model.content;

import java.io.Serializable;

/**
 * The name of a category in one language.
 */
public class CategoryInfo implements Serializable {

    private String name;
    private String languageCode;

    public String getName() {
        return name;
    }

    public String getLanguageCode() {
        return languageCode;
    }
}
