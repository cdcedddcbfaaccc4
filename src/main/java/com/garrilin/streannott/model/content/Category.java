package com.garrilin.streannott.model.content;

import com.garrilin.streannott.model.reseller.FeaturedContentDTO;

import java.io.Serializable;
import java.util.List;

/**
 * A content category (a tab, a genre or a season): its localized names and its VODs.
 */
public class Category implements Serializable {

    private List<CategoryInfo> categoryInfos;
    private List<VideoOnDemand> vods;
    private List<FeaturedContentDTO> featuredContents;

    public List<CategoryInfo> getCategoryInfos() {
        return categoryInfos;
    }

    /**
     * The info in the current language, else the first one; null when there is none.
     */
    public CategoryInfo getCategoryInfo() {
        if (categoryInfos == null || categoryInfos.isEmpty()) {
            return null;
        }
        for (CategoryInfo info : categoryInfos) {
            if (ContentLanguage.isCurrent(info.getLanguageCode())) {
                return info;
            }
        }
        return categoryInfos.get(0);
    }

    public List<VideoOnDemand> getVods() {
        return vods;
    }

    public List<FeaturedContentDTO> getFeaturedContents() {
        return featuredContents;
    }
}
