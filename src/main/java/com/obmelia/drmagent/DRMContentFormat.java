package com.obmelia.drmagent;

/**
 * 
 * These are the supported content formats for protected content.
 * 
 * 
 */
public enum DRMContentFormat {
    /**
     * Internal ordinals skip 2 to 5: MPEG_DASH has ordinal() 3 but internal ordinal 7.
     */
    SMOOTH_STREAMING(0),
    HTTP_LIVE_STREAMING(1),
    PIFF(6),
    MPEG_DASH(7),
    CFF(8),
    MP4(9);

    private final int mInternalOrdinal;

    DRMContentFormat(int internalOrdinal) {
        mInternalOrdinal = internalOrdinal;
    }

    public int getInternalOrdinal() {
        return mInternalOrdinal;
    }
}
