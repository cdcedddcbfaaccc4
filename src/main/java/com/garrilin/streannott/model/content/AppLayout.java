package com.garrilin.streannott.model.content;

import java.io.Serializable;
import java.util.List;

/**
 * A layout of the main screen: the categories shown as its tabs.
 */
public class AppLayout implements Serializable {

    private List<Category> categories;

    public List<Category> getCategories() {
        return categories;
    }
}
