/*
 * Holds the pre-login reseller settings, exposed only through getters. The public no-argument
 * constructor leaves booleans false and references null. The protected copy constructor lets
 * ResellerDTO start from an already loaded basic reseller through super(basic), so the full object
 * begins with the same pre-login values.
 */
package com.garrilin.streannott.model.reseller;

import java.io.Serializable;

/**
 * The reseller as known before login: splash art, auto sign-in, registration rules, colours
 * ("#rrggbb"), currency and default language.
 */
public class BasicResellerDTO implements Serializable {

    private boolean useSplashScreenVideo;
    private String splashScreenVideo;
    private String splashScreenPortraitVideo;
    private String splashScreenImage;
    private String splashScreenPortraitImage;
    private String logo;
    private boolean autoSignIn;
    private String autoSignInUsername;
    private String autoSignInPassword;
    private boolean restrictUserRegistrationFromApp;
    private boolean restrictUserRegistrationFromAppSTB;
    /**
     * An Integer that may be null when the value is absent; unboxing it straight into an int would
     * throw NullPointerException.
     */
    private Integer ottAppVersion;
    private DefaultLanguage defaultLanguage;
    private String appButtonsColor;
    private String appButtonsTextColor;
    private boolean sendMail;
    private boolean hasLeftNavigationDrawer;
    private String country;
    private String currency;
    /**
     * Holds the terms text; shared, not cloned, when this object is copied.
     */
    private ResellerInfo info;

    public BasicResellerDTO() {
    }

    /**
     * Copies field by field, and the copy is shallow: defaultLanguage and info are the same
     * instances in both objects. A field added to this class must also be copied here, otherwise a
     * ResellerDTO built from a basic reseller silently loses it.
     */
    protected BasicResellerDTO(BasicResellerDTO source) {
        this.useSplashScreenVideo = source.useSplashScreenVideo;
        this.splashScreenVideo = source.splashScreenVideo;
        this.splashScreenPortraitVideo = source.splashScreenPortraitVideo;
        this.splashScreenImage = source.splashScreenImage;
        this.splashScreenPortraitImage = source.splashScreenPortraitImage;
        this.logo = source.logo;
        this.autoSignIn = source.autoSignIn;
        this.autoSignInUsername = source.autoSignInUsername;
        this.autoSignInPassword = source.autoSignInPassword;
        this.restrictUserRegistrationFromApp = source.restrictUserRegistrationFromApp;
        this.restrictUserRegistrationFromAppSTB = source.restrictUserRegistrationFromAppSTB;
        this.ottAppVersion = source.ottAppVersion;
        // The reference is shared with the source, so both objects point at one DefaultLanguage.
        this.defaultLanguage = source.defaultLanguage;
        this.appButtonsColor = source.appButtonsColor;
        this.appButtonsTextColor = source.appButtonsTextColor;
        this.sendMail = source.sendMail;
        this.hasLeftNavigationDrawer = source.hasLeftNavigationDrawer;
        this.country = source.country;
        this.currency = source.currency;
        this.info = source.info;
    }

    public boolean isUseSplashScreenVideo() {
        return useSplashScreenVideo;
    }

    public String getSplashScreenVideo() {
        return splashScreenVideo;
    }

    public String getSplashScreenPortraitVideo() {
        return splashScreenPortraitVideo;
    }

    public String getSplashScreenImage() {
        return splashScreenImage;
    }

    public String getSplashScreenPortraitImage() {
        return splashScreenPortraitImage;
    }

    public String getLogo() {
        return logo;
    }

    public boolean isAutoSignIn() {
        return autoSignIn;
    }

    public String getAutoSignInUsername() {
        return autoSignInUsername;
    }

    public String getAutoSignInPassword() {
        return autoSignInPassword;
    }

    public boolean isRestrictUserRegistrationFromApp() {
        return restrictUserRegistrationFromApp;
    }

    public boolean isRestrictUserRegistrationFromAppSTB() {
        return restrictUserRegistrationFromAppSTB;
    }

    public Integer getOttAppVersion() {
        return ottAppVersion;
    }

    public DefaultLanguage getDefaultLanguage() {
        return defaultLanguage;
    }

    public String getAppButtonsColor() {
        return appButtonsColor;
    }

    public String getAppButtonsTextColor() {
        return appButtonsTextColor;
    }

    public boolean isSendMail() {
        return sendMail;
    }

    /**
     * Uses the get prefix instead of is, unlike the other boolean getters; callers must use this
     * name.
     */
    public boolean getHasLeftNavigationDrawer() {
        return hasLeftNavigationDrawer;
    }

    public String getCountry() {
        return country;
    }

    public String getCurrency() {
        return currency;
    }

    public ResellerInfo getInfo() {
        return info;
    }
}
