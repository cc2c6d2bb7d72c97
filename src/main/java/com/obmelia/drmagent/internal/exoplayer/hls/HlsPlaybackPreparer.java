/*
 * Prepares ExoPlayer for HLS playback of DRM content. The data source factory wraps each upstream
 * source in HlsEncryptionConversionDataSource when the content is protected. prepareSource then
 * gives both renderers DRM codec facades and installs a master playlist parser that builds the
 * playlist from the in-memory manifest instead of the downloaded bytes. Finally it hands an
 * HlsMediaSource for the original content URI to the controller. Any failure during preparation
 * surfaces as a DRMAgentException.
 */
package com.obmelia.drmagent.internal.exoplayer.hls;

import android.content.Context;
import android.net.Uri;

import com.obmelia.android.exoplayer.ParserException;
import com.obmelia.android.exoplayer.source.hls.HlsMediaSource;
import com.obmelia.android.exoplayer.source.hls.playlist.HlsPlaylist;
import com.obmelia.android.exoplayer.upstream.DataSource;
import com.obmelia.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.obmelia.android.exoplayer.upstream.DefaultDataSourceFactory;
import com.obmelia.android.exoplayer.upstream.ParsingLoadable;
import com.obmelia.drmagent.DRMAgentException;
import com.obmelia.drmagent.DRMError;
import com.obmelia.drmagent.internal.DRMContentImpl;
import com.obmelia.drmagent.internal.exoplayer.BasePlaybackPreparer;
import com.obmelia.drmagent.internal.exoplayer.DrmMediaCodecFacade;
import com.obmelia.drmagent.internal.exoplayer.DrmPlayerController;
import com.obmelia.drmagent.internal.subtitle.manifest.MediaManifest2;
import com.obmelia.drmagent.internal.subtitle.hls.HlsPlaylist2;
import com.obmelia.drmagent.internal.utils.Assertions;

import java.io.IOException;
import java.io.InputStream;

/**
 * Handles preparations for HLS media.
 */
public final class HlsPlaybackPreparer extends BasePlaybackPreparer implements DrmPlayerController.PlayerHost {

    /**
     * Creates an HLS playback preparer instance.
     *
     * @param context the context.
     * @param drmContent the DRM content to play.
     * @param upstreamFactory the data source factory to create data sources.
     * @param bandwidthMeter the bandwidth meter to use.
     */
    public HlsPlaybackPreparer(Context context, DRMContentImpl drmContent,
                               DataSource.Factory upstreamFactory, DefaultBandwidthMeter bandwidthMeter) {
        // The base class receives the content, the upstream factory and the context; the bandwidth
        // meter is stored separately afterwards.
        super(drmContent, upstreamFactory, context);
        this.bandwidthMeter = bandwidthMeter;
    }

    @Override
    protected final DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        // Each createDataSource call makes a new upstream source. For protected content that
        // source is wrapped in a new conversion data source, which registers itself as a listener
        // on drmContent. Unprotected content gets the plain upstream source.
        return new DefaultDataSourceFactory(context, bandwidthMeter,
                new DataSource.Factory() {
                    @Override
                    public final DataSource createDataSource() {
                        if (drmContent.isProtected()) {
                            return new HlsEncryptionConversionDataSource(
                                    upstreamFactory.createDataSource(), drmContent);
                        } else {
                            return upstreamFactory.createDataSource();
                        }
                    }
                });
    }

    @Override
    protected final void prepareSource() {

        // Preparation asserts it is off the main thread before any renderer or source setup.
        Assertions.checkNotMainThread();

        try {
            initRenderers(true);

            // Create the custom facades to handle decryption.
            videoRenderer.setMediaCodecFacade(new DrmMediaCodecFacade(drmContent));
            audioRenderer.setMediaCodecFacade(new DrmMediaCodecFacade(drmContent));
            // The audio session ID and the aux effect ID both come from the player listener.
            audioRenderer.setAudioSessionId(playerListener.getAudioSessionId());
            audioRenderer.setAuxEffectId(playerListener.getVideoSessionId());

            // The manifest's top-level playlist is read once here and captured by the parser
            // below.
            final HlsPlaylist2 playlist = ((MediaManifest2) drmContent.getMediaManifest()).getPlaylist();
            ParsingLoadable.Parser<HlsPlaylist> playlistParser = new ParsingLoadable.Parser<HlsPlaylist>() {

                // The URI and stream are ignored, so the playlist ExoPlayer sees always comes from
                // the manifest. Any exception, including a DRMAgentException, is rethrown as a
                // ParserException.
                @Override
                public HlsPlaylist parse(Uri uri, InputStream inputStream)
                        throws IOException {
                    try {
                        return HlsPlaylistFactory.buildPlaylist(drmContent, playlist);
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw new ParserException(e.getMessage(), e);
                    }
                }

            };

            HlsMediaSource sampleSource =
                    new HlsMediaSource(Uri.parse(drmContent.getOriginalContentURI().toString()),
                            this.createDataSourceFactory(true), eventHandler, playerListener);
            // Replacing the master parser is what routes playlist parsing through
            // HlsPlaylistFactory.
            sampleSource.setMasterPlaylistParser(playlistParser);
            controller.prepareInternal(renderers, sampleSource, false);
        } catch (Exception e) {
            // Every exception from the setup above is reported with
            // MEDIA_PLAYER_PREPARATION_ERROR, and the cause is kept.
            throw new DRMAgentException("Error while preparing for playback: " + e.getMessage(),
                    DRMError.MEDIA_PLAYER_PREPARATION_ERROR, e);
        }
    }
}
