/*
 * Wraps one language code with a getter only; its format is not checked here.
 */
package com.garrilin.streannott.model.reseller;

import java.io.Serializable;

/**
 * The reseller's default language.
 */
public class DefaultLanguage implements Serializable {

    private String languageCode;

    public String getLanguageCode() {
        return languageCode;
    }
}
