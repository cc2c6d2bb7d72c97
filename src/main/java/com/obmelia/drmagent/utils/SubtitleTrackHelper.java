package com.obmelia.drmagent.utils;

import com.obmelia.drmagent.DRMContent;

public class SubtitleTrackHelper {

    /**
     * True for the same instance, or for equal non-null names. Two distinct tracks with null names
     * never match, nor does a null first track (that of a rendition whose tag failed validation)
     * match another.
     */
    public static boolean isSame(DRMContent.SubtitleTrack subtitle1, DRMContent.SubtitleTrack subtitle2) {
        return subtitle1 == subtitle2 ||
                (subtitle1 != null && subtitle1.mName != null && subtitle1.mName.equals(subtitle2.mName));
    }

    public static boolean isClosedCaption(DRMContent.SubtitleTrack subtitle) {
        return subtitle.mType == DRMContent.SubtitleTrackType.CLOSED_CAPTIONS;
    }

}
