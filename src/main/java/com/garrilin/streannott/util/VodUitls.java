package com.garrilin.streannott.util;

import com.garrilin.streannott.model.content.SerieName;
import com.garrilin.streannott.model.content.VideoOnDemand;
import com.garrilin.streannott.model.content.VideoOnDemandInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class VodUitls {

    /**
     * The series name in the selected language, else the English one, else the first. An empty
     * SerieName stands in for a null or empty list, because analytics read its name at once.
     */
    public static SerieName findSerieNameInfo(List<SerieName> names) {
        if (names == null || names.isEmpty()) {
            return new SerieName();
        }
        String selected = SharedPreferencesHelper.getSelectedLanguage();
        for (SerieName name : names) {
            if (name != null && isLanguage(name.getLanguageCode(), selected)) {
                return name;
            }
        }
        for (SerieName name : names) {
            if (name != null && isLanguage(name.getLanguageCode(), "en")) {
                return name;
            }
        }
        return names.get(0) != null ? names.get(0) : new SerieName();
    }

    /**
     * The info in the selected language, falling back to English and then to the first one.
     */
    public static VideoOnDemandInfo findVideoOnDemandInfo(List<VideoOnDemandInfo> infos) {
        VideoOnDemandInfo info = findByLanguage(infos, SharedPreferencesHelper.getSelectedLanguage());
        return info != null ? info : findVideoOnDemandInfoEnglish(infos);
    }

    /**
     * The English info, falling back to the first one, or an empty info for a null or empty list.
     */
    public static VideoOnDemandInfo findVideoOnDemandInfoEnglish(List<VideoOnDemandInfo> infos) {
        VideoOnDemandInfo info = findByLanguage(infos, "en");
        if (info == null && infos != null && !infos.isEmpty()) {
            info = infos.get(0);
        }
        return info != null ? info : new VideoOnDemandInfo();
    }

    /**
     * The list without repeated ids, in the original order.
     */
    public static List<VideoOnDemand> uniqueList(List<VideoOnDemand> vods) {
        List<VideoOnDemand> result = new ArrayList<>();
        if (vods == null) {
            return result;
        }
        Set<String> ids = new HashSet<>();
        for (VideoOnDemand vod : vods) {
            if (vod != null && ids.add(vod.getId())) {
                result.add(vod);
            }
        }
        return result;
    }

    /**
     * The list rotated so that it starts with the current VOD and goes on with the ones after it,
     * then the ones before it. Unchanged when the current VOD is not in the list.
     */
    public static List<VideoOnDemand> sortVods(List<VideoOnDemand> vods, VideoOnDemand current) {
        List<VideoOnDemand> result = new ArrayList<>();
        if (vods == null) {
            return result;
        }
        int start = -1;
        for (int i = 0; i < vods.size(); i++) {
            if (current != null && vods.get(i).getId() != null && vods.get(i).getId().equals(current.getId())) {
                start = i;
                break;
            }
        }
        if (start < 0) {
            result.addAll(vods);
            return result;
        }
        result.addAll(vods.subList(start, vods.size()));
        result.addAll(vods.subList(0, start));
        return result;
    }

    private static VideoOnDemandInfo findByLanguage(List<VideoOnDemandInfo> infos, String language) {
        if (infos == null) {
            return null;
        }
        for (VideoOnDemandInfo info : infos) {
            if (info != null && isLanguage(info.getLanguageCode(), language)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Whether two language codes name the same language ("ES", "es", "es_ES" all match "es").
     */
    static boolean isLanguage(String code, String language) {
        if (code == null || language == null || code.length() < 2 || language.length() < 2) {
            return false;
        }
        return code.substring(0, 2).toLowerCase(Locale.US).equals(language.substring(0, 2).toLowerCase(Locale.US));
    }
}
