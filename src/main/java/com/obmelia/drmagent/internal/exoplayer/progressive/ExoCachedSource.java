package com.obmelia.drmagent.internal.exoplayer.progressive;

import android.content.Context;
import android.net.Uri;

import com.obmelia.android.exoplayer.extractor.DefaultExtractorsFactory;
import com.obmelia.android.exoplayer.source.ExtractorMediaSource;
import com.obmelia.android.exoplayer.upstream.DataSource;
import com.obmelia.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.obmelia.drmagent.internal.AgentUtils;
import com.obmelia.drmagent.internal.DRMContentImpl;
import com.obmelia.drmagent.internal.exoplayer.BasePlaybackPreparer;
import com.obmelia.drmagent.internal.exoplayer.DownloadAndPlayDataSource;
import com.obmelia.drmagent.internal.exoplayer.datasource.AgentHttpDataSource;

/**
 * Prepares progressive playback (PIFF, MP4, CFF) of a local file or of an HTTP URI; a
 * download-and-play content reads what the download has cached. Transfers are not measured.
 */
public final class ExoCachedSource extends BasePlaybackPreparer {

    /**
     * @param context the context
     * @param drmContent the progressive content
     */
    public ExoCachedSource(Context context, final DRMContentImpl drmContent) {
        super(drmContent, new DataSource.Factory() {
            @Override
            public DataSource createDataSource() {
                if (drmContent.isDownloadAndPlay()) {
                    return new DownloadAndPlayDataSource(drmContent, AgentUtils.getUserAgent(), null,
                            AgentUtils.connectTimeout * 1000, AgentUtils.readTimeout * 1000);
                }
                return new AgentHttpDataSource(AgentUtils.getUserAgent(), null,
                        AgentUtils.connectTimeout * 1000, AgentUtils.readTimeout * 1000);
            }
        }, context);
        // A single rendition: the meter only serves the track selections
        this.bandwidthMeter = new DefaultBandwidthMeter();
    }

    @Override
    protected void prepareSource() {
        initRenderers(false);
        ExtractorMediaSource source = new ExtractorMediaSource(Uri.parse(drmContent.getOriginalContentURI().toString()),
                createDataSourceFactory(false), new DefaultExtractorsFactory(), eventHandler, playerListener);
        prepareListener.onPrepared(renderers, source, false);
    }
}
