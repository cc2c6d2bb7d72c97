/*
 * Turns the CODECS and RESOLUTION attribute strings of an HLS variant into the agent's codec enums
 * and a width and height. parseCodecs splits the list on commas and picks a codec family from the
 * text before each entry's first dot. H264 details go to h264Profile and h264Level, and mp4a
 * details go to mp4aCodec. Everything is static and stateless, so the methods can be called in any
 * order.
 */
package com.obmelia.drmagent.internal;

import com.obmelia.drmagent.DRMContent;

/**
 * Reads the CODECS and RESOLUTION attributes of HLS variants (RFC 6381 codec strings).
 */
public final class MediaFormatUtils {

    private MediaFormatUtils() {
    }

    /**
     * The codecs of one variant. A kind that is not declared stays NONE.
     */
    public static final class CodecInfo {
        /**
         * NONE means no entry of that kind was seen, while UNKNOWN means the family was recognised
         * but its details were missing or not mapped.
         */
        public DRMContent.VideoCodec videoCodec = DRMContent.VideoCodec.NONE;
        public DRMContent.VideoProfile videoProfile = DRMContent.VideoProfile.NONE;
        public DRMContent.VideoProfileLevel videoProfileLevel = DRMContent.VideoProfileLevel.NONE;
        public DRMContent.AudioCodec audioCodec = DRMContent.AudioCodec.NONE;
    }

    public static final class Resolution {
        /**
         * Both sides stay 0 when parseResolution cannot read the string.
         */
        public int width = 0;
        public int height = 0;
    }

    /**
     * For example "avc1.4d401f,mp4a.40.2" gives H264, H264_MAIN_PROFILE, THREE_DOT_ONE and AAC_LC.
     * A codec family that is known but whose details are not gives UNKNOWN for those details; an
     * entry of an unknown family is ignored.
     */
    public static CodecInfo parseCodecs(String codecs) {
        CodecInfo info = new CodecInfo();
        // Later entries overwrite earlier ones of the same kind, so "mp4a.40.2,ac-3" ends with
        // AC3. An empty string gives one empty entry that matches no family, which leaves
        // everything NONE.
        for (String entry : codecs.split(",")) {
            String codec = entry.trim();
            String[] parts = codec.split("\\.");
            // Only the family is lowercased, so "AVC1.4d401f" is still recognised.
            String family = parts[0].toLowerCase();
            if (family.equals("avc1") || family.equals("avc3")) {
                info.videoCodec = DRMContent.VideoCodec.H264;
                // The details are set to UNKNOWN before parsing, so a short or malformed detail
                // still reports H264 with UNKNOWN details rather than NONE.
                info.videoProfile = DRMContent.VideoProfile.UNKNOWN;
                info.videoProfileLevel = DRMContent.VideoProfileLevel.UNKNOWN;
                // The detail must be six hex digits: profile_idc, then constraint flags (ignored),
                // then level_idc. For "4d401f", 0x4d = 77 gives Main and 0x1f = 31 gives 3.1.
                if (parts.length > 1 && parts[1].length() == 6) {
                    try {
                        info.videoProfile = h264Profile(Integer.parseInt(parts[1].substring(0, 2), 16));
                        // If the profile parses but the level digits are not hex, the profile is
                        // kept and the level stays UNKNOWN.
                        info.videoProfileLevel = h264Level(Integer.parseInt(parts[1].substring(4, 6), 16));
                    } catch (NumberFormatException e) {
                        // details stay UNKNOWN
                    }
                }
            } else if (family.equals("hvc1") || family.equals("hev1")) {
                info.videoCodec = DRMContent.VideoCodec.H265;
                info.videoProfile = DRMContent.VideoProfile.UNKNOWN;
                info.videoProfileLevel = DRMContent.VideoProfileLevel.UNKNOWN;
                if (parts.length > 1) {
                    // general_profile_space (optional letter) and profile idc: 1 Main, 2 Main 10
                    String profile = parts[1].replaceAll("^[A-Ca-c]", "");
                    if (profile.equals("1")) {
                        info.videoProfile = DRMContent.VideoProfile.HEVC_MAIN_PROFILE;
                    } else if (profile.equals("2")) {
                        info.videoProfile = DRMContent.VideoProfile.HEVC_MAIN_TEN_PROFILE;
                    }
                }
            } else if (family.equals("vc-1") || family.equals("wvc1")) {
                info.videoCodec = DRMContent.VideoCodec.VC1;
                info.videoProfile = DRMContent.VideoProfile.UNKNOWN;
                info.videoProfileLevel = DRMContent.VideoProfileLevel.UNKNOWN;
            } else if (family.equals("mp4a")) {
                // A bare "mp4a" with no detail gives UNKNOWN rather than NONE.
                info.audioCodec = mp4aCodec(parts);
            } else if (family.equals("ac-3")) {
                info.audioCodec = DRMContent.AudioCodec.AC3;
            } else if (family.equals("ec-3")) {
                info.audioCodec = DRMContent.AudioCodec.EC3;
            } else if (family.equals("dtse")) {
                info.audioCodec = DRMContent.AudioCodec.DTSE;
            } else if (family.equals("wma")) {
                info.audioCodec = DRMContent.AudioCodec.WMA;
            }
        }
        return info;
    }

    /**
     * "1280x720" gives 1280 by 720; anything else gives 0 by 0.
     */
    public static Resolution parseResolution(String resolution) {
        Resolution result = new Resolution();
        // Lowercasing lets "1920X1080" split on "x". A string like "1280x" splits into one part
        // and falls through to 0 by 0.
        String[] parts = resolution.trim().toLowerCase().split("x");
        if (parts.length == 2) {
            try {
                result.width = Integer.parseInt(parts[0].trim());
                result.height = Integer.parseInt(parts[1].trim());
            } catch (NumberFormatException e) {
                // Both sides are reset, so a valid width paired with a bad height does not leave a
                // half-filled result.
                result.width = 0;
                result.height = 0;
            }
        }
        return result;
    }

    /**
     * These are the decimal values that parseCodecs decoded from the first two hex digits.
     */
    private static DRMContent.VideoProfile h264Profile(int profileIdc) {
        switch (profileIdc) {
            case 66:
                return DRMContent.VideoProfile.H264_BASE_PROFILE;
            case 77:
                return DRMContent.VideoProfile.H264_MAIN_PROFILE;
            case 88:
                return DRMContent.VideoProfile.H264_EXTENDED_PROFILE;
            case 100:
                return DRMContent.VideoProfile.H264_HIGH_PROFILE;
            default:
                return DRMContent.VideoProfile.UNKNOWN;
        }
    }

    /**
     * level_idc is the level times ten, so 31 gives THREE_DOT_ONE. Values not listed, such as 52,
     * give UNKNOWN.
     */
    private static DRMContent.VideoProfileLevel h264Level(int levelIdc) {
        switch (levelIdc) {
            case 10:
                return DRMContent.VideoProfileLevel.ONE;
            case 11:
                return DRMContent.VideoProfileLevel.ONE_DOT_ONE;
            case 12:
                return DRMContent.VideoProfileLevel.ONE_DOT_TWO;
            case 13:
                return DRMContent.VideoProfileLevel.ONE_DOT_THREE;
            case 20:
                return DRMContent.VideoProfileLevel.TWO;
            case 21:
                return DRMContent.VideoProfileLevel.TWO_DOT_ONE;
            case 22:
                return DRMContent.VideoProfileLevel.TWO_DOT_TWO;
            case 30:
                return DRMContent.VideoProfileLevel.THREE;
            case 31:
                return DRMContent.VideoProfileLevel.THREE_DOT_ONE;
            case 32:
                return DRMContent.VideoProfileLevel.THREE_DOT_TWO;
            case 40:
                return DRMContent.VideoProfileLevel.FOUR;
            case 41:
                return DRMContent.VideoProfileLevel.FOUR_DOT_ONE;
            case 42:
                return DRMContent.VideoProfileLevel.FOUR_DOT_TWO;
            case 50:
                return DRMContent.VideoProfileLevel.FIVE;
            case 51:
                return DRMContent.VideoProfileLevel.FIVE_DOT_ONE;
            default:
                return DRMContent.VideoProfileLevel.UNKNOWN;
        }
    }

    /**
     * mp4a.40.&lt;object type&gt;: 2 AAC LC, 5 and 29 HE-AAC, 34 MP3; mp4a.6B and mp4a.69 MP3.
     */
    private static DRMContent.AudioCodec mp4aCodec(String[] parts) {
        if (parts.length > 1) {
            // Lowercasing lets "mp4a.6B" match "6b".
            String objectType = parts[1].toLowerCase();
            if (objectType.equals("6b") || objectType.equals("69")) {
                return DRMContent.AudioCodec.MP3;
            }
            // Only object type 40 reads a third part. "mp4a.40" alone, or an unlisted third part,
            // gives UNKNOWN.
            if (objectType.equals("40") && parts.length > 2) {
                // The third part is compared as text, so "02" does not match "2".
                String audioObjectType = parts[2];
                if (audioObjectType.equals("2")) {
                    return DRMContent.AudioCodec.AAC_LC;
                } else if (audioObjectType.equals("5") || audioObjectType.equals("29")) {
                    return DRMContent.AudioCodec.HE_AAC;
                } else if (audioObjectType.equals("34")) {
                    return DRMContent.AudioCodec.MP3;
                }
            }
        }
        return DRMContent.AudioCodec.UNKNOWN;
    }
}
