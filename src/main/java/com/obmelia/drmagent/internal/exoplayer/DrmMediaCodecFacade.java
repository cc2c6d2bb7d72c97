package com.obmelia.drmagent.internal.exoplayer;

import com.obmelia.android.exoplayer.mediacodec.MediaCodecFacade;
import com.obmelia.drmagent.internal.DRMContentImpl;

/**
 * Media codec facade set on the HLS renderers: HLS samples reach the codecs already decrypted by
 * {@link com.obmelia.drmagent.internal.exoplayer.hls.HlsEncryptionConversionDataSource}, so the
 * renderers need no DRM session; the facade ties the codecs to the content they play.
 */
public final class DrmMediaCodecFacade implements MediaCodecFacade {

    /** The content whose samples the codec receives. */
    private final DRMContentImpl drmContent;

    /**
     * @param drmContent the content whose samples the codec receives
     */
    public DrmMediaCodecFacade(DRMContentImpl drmContent) {
        this.drmContent = drmContent;
    }
}
