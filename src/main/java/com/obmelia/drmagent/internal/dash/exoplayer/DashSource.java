package com.obmelia.drmagent.internal.dash.exoplayer;

import android.content.Context;
import android.net.Uri;

import com.obmelia.android.exoplayer.source.dash.DashMediaSource;
import com.obmelia.android.exoplayer.source.dash.DefaultDashChunkSource;
import com.obmelia.android.exoplayer.upstream.DataSource;
import com.obmelia.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.obmelia.drmagent.internal.DRMContentImpl;
import com.obmelia.drmagent.internal.exoplayer.BasePlaybackPreparer;

/**
 * Prepares MPEG-DASH playback: the manifest is read unmeasured, the chunks through the bandwidth
 * meter; protected content is decrypted through the content's DRM session.
 */
public final class DashSource extends BasePlaybackPreparer {

    /**
     * @param context the context
     * @param drmContent the DASH content
     * @param upstreamFactory creates the data sources reading the content
     * @param bandwidthMeter the bandwidth meter measuring the chunk transfers
     */
    public DashSource(Context context, DRMContentImpl drmContent, DataSource.Factory upstreamFactory,
                      DefaultBandwidthMeter bandwidthMeter) {
        super(drmContent, upstreamFactory, context);
        this.bandwidthMeter = bandwidthMeter;
    }

    @Override
    protected void prepareSource() {
        initRenderers(false);
        DashMediaSource source = new DashMediaSource(Uri.parse(drmContent.getOriginalContentURI().toString()),
                createDataSourceFactory(false), new DefaultDashChunkSource.Factory(createDataSourceFactory(true)),
                eventHandler, playerListener);
        prepareListener.onPrepared(renderers, source, false);
    }
}
