/*
 * Builds an ExoPlayer-based player for a DRM content on its own handler thread and hands it back
 * to the calling thread. createPlayer starts a PlayerThread and blocks on a latch while that
 * thread's onLooperPrepared builds a bandwidth meter, picks a source for the content format, and
 * constructs the DrmPlayerController together with the ExoPlayerMediaPlayer that wraps it. Once
 * the latch opens, the caller applies audio and subtitle renderer overrides for any non-default
 * track selection and marks the wrapper initialized. On any failure the thread is quit and a
 * DRMAgentException reaches the caller.
 */
package com.obmelia.drmagent.internal.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.obmelia.android.exoplayer.upstream.BandwidthMeter;
import com.obmelia.android.exoplayer.upstream.DataSource;
import com.obmelia.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.obmelia.drmagent.DRMAgentException;
import com.obmelia.drmagent.DRMContent;
import com.obmelia.drmagent.DRMContentFormat;
import com.obmelia.drmagent.DRMError;
import com.obmelia.drmagent.internal.AgentUtils;
import com.obmelia.drmagent.internal.DRMContentImpl;
import com.obmelia.drmagent.internal.dash.exoplayer.DashSource;
import com.obmelia.drmagent.internal.dash.exoplayer.DashUtils;
import com.obmelia.drmagent.internal.exoplayer.datasource.AgentHttpDataSource;
import com.obmelia.drmagent.internal.exoplayer.hls.HlsPlaybackPreparer;
import com.obmelia.drmagent.internal.exoplayer.progressive.ExoCachedSource;
import com.obmelia.drmagent.internal.exoplayer.smoothstreaming.SmoothStreamingSource;
import com.obmelia.drmagent.internal.nativeplayer.NativePlayerConfig;
import com.obmelia.drmagent.internal.nativeplayer.NativePlayerFactory;
import com.obmelia.drmagent.utils.AudioTrackHelper;

import java.util.concurrent.CountDownLatch;

/**
 * Factory class for creating the player related instances
 * <p>
 * Creates:
 * <ul>
 * <li>{@link ExoPlayerMediaPlayer}</li>
 * <li>{@link DrmPlayerController}</li>
 * </ul>
 */
public final class PlayerFactory {

    /**
     * Creates all the associate instances:
     * <ul>
     * <li>a new {@link PlayerThread}</li>
     * <li>a {@link DrmPlayerController}/{@link ExoPlayerMediaPlayer} couple</li>
     * <li>the source for the content format</li>
     * </ul>
     * 
     * @param context
     *            current MediaPlayer Activity's context
     * @param contentImpl
     *            the {@link DRMContentImpl} related to this media player.
     * @return the {@link ExoPlayerMediaPlayer} instance
     */
    public static ExoPlayerMediaPlayer createPlayer(final Context context,
                                                    final DRMContentImpl contentImpl) {
        ExoPlayerMediaPlayer playerWrapper = null;
        PlayerThread thread = null;
        try {
            // Buffer bounds are read here on the calling thread and passed through the
            // PlayerThread constructor to the DrmPlayerController. The casts require the
            // configuration to hold Integer values; otherwise a ClassCastException is thrown and
            // wrapped below as UNEXPECTED_CONTENT_ERROR.
            int minBufferMs = (Integer) NativePlayerConfig.get(NativePlayerConfig.Playback.Buffer.MIN_BUFFER_MS);
            int maxBufferMs = (Integer) NativePlayerConfig.get(NativePlayerConfig.Playback.Buffer.MAX_BUFFER_MS);
            // The main looper goes only to the ExoPlayerMediaPlayer wrapper, while the controller
            // is built on the new thread's own looper.
            final Looper playerEventLooper = Looper.getMainLooper();

            // The latch, with a count of one, lets createPlayer wait until onLooperPrepared has
            // finished on the player thread. The one-element array carries a DRMAgentException
            // back across the threads, because an anonymous class cannot assign a local variable.
            final CountDownLatch latch = new CountDownLatch(1);
            final DRMAgentException[] failure = new DRMAgentException[1];
            thread = new PlayerThread("ExoPlayer/Inside", contentImpl,
                context, playerEventLooper, minBufferMs, maxBufferMs) {
                @SuppressWarnings("synthetic-access")
                @Override
                protected final void onLooperPrepared() {
                    // Call super, which will create the player instance. A failure is handed to
                    // the caller and ends the thread.
                    try {
                        super.onLooperPrepared();
                    } catch (final DRMAgentException e) {
                        failure[0] = e;
                        quit();
                    } finally {
                        // Unlock the caller
                        latch.countDown();
                    }
                }
            };
            // start() prepares the looper asynchronously, so await() blocks until the finally
            // block below counts down. Because the base onLooperPrepared wraps every exception as
            // a DRMAgentException, the latch opens on both success and failure.
            thread.start();
            latch.await();
            // The rethrow lands in the first catch below, which quits the thread again before
            // propagating the error unchanged.
            if (failure[0] != null) {
                throw failure[0];
            }

            // Both fields are written on the player thread before countDown(), so after await()
            // they are visible here. They are non-null whenever no failure was recorded.
            playerWrapper = thread.getPlayerWrapper();

            DrmPlayerController playerImpl = thread.getPlayerImpl();
            // An audio override is set only when the selection is not DEFAULT_AUDIO_TRACK and
            // differs, by AudioTrackHelper.isSame, from the first entry of getAudioTracks().
            // Explicitly choosing that first track therefore leaves the renderer as it is. If the
            // list is empty, get(0) throws, and that is wrapped as UNEXPECTED_CONTENT_ERROR.
            if (contentImpl.getAudioTrack() != DRMContent.DEFAULT_AUDIO_TRACK
                && !AudioTrackHelper.isSame(contentImpl.getAudioTrack(),
                    contentImpl.getAudioTracks().get(0))) {
                // For HLS in download-and-play mode, the track is resolved against the download
                // request's audio track list rather than the content's own list. Every other
                // format or mode uses getAudioTracks().
                playerImpl.setRendererOverride(
                    1,
                    NativePlayerFactory.getTrackOverride(
                        contentImpl.getDRMContentFormat() == DRMContentFormat.HTTP_LIVE_STREAMING
                                && contentImpl.isDownloadAndPlay()
                            ? contentImpl.getDownloadAndPlayRequest()
                                .mAudioTracks
                            : contentImpl.getAudioTracks(),
                        contentImpl.getAudioTrack()));
            }
            // A subtitle override is set only when a subtitle track is selected and no sideloaded
            // subtitle tracks exist. It uses renderer index 2 and chooses its track list the same
            // way as the audio override above.
            if (contentImpl.getSubtitleTrack() != DRMContent.NO_SUBTITLE_TRACK) {
                if (!contentImpl.getSideloadedSubtitleManager()
                    .hasSideloadedSubtitleTracks()) {
                    playerImpl.setRendererOverride(
                        2,
                        NativePlayerFactory
                            .getTrackOverride(contentImpl.getDRMContentFormat() == DRMContentFormat.HTTP_LIVE_STREAMING
                                    && contentImpl
                                        .isDownloadAndPlay()
                                ? contentImpl
                                    .getDownloadAndPlayRequest()
                                    .mSubtitleTracks
                                : contentImpl.getSubtitleTracks(),
                                contentImpl.getSubtitleTrack()));
                }
            }

            // Set initialized flag
            playerWrapper.markInitialized();
        } catch (final DRMAgentException  dAgentEx) {
          // Rethrown as is, so its own error code is not replaced by UNEXPECTED_CONTENT_ERROR. A
          // started thread is ended first, here and below.
          if (thread != null) {
              // Quitting stops the looper of a thread that was already started, so a failed setup
              // leaves no running player thread behind.
              thread.quit();
          }
          throw dAgentEx;
        } catch (final Exception e) {
            if (thread != null) {
                thread.quit();
            }
            // Covers every other exception, including InterruptedException from await() and cast
            // failures from the configuration reads, all reported as UNEXPECTED_CONTENT_ERROR with
            // the original as cause.
            throw new DRMAgentException("Error while preparing player: " + e.getMessage(),
                DRMError.UNEXPECTED_CONTENT_ERROR, e);
        }
        return playerWrapper;
    }

    /**
     * Class extending {@link HandlerThread} and used to instantiate the player couple in a
     * specific thread.
     */
    public static class PlayerThread extends HandlerThread {
        /**
         * Current MediaPlayer Activity's context
         */
        private Context                   context;

        /**
         * The {@link DRMContentImpl} related to this media player.
         */
        private DRMContentImpl            contentImpl;

        /**
         * The looper to be used
         */
        private Looper                    looper;

        /**
         * The player couple for ExoPlayer
         */
        private ExoPlayerMediaPlayer      playerWrapper;

        /**
         * The player instance used by the wrapper.
         */
        private DrmPlayerController        playerImpl;

        /**
         * Min and max buffers.
         */
        private int                       minBufferMs;
        private int                       maxBufferMs;

        /**
         * PlayerThread constructor
         * 
         * @param name
         *            thread name
         * @param contentImpl
         *            the {@link DRMContentImpl} related to this media player.
         * @param context
         *            current MediaPlayer Activity's context
         * @param playerEventLooper
         *            looper handed to the {@link ExoPlayerMediaPlayer}.
         * @param minBufferMs
         *            min buffer duration
         * @param maxBufferMs
         *            max buffer duration
         */
        public PlayerThread(final String name, final DRMContentImpl contentImpl,
                            final Context context,
                            final Looper playerEventLooper, int minBufferMs, int maxBufferMs) {
            // The thread name is fixed by createPlayer. The constructor only stores its arguments;
            // all building happens later in onLooperPrepared on the new thread.
            super(name);
            this.contentImpl = contentImpl;
            this.context = context;
            // This is the event looper handed to ExoPlayerMediaPlayer, kept apart from
            // getLooper(), which returns this thread's own looper.
            looper = playerEventLooper;
            this.minBufferMs = minBufferMs;
            this.maxBufferMs = maxBufferMs;
        }

        @SuppressWarnings("synthetic-access")
        @Override
        protected void onLooperPrepared() {
            // Runs on the new thread after its Looper exists and before the loop starts, so
            // getLooper() returns without blocking. Every exception is rewrapped, including the
            // NOT_SUPPORTED one thrown by the default branch, so callers see
            // UNEXPECTED_CONTENT_ERROR with that exception as the cause.
            try {
                Looper whichLooper = getLooper();
                final DefaultBandwidthMeter meter;
                // Samples arrive through a Handler on this thread's looper, so the callback runs
                // on this thread and reads playerImpl only when called. The loop starts only after
                // this method returns, so by then playerImpl is already assigned.
                BandwidthMeter.EventListener eventListener = new BandwidthMeter.EventListener() {

                    @Override
                    public final void onBandwidthSample(final int elapsedMs, final long bytes,
                                                        final long bitrateEstimate) {
                        playerImpl.onBandwidthSample(elapsedMs, bytes, bitrateEstimate);
                    }
                };

                if (contentImpl.getDRMContentFormat() == DRMContentFormat.HTTP_LIVE_STREAMING
                    && (Boolean) NativePlayerConfig.get(
                        NativePlayerConfig.Bandwidth.Hls.ENABLED)) {
                    // The values below are read but not applied to the meter.
                    if (NativePlayerConfig.has(NativePlayerConfig.Bandwidth.Hls.INITIAL_BITRATE)) {
                        long bandwidth = (Long) NativePlayerConfig.get(NativePlayerConfig.Bandwidth.Hls.INITIAL_BITRATE);
                    } else {
                        int bandwidth = 0;
                        if (contentImpl.getVideoQualityLevels().size() == 1) {
                            bandwidth = contentImpl.getVideoQualityLevels().get(0).mBitRate;
                        } else if (!contentImpl.getVideoQualityLevels().isEmpty()) {
                            for (DRMContent.VideoQualityLevel level : contentImpl
                                .getVideoQualityLevels()) {
                                bandwidth = bandwidth + level.mBitRate;
                            }
                            bandwidth =
                                Math.round(bandwidth / contentImpl.getVideoQualityLevels().size());
                        }
                    }
                    long slidingRangeDurationMs =
                        (Long) NativePlayerConfig.get(NativePlayerConfig.Bandwidth.Hls.SLIDING_RANGE_DURATION_MS);

                    int maximumSetBackBufferSize =
                        (Integer) NativePlayerConfig.get(NativePlayerConfig.Bandwidth.Hls.MAX_SET_BACK_BUFFER_SIZE);

                    // Both branches build the meter the same way, from this thread's looper and
                    // the forwarding listener.
                    meter = new DefaultBandwidthMeter(
                        new Handler(whichLooper), eventListener);
                } else {
                    meter = new DefaultBandwidthMeter(
                        new Handler(whichLooper), eventListener);
                }

                DrmPlayerController.PlayerHost source;

                // PIFF, MP4 and CFF share one cached progressive source. DASH takes its data
                // source factory from DashUtils, while Smooth Streaming and HLS get inline
                // factories backed by the same meter.
                switch (contentImpl.getDRMContentFormat()) {
                case PIFF:
                case MP4:
                case CFF:
                    source = new ExoCachedSource(context, contentImpl);
                    break;
                case MPEG_DASH:
                    source = new DashSource(context,
                        contentImpl, DashUtils.createDataSourceFactory(contentImpl, meter), meter);
                    break;
                case SMOOTH_STREAMING:
                    source = new SmoothStreamingSource(context, contentImpl,
                        new DataSource.Factory() {
                            @Override
                            public final DataSource createDataSource() {
                                // Each createDataSource() call returns a new instance, using the
                                // download-and-play source when that mode is on. Timeouts are the
                                // AgentUtils values multiplied by 1000, so a value of 30 becomes
                                // 30000.
                                if (contentImpl.isDownloadAndPlay()) {
                                    return new DownloadAndPlayDataSource(
                                        contentImpl, AgentUtils.getUserAgent(), meter,
                                        AgentUtils.connectTimeout * 1000,
                                        AgentUtils.readTimeout * 1000);
                                }
                                return new AgentHttpDataSource(AgentUtils.getUserAgent(), meter,
                                    AgentUtils.connectTimeout * 1000,
                                    AgentUtils.readTimeout * 1000);
                            }
                        }, meter);
                    break;
                case HTTP_LIVE_STREAMING:
                    source = new HlsPlaybackPreparer(context, contentImpl,
                        new DataSource.Factory() {
                            @Override
                            public final DataSource createDataSource() {
                                // This uses the same selection and timeout scaling as the Smooth
                                // Streaming factory above.
                                if (contentImpl.isDownloadAndPlay()) {
                                    return new DownloadAndPlayDataSource(
                                        contentImpl, AgentUtils.getUserAgent(), meter,
                                        AgentUtils.connectTimeout * 1000,
                                        AgentUtils.readTimeout * 1000);
                                }
                                return new AgentHttpDataSource(AgentUtils.getUserAgent(),
                                    meter, AgentUtils.connectTimeout * 1000,
                                    AgentUtils.readTimeout * 1000);
                            }
                        }, meter);
                    break;
                default:
                    throw new DRMAgentException("Unhandled DRM content format: "
                        + contentImpl.getDRMContentFormat(), DRMError.NOT_SUPPORTED);
                }

                // The controller gets this thread's looper and the thread itself, while the
                // wrapper gets the event looper from the constructor. The controller must exist
                // before the wrapper, which receives it.
                playerImpl = new DrmPlayerController(
                    contentImpl, getLooper(), source, minBufferMs, maxBufferMs, this);
                playerWrapper = new ExoPlayerMediaPlayer(contentImpl, looper, playerImpl);
            } catch (final Exception e) {
                throw new DRMAgentException("Error while preparing player: " + e.getMessage(),
                    DRMError.UNEXPECTED_CONTENT_ERROR, e);
            }
        }

        /**
         * Returns the player wrapper {@link ExoPlayerMediaPlayer}
         * 
         * @return the player wrapper {@link ExoPlayerMediaPlayer}
         */
        public final ExoPlayerMediaPlayer getPlayerWrapper() {
            // Both getters return null until onLooperPrepared has completed, so createPlayer reads
            // them only after the latch opens.
            return playerWrapper;
        }

        /**
         * Returns the player implementation {@link DrmPlayerController}
         * 
         * @return the player implementation {@link DrmPlayerController}
         */
        public final DrmPlayerController getPlayerImpl() {
            return playerImpl;
        }
    }
}
