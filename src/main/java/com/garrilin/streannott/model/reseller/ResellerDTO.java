package com.garrilin.streannott.model.reseller;

import java.util.List;

/**
 * The full reseller, loaded after login: the basic fields plus profiles, purchase type
 * ("razor", "inapp" or "stripe") and what the content screens show.
 */
public class ResellerDTO extends BasicResellerDTO {

    private boolean hasAccountProfiles;
    private boolean redirectToProfileScreenAfterLogin;
    private String purchaseTypeAndroid;
    private boolean showLikeButton;
    private boolean showDislikeButton;
    private boolean hasDownloadOption;
    private boolean showMessageForVaucher;
    private boolean showVodTitle;
    private String webURL;
    private List<AppSetting> appSettings;

    public ResellerDTO() {
    }

    /**
     * A full reseller holding what the basic one knows (its terms included).
     */
    public ResellerDTO(BasicResellerDTO basic) {
        super(basic);
    }

    public boolean isHasAccountProfiles() {
        return hasAccountProfiles;
    }

    public boolean isRedirectToProfileScreenAfterLogin() {
        return redirectToProfileScreenAfterLogin;
    }

    public String getPurchaseTypeAndroid() {
        return purchaseTypeAndroid;
    }

    public boolean isShowLikeButton() {
        return showLikeButton;
    }

    public boolean isShowDislikeButton() {
        return showDislikeButton;
    }

    public boolean isHasDownloadOption() {
        return hasDownloadOption;
    }

    public boolean isShowMessageForVaucher() {
        return showMessageForVaucher;
    }

    public boolean isShowVodTitle() {
        return showVodTitle;
    }

    public String getWebURL() {
        return webURL;
    }
}
