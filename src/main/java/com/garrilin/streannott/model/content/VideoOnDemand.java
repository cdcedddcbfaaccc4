/*
 * Carries one VOD between the backend and the screens. Gson can build it from JSON, as
 * VodDetailsFragment does, and Bundles carry it as a Serializable. Besides plain getters, it has a
 * copy constructor that places the VOD under another category and a picker for the info in the
 * current language. The only setters are for the like and dislike counts, so every other field
 * keeps the value it was built with.
 */
package com.garrilin.streannott.model.content;

import java.io.Serializable;
import java.util.List;

/**
 * A video on demand. Durations and the watched position are in seconds; price, currency and
 * googleInAppProductId are what buying it needs.
 */
public class VideoOnDemand implements Serializable {

    private String id;
    private String image;
    private String posterImage;
    private List<VideoOnDemandInfo> videoOnDemandInfos;
    private Category seasonCategory;
    private List<Category> categories;
    private List<Name> names;
    private List<SerieName> serieNames;
    private String seriesId;
    private int lastWatchedIndex;
    private int duration;
    private int year;
    private String contentRating;
    private int likes;
    private int dislikes;
    private boolean likedByUser;
    private boolean dislikedByUser;
    private boolean showPlayButton;
    private boolean availableAsPackagePlan;
    private boolean hasDownloadOption;
    /**
     * Boxed so a missing price stays null; BuyVodDialogFragment treats null as 0.
     */
    private Double price;
    private String currency;
    private String googleInAppProductId;
    /**
     * Set only by the copy constructor, to the category the VOD is opened from.
     */
    private Category category;
    private String url;
    private String tritonStationId;
    private String tritonStationName;

    /**
     * Declared because the copy constructor removes the implicit one; Gson uses a no-argument
     * constructor like this when it parses the JSON into an instance.
     */
    public VideoOnDemand() {
    }

    /**
     * A copy of source that carries the category it is opened from (null for none).
     */
    public VideoOnDemand(VideoOnDemand source, Category category) {
        // Field-by-field copy in which the lists, Category objects and strings are shared with
        // source, not duplicated, so changing a list through one VOD changes it in the other.
        this.id = source.id;
        this.image = source.image;
        this.posterImage = source.posterImage;
        this.videoOnDemandInfos = source.videoOnDemandInfos;
        this.seasonCategory = source.seasonCategory;
        this.categories = source.categories;
        this.names = source.names;
        this.serieNames = source.serieNames;
        this.seriesId = source.seriesId;
        this.lastWatchedIndex = source.lastWatchedIndex;
        this.duration = source.duration;
        this.year = source.year;
        this.contentRating = source.contentRating;
        this.likes = source.likes;
        this.dislikes = source.dislikes;
        this.likedByUser = source.likedByUser;
        this.dislikedByUser = source.dislikedByUser;
        this.showPlayButton = source.showPlayButton;
        this.availableAsPackagePlan = source.availableAsPackagePlan;
        this.hasDownloadOption = source.hasDownloadOption;
        this.price = source.price;
        this.currency = source.currency;
        this.googleInAppProductId = source.googleInAppProductId;
        // The only field not taken from source; passing null gives a copy with no category.
        this.category = category;
        this.url = source.url;
        this.tritonStationId = source.tritonStationId;
        this.tritonStationName = source.tritonStationName;
    }

    public String getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getPosterImage() {
        return posterImage;
    }

    public List<VideoOnDemandInfo> getVideoOnDemandInfos() {
        return videoOnDemandInfos;
    }

    /**
     * The info in the current language, else the first one; null when there is none.
     */
    public VideoOnDemandInfo getVideoOnDemandInfo() {
        // A null list and an empty list both give null, so callers must check the result.
        if (videoOnDemandInfos == null || videoOnDemandInfos.isEmpty()) {
            return null;
        }
        // The first info whose code matches the locale wins; with locale de_DE, infos [en, de]
        // give de, and infos [en, fr] fall back to en.
        for (VideoOnDemandInfo info : videoOnDemandInfos) {
            if (ContentLanguage.isCurrent(info.getLanguageCode())) {
                return info;
            }
        }
        return videoOnDemandInfos.get(0);
    }

    public Category getSeasonCategory() {
        return seasonCategory;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public List<Name> getNames() {
        return names;
    }

    public List<SerieName> getSerieNames() {
        return serieNames;
    }

    public String getSeriesId() {
        return seriesId;
    }

    public int getLastWatchedIndex() {
        return lastWatchedIndex;
    }

    public int getDuration() {
        return duration;
    }

    public int getYear() {
        return year;
    }

    public String getContentRating() {
        return contentRating;
    }

    public int getLikes() {
        return likes;
    }

    /**
     * Stores the value as given, with no range check, and leaves likedByUser unchanged.
     */
    public void setLikes(int likes) {
        this.likes = likes;
    }

    public int getDislikes() {
        return dislikes;
    }

    /**
     * Like setLikes, stores the count as given and leaves dislikedByUser unchanged.
     */
    public void setDislikes(int dislikes) {
        this.dislikes = dislikes;
    }

    public boolean isLikedByUser() {
        return likedByUser;
    }

    public boolean isDislikedByUser() {
        return dislikedByUser;
    }

    public boolean isShowPlayButton() {
        return showPlayButton;
    }

    public boolean isAvailableAsPackagePlan() {
        return availableAsPackagePlan;
    }

    public boolean isHasDownloadOption() {
        return hasDownloadOption;
    }

    public Double getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    public String getGoogleInAppProductId() {
        return googleInAppProductId;
    }

    public String getUrl() {
        return url;
    }

    public String getTritonStationId() {
        return tritonStationId;
    }

    public String getTritonStationName() {
        return tritonStationName;
    }
}
