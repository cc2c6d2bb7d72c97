/*
 * Queries and filters the video quality levels of a DRMContent by their selectors, where each
 * level maps a selector name to a set of values. The extract methods gather, across every level,
 * either the selector names or the values of one selector. filterBySelectorAndSelectorValue keeps
 * the levels whose set for a selector contains a given value. removeDuplicatesIfExist drops any
 * level that isSameVideoQualityLevel treats as equal to one already kept. All methods are static
 * and keep no state between calls.
 */
package com.obmelia.drmagent.utils;

import com.obmelia.drmagent.DRMContent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VideoQualityLevelHelper {

    private static final String TAG = VideoQualityLevelHelper.class.getSimpleName();

    public static boolean hasVideoQualityLevelSelectors(DRMContent drmContent) {
        // True when at least one level has at least one selector key.
        Set<String> selectors = extractAvailableSelectors(drmContent);
        return selectors.size() > 0;
    }

    public static Set<String> extractAvailableSelectors(DRMContent drmContent) {
        Set<String> selectors = new HashSet<>();
        for (DRMContent.VideoQualityLevel videoQualityLevel : drmContent.getVideoQualityLevels()) {
            for (String selectorName : videoQualityLevel.mSelectors.keySet()) {
                selectors.add(selectorName);
            }
        }
        return selectors;
    }

    public static Set<String> extractAvailableSelectorValues(DRMContent drmContent, String selector) {
        Set<String> selectorValues = new HashSet<>();
        for (DRMContent.VideoQualityLevel videoQualityLevel : drmContent.getVideoQualityLevels()) {
            // Scans every entry and matches keys by equality, so a level without the selector adds
            // nothing to the result.
            Iterator<Map.Entry<String, Set<String>>> iterator = videoQualityLevel.mSelectors.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Set<String>> next = iterator.next();
                if (next.getKey().equals(selector)) {
                    selectorValues.addAll(next.getValue());
                }
            }
        }
        return selectorValues;
    }

    public static List<DRMContent.VideoQualityLevel> filterBySelectorAndSelectorValue(DRMContent drmContent, String selector, String selectorValue) {
        List<DRMContent.VideoQualityLevel> videoQualityLevels = new ArrayList<>();
        for (DRMContent.VideoQualityLevel videoQualityLevel : drmContent.getVideoQualityLevels()) {
            // A level lacking this selector key yields null and is skipped; levels are kept in
            // their input order.
            Set<String> selectorValues = videoQualityLevel.mSelectors.get(selector);
            if (selectorValues != null && selectorValues.contains(selectorValue)) {
                videoQualityLevels.add(videoQualityLevel);
            }
        }
        return videoQualityLevels;
    }

    public static List<DRMContent.VideoQualityLevel> removeDuplicatesIfExist(List<DRMContent.VideoQualityLevel> videoQualityLevels) {
        List<DRMContent.VideoQualityLevel> list = new ArrayList<>();
        // Each level is compared against those already kept, so the first occurrence wins: levels
        // A, B, A2, with A2 the same as A, give [A, B].
        for (DRMContent.VideoQualityLevel videoQualityLevel : videoQualityLevels) {
            boolean match = false;
            for (DRMContent.VideoQualityLevel level : list) {
                if (isSameVideoQualityLevel(level, videoQualityLevel)) {
                    match = true;
                }
            }
            if (!match) {
                list.add(videoQualityLevel);
            }
        }
        return list;
    }

    public static boolean isSameVideoQualityLevel(DRMContent.VideoQualityLevel videoQualityLevel1, DRMContent.VideoQualityLevel videoQualityLevel2) {
        // Two levels with a bit rate of 0 match on profile name alone, whatever their metadata; a
        // pair such as 0 and 500 never matches because the bit rates differ.
        if (videoQualityLevel1.mBitRate == 0 && videoQualityLevel2.mBitRate == 0) {
            return videoQualityLevel1.mVideoProfile.name().equals(videoQualityLevel2.mVideoProfile.name());
        } else {
            return videoQualityLevel1.mBitRate == videoQualityLevel2.mBitRate &&
                    isSameMetadata(videoQualityLevel1.mMetaData, videoQualityLevel2.mMetaData);
        }
    }

    private static boolean isSameMetadata(Map<String, String> metadata1, Map<String, String> metadata2) {
        // Maps match only with equal sizes and equal values for every key of metadata1: {a=1}
        // against {b=1} gives false, since metadata2 has no value for a.
        if (metadata1.size() == metadata2.size()) {
            for (String key : metadata1.keySet()) {
                if (!metadata1.get(key).equals(metadata2.get(key))) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

}
