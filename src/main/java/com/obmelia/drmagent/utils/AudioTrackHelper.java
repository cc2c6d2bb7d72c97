package com.obmelia.drmagent.utils;

import com.obmelia.drmagent.DRMContent;

/**
 * Static helper class for {@link com.obmelia.drmagent.DRMContent.AudioTrack} objects.
 * 
 * <p>
 * Helps doing simple and useful task such as comparing two {@link com.obmelia.drmagent.DRMContent.AudioTrack}.
 */
public class AudioTrackHelper {

    /**
     * Compares two given audio tracks.
     * <p>
     * Comparison is based on audio track's name, language and also group id if available.
     * Two null tracks are not considered the same.
     * 
     * @param audioTrack1 First track to compare.
     * @param audioTrack2 Second track to compare.
     * @return Result of the comparison.
     */
    public static boolean isSame(final DRMContent.AudioTrack audioTrack1, final DRMContent.AudioTrack audioTrack2) {
        // Is either one null?
        if (audioTrack1 == null || audioTrack2 == null) {
            return false;
        }

        // Is it the same instance?
        if (audioTrack1 == audioTrack2) {
            return true;
        }

        // Compare names
        final boolean nameMatches, languageMatches, groupIdMatches;
        // A track with a null name matches no other track; only the same instance, checked above,
        // counts as the same.
        nameMatches = audioTrack1.mName != null && audioTrack1.mName.equals(audioTrack2.mName);
        if (nameMatches) {
            // Compare language
            languageMatches = audioTrack1.mLanguage == null && audioTrack2.mLanguage == null || (audioTrack1.mLanguage != null && audioTrack2.mLanguage != null && audioTrack1.mLanguage.equals(audioTrack2.mLanguage));
            // Two null languages count as a match.
            if (languageMatches) {
                // Compare group identifier
                final String groupId1 = audioTrack1.getMetaData().get("GROUP-ID");
                // GROUP-ID metadata must be a String or absent, since any other type throws
                // ClassCastException. Two absent ids count as a match.
                final String groupId2 = audioTrack2.getMetaData().get("GROUP-ID");

                groupIdMatches = groupId1 == null && groupId2 == null || (groupId1 != null && groupId2 != null && groupId1.equals(groupId2));
            } else {
                groupIdMatches = false;
            }
        } else {
            languageMatches = false;
            groupIdMatches = false;
        }

        return nameMatches && languageMatches && groupIdMatches;
    }
}
