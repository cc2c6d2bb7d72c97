package com.obmelia.drmagent.internal.exoplayer;

import android.content.Context;
import android.os.Handler;

import com.obmelia.android.exoplayer.ExoPlaybackException;
import com.obmelia.android.exoplayer.Renderer;
import com.obmelia.android.exoplayer.audio.MediaCodecAudioRenderer;
import com.obmelia.android.exoplayer.drm.DrmSessionManager;
import com.obmelia.android.exoplayer.metadata.MetadataRenderer;
import com.obmelia.android.exoplayer.text.TextRenderer;
import com.obmelia.android.exoplayer.upstream.BandwidthMeter;
import com.obmelia.android.exoplayer.upstream.DataSource;
import com.obmelia.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.obmelia.android.exoplayer.upstream.DefaultDataSourceFactory;
import com.obmelia.android.exoplayer.video.MediaCodecVideoRenderer;
import com.obmelia.drmagent.internal.DRMContentImpl;

/**
 * Common part of the playback preparers (the {@link DrmPlayerController.PlayerHost} of each content
 * format): it keeps the controller that asked for a prepare, builds the renderers and the data
 * source factories, and runs the format's {@link #prepareSource()} on the controller's thread.
 * <p>
 * The renderers are, by renderer type: 0 video, 1 audio, 2 text, 3 metadata. Their events go to
 * the controller.
 */
public abstract class BasePlaybackPreparer implements DrmPlayerController.PlayerHost {

    /** Video frames can be late this long after a join before they are dropped. */
    private static final long ALLOWED_JOINING_TIME_MS = 5000L;

    /** Dropped frames are reported in batches of this size. */
    private static final int MAX_DROPPED_FRAMES_TO_NOTIFY = 50;

    /** The context of the player. */
    protected final Context context;

    /** The content to play. */
    protected final DRMContentImpl drmContent;

    /** Creates the data sources that read the content over the network or from the cache. */
    protected final DataSource.Factory upstreamFactory;

    /** The bandwidth meter measuring the transfers, given to the adaptive track selections. */
    protected DefaultBandwidthMeter bandwidthMeter;

    /** The controller that asked for the prepare; it receives the prepared renderers and source. */
    protected DrmPlayerController controller;

    /** Receives the renderer and source events: the same controller. */
    protected DrmPlayerController playerListener;

    /** Answers the pending prepare; ignores the answer once the prepare was cancelled. */
    protected DrmPlayerController.PrepareListener prepareListener;

    /** Handler on the controller's thread, for renderer and source events. */
    protected Handler eventHandler;

    /** The renderers built by {@link #initRenderers(boolean)}. */
    protected Renderer[] renderers;

    /** Renderer type 0. */
    protected MediaCodecVideoRenderer videoRenderer;

    /** Renderer type 1. */
    protected MediaCodecAudioRenderer audioRenderer;

    /**
     * @param drmContent the content to play
     * @param upstreamFactory creates the data sources reading the content
     * @param context the context of the player
     */
    protected BasePlaybackPreparer(DRMContentImpl drmContent, DataSource.Factory upstreamFactory, Context context) {
        this.drmContent = drmContent;
        this.upstreamFactory = upstreamFactory;
        this.context = context;
    }

    /**
     * Builds the data source factory of this format: by default the upstream factory, reporting to
     * the given meter.
     *
     * @param bandwidthMeter the meter to report transfers to, null for none
     * @return the factory
     */
    protected DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        return new DefaultDataSourceFactory(context, bandwidthMeter, upstreamFactory);
    }

    /**
     * Builds the renderers and the media source and hands them to the controller. Runs on the
     * controller's thread.
     */
    protected abstract void prepareSource();

    /**
     * Each request runs a new preparation on the controller's thread, so the caller (possibly the
     * main thread) is not blocked. A failure reaches the controller as an unexpected playback error.
     */
    @Override
    public final void requestPrepare(final DrmPlayerController drmPlayerController,
                                     final DrmPlayerController.PrepareListener listener) {
        this.controller = drmPlayerController;
        this.playerListener = drmPlayerController;
        this.prepareListener = listener;
        this.eventHandler = drmPlayerController.getEventHandler();
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    prepareSource();
                } catch (RuntimeException e) {
                    drmPlayerController.onPlayerError(ExoPlaybackException.createForUnexpected(e));
                }
            }
        });
    }

    @Override
    public final BandwidthMeter getBandwidthMeter() {
        return bandwidthMeter;
    }

    /**
     * @param useBandwidthMeter whether the transfers of the data sources are measured
     * @return the data source factory of this format
     */
    protected final DataSource.Factory createDataSourceFactory(boolean useBandwidthMeter) {
        return buildDataSourceFactory(useBandwidthMeter ? bandwidthMeter : null);
    }

    /**
     * Builds the four renderers.
     *
     * @param useMediaCodecFacade true when the caller decrypts through media codec facades set on
     *            the renderers afterwards; the renderers then get no DRM session. Otherwise
     *            protected content is decrypted through an {@link ExoDrmSession} of the content.
     */
    protected final void initRenderers(boolean useMediaCodecFacade) {
        DrmSessionManager drmSessionManager = null;
        if (!useMediaCodecFacade && drmContent.isProtected()) {
            drmSessionManager = new ExoDrmSession(drmContent);
        }
        videoRenderer = new MediaCodecVideoRenderer(context, ALLOWED_JOINING_TIME_MS, drmSessionManager,
                eventHandler, playerListener, MAX_DROPPED_FRAMES_TO_NOTIFY);
        audioRenderer = new MediaCodecAudioRenderer(drmSessionManager, eventHandler, playerListener);
        TextRenderer textRenderer = new TextRenderer(playerListener, eventHandler.getLooper());
        MetadataRenderer metadataRenderer = new MetadataRenderer(playerListener, eventHandler.getLooper());
        renderers = new Renderer[] { videoRenderer, audioRenderer, textRenderer, metadataRenderer };
    }
}
