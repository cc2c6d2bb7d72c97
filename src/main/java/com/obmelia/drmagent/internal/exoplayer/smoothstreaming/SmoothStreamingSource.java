package com.obmelia.drmagent.internal.exoplayer.smoothstreaming;

import android.content.Context;
import android.net.Uri;

import com.obmelia.android.exoplayer.source.smoothstreaming.DefaultSsChunkSource;
import com.obmelia.android.exoplayer.source.smoothstreaming.SsMediaSource;
import com.obmelia.android.exoplayer.upstream.DataSource;
import com.obmelia.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.obmelia.drmagent.internal.DRMContentImpl;
import com.obmelia.drmagent.internal.exoplayer.BasePlaybackPreparer;
import com.obmelia.drmagent.internal.nativeplayer.NativePlayerFactory;

/**
 * Prepares Smooth Streaming playback: the manifest is read unmeasured, the chunks through the
 * bandwidth meter; protected content is decrypted through the content's DRM session. When the
 * audio-only quality level is selected, the decoder counters come from the audio renderer.
 */
public final class SmoothStreamingSource extends BasePlaybackPreparer {

    /**
     * @param context the context
     * @param drmContent the Smooth Streaming content
     * @param upstreamFactory creates the data sources reading the content
     * @param bandwidthMeter the bandwidth meter measuring the chunk transfers
     */
    public SmoothStreamingSource(Context context, DRMContentImpl drmContent, DataSource.Factory upstreamFactory,
                                 DefaultBandwidthMeter bandwidthMeter) {
        super(drmContent, upstreamFactory, context);
        this.bandwidthMeter = bandwidthMeter;
    }

    @Override
    protected void prepareSource() {
        initRenderers(false);
        SsMediaSource source = new SsMediaSource(Uri.parse(drmContent.getOriginalContentURI().toString()),
                createDataSourceFactory(false), new DefaultSsChunkSource.Factory(createDataSourceFactory(true)),
                eventHandler, playerListener);
        boolean audioOnly = NativePlayerFactory.containsAudioOnly(drmContent.getSelectedVideoQualityLevels());
        prepareListener.onPrepared(renderers, source, audioOnly);
    }
}
