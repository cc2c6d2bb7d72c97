package com.obmelia.drmagent.internal.subtitle.hls;

/**
 * The TYPE of an EXT-X-MEDIA rendition.
 */
public enum HlsTrackType {
    AUDIO("AUDIO"),
    VIDEO("VIDEO"),
    SUBTITLES("SUBTITLES"),
    CLOSED_CAPTIONS("CLOSED-CAPTIONS"),
    UNKNOWN(null);

    private final String tagValue;

    HlsTrackType(String tagValue) {
        this.tagValue = tagValue;
    }

    /**
     * Maps a TYPE attribute value, e.g. "CLOSED-CAPTIONS", to its track type; a value that HLS does
     * not define gives UNKNOWN.
     */
    public static HlsTrackType fromString(String value) {
        for (HlsTrackType type : values()) {
            if (type.tagValue != null && type.tagValue.equals(value)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
