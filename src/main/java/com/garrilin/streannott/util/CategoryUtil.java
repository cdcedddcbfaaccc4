package com.garrilin.streannott.util;

import com.garrilin.streannott.model.content.CategoryInfo;

import java.util.List;

public class CategoryUtil {

    /**
     * The info whose language code is English ("en", "en_US", ...), or null when there is none.
     */
    public static CategoryInfo findCategoryInfoEnglish(List<CategoryInfo> infos) {
        if (infos == null) {
            return null;
        }
        for (CategoryInfo info : infos) {
            if (info != null && VodUitls.isLanguage(info.getLanguageCode(), "en")) {
                return info;
            }
        }
        return null;
    }
}
