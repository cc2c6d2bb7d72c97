/*
 * Adapts a DrmPlayerController to the MediaPlayer interface by keeping its own PlayerStateTracker.
 * The constructor registers listeners on the controller; their callbacks move the tracker between
 * states and post notifier Runnables to a Handler on the display Looper, so client listeners run
 * on that thread. Public calls such as prepare, seekTo, pause and start set the tracker state
 * before they drive the controller, and the callbacks read that state to decide which event to
 * raise: prepared, seek complete, buffering end or completion. Track selection and track queries
 * go through the DRMContentImpl, and release tears down content and controller under a lock.
 */
package com.obmelia.drmagent.internal.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.obmelia.android.exoplayer.ExoPlaybackException;
import com.obmelia.android.exoplayer.ExoPlayer;
import com.obmelia.android.exoplayer.Format;
import com.obmelia.android.exoplayer.metadata.Metadata;
import com.obmelia.android.exoplayer.upstream.HttpDataSource;
import com.obmelia.drmagent.DRMAgentException;
import com.obmelia.drmagent.DRMContent;
import com.obmelia.drmagent.DRMContentFormat;
import com.obmelia.drmagent.DRMError;
import com.obmelia.drmagent.id3.Id3Frame;
import com.obmelia.drmagent.internal.AgentUtils;
import com.obmelia.drmagent.internal.DRMContentImpl;
import com.obmelia.drmagent.internal.PlayerEngineType;
import com.obmelia.drmagent.internal.exoplayer.PlayerStateTracker.PlayerState;
import com.obmelia.drmagent.internal.nativeplayer.NativePlayerFactory;
import com.obmelia.drmagent.mediaplayer.CodecCounters;
import com.obmelia.drmagent.mediaplayer.MediaPlayer;
import com.obmelia.drmagent.subtitles.Subtitle;
import com.obmelia.drmagent.utils.SubtitleTrackHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * {@link MediaPlayer} interface adapter (over the created media player passed in the constructor).
 * <p>All the methods are delegated to the created media player.</p>
 */
public final class ExoPlayerMediaPlayer implements MediaPlayer
{

    /** Internal state machine. */
    private PlayerStateTracker stateMachine = new PlayerStateTracker();

    /** Used to lock state transitions. */
    private Lock stateLock = new ReentrantLock();

    /** Indicates whether this player has been released. */
    private boolean released = false;

    /** Indicates the current video height. */
    private int videoHeight;

    /** Indicates the current video width. */
    private int videoWidth;

    /** Registered completion listener on this media player. */
    OnCompletionListener completionListener;

    /** Registered id3 metadata listener on this media player. */
    Id3MetadataListener id3MetadataListener;

    /** Registered error listener on this media player. */
    OnErrorListener errorListener;

    /** Registered buffering listener on this media player. */
    OnBufferingUpdateListener bufferingUpdateListener;

    /** Registered info listener on this media player. */
    OnInfoListener infoListener;

    /** Registered prepared listener on this media player. */
    private OnPreparedListener preparedListener;

    /** Registered seek completion listener on this media player. */
    private OnSeekCompleteListener seekCompleteListener;

    /** Registered timed text listener on this media player. */
    protected OnTimedTextListener timedTextListener;

    /** Registered video size listener on this media player. */
    OnVideoSizeChangedListener videoSizeChangedListener;

    /** Handler that dispatches events on main thread. */
    protected final Handler handler;

    /** Last bit-rate we got reported: internal use only, to avoid duplicates. */
    int lastBitrate = 0;

    /** Engine type. */
    protected PlayerEngineType engineType;

    /** The DRM content implementation. */
    protected DRMContentImpl drmContent;

    /** Delegated player. */
    DrmPlayerController delegate;

    /**
     * Construct the ExoPlayerMediaPlayer.
     * @param drmContent the DRM content implementation
     * @param displayLooper the display Looper (used to dispatch events)
     * @param delegate the delegate used to create this instance, i.e. a DrmPlayerController object
     */
    public ExoPlayerMediaPlayer(final DRMContentImpl drmContent, final Looper displayLooper, // NOPMD
            final DrmPlayerController delegate)
    {
        // Only drmContent and the Looper are checked here. The Handler built from the Looper below
        // is where every notifier Runnable is posted, so client listeners run on that Looper's
        // thread.
        AgentUtils.checkNotNull("drmContent", drmContent);
        AgentUtils.checkNotNull("mainLooper", displayLooper);

        // engineType is fixed at EXOPLAYER for every instance of this adapter.
        engineType = PlayerEngineType.EXOPLAYER;

        this.drmContent = drmContent;
        handler = new Handler(displayLooper);

        this.delegate = delegate;

        // DRM and load errors arrive through this listener. Each handler picks an error type and a
        // DRMAgentException as extra, moves the tracker to ERROR and posts an ErrorNotifier. The
        // wrapped error listener then calls drmContent.stopPlayback before the client listener
        // runs.
        delegate.setDrmErrorListener(new DrmPlayerController.DrmErrorListener() {

            @Override
                public void onDrmError(final Exception e)
                {
                    // type is fixed to MEDIA_ERROR_UNKNOWN here, so the switch below always takes
                    // its first case group: the state becomes ERROR and drmContent.handleError is
                    // not reached. The extra keeps the exception message and cause under
                    // GENERAL_DRM_ERROR.
                    final OnErrorEventType type = OnErrorEventType.MEDIA_ERROR_UNKNOWN;
                    final Object extra = new DRMAgentException(e.getMessage(), DRMError.GENERAL_DRM_ERROR, e.getCause());

                    // Let's intercept the error and handle it
                    final Throwable ex = AgentUtils.findAgentException(e);

                    switch (type)
                    {
                        case MEDIA_ERROR_IO:
                        case MEDIA_ERROR_TIMED_OUT:
                        case MEDIA_ERROR_UNKNOWN:

                            // Setting ERROR is what a blocking prepare() polls for: its wait loop
                            // stops and it throws an IOException.
                            stateMachine.setState(PlayerState.ERROR);

                            break;
                        default:

                            if (ex != null)
                            {
                                final DRMError error = ((DRMAgentException) ex).getDRMError();

                                drmContent.handleError(error);
                            }

                            stateMachine.setState(PlayerState.ERROR);
                    }

                    // The listener is checked here when the error happens and again inside
                    // ErrorNotifier.run, because the field may be cleared between posting and
                    // running on the display thread.
                    if (errorListener != null)
                    {
                        handler.post(new ErrorNotifier(ExoPlayerMediaPlayer.this, type, extra));
                    }
                }

            @Override
                public void onLoadError(final IOException e)
                {
                    // Load errors are split three ways: an HTTP response-code failure maps to
                    // MEDIA_ERROR_IO with IO_HTTP_ERROR, a direct cause that is a
                    // SocketTimeoutException maps to MEDIA_ERROR_TIMED_OUT with IO_NETWORK_ERROR,
                    // and anything else maps to MEDIA_ERROR_IO with IO_ERROR.
                    if (e instanceof HttpDataSource.InvalidResponseCodeException)
                    {
                        final OnErrorEventType type = OnErrorEventType.MEDIA_ERROR_IO;
                        final Object extra = new DRMAgentException(e.getMessage(), DRMError.IO_HTTP_ERROR, e.getCause());

                        // Let's intercept the error and handle it
                        final Throwable ex = AgentUtils.findAgentException(e);

                        // With type fixed to MEDIA_ERROR_IO this switch runs only its first case
                        // group, setting ERROR without consulting drmContent.handleError.
                        switch (type)
                        {
                            case MEDIA_ERROR_IO:
                            case MEDIA_ERROR_TIMED_OUT:
                            case MEDIA_ERROR_UNKNOWN:

                                stateMachine.setState(PlayerState.ERROR);

                                break;
                            default:

                                if (ex != null)
                                {
                                    final DRMError error = ((DRMAgentException) ex).getDRMError();

                                    drmContent.handleError(error);
                                }

                                stateMachine.setState(PlayerState.ERROR);
                        }

                        if (errorListener != null)
                        {
                            handler.post(new ErrorNotifier(ExoPlayerMediaPlayer.this, type, extra));
                        }
                    }
                    else
                    {
                        // Only the direct cause is inspected: a SocketTimeoutException wrapped one
                        // level deeper is reported through the generic IO branch below.
                        if (e.getCause() != null && e.getCause() instanceof SocketTimeoutException)
                        {
                            final OnErrorEventType type = OnErrorEventType.MEDIA_ERROR_TIMED_OUT;
                            final Object extra = new DRMAgentException(e.getMessage(), DRMError.IO_NETWORK_ERROR, e
                                    .getCause());

                            // Let's intercept the error and handle it
                            final Throwable ex = AgentUtils.findAgentException(e);

                            switch (type)
                            {
                                case MEDIA_ERROR_IO:
                                case MEDIA_ERROR_TIMED_OUT:
                                case MEDIA_ERROR_UNKNOWN:

                                    stateMachine.setState(PlayerState.ERROR);

                                    break;
                                default:

                                    if (ex != null)
                                    {
                                        final DRMError error = ((DRMAgentException) ex).getDRMError();

                                        drmContent.handleError(error);
                                    }

                                    stateMachine.setState(PlayerState.ERROR);
                            }

                            if (errorListener != null)
                            {
                                handler.post(new ErrorNotifier(ExoPlayerMediaPlayer.this, type, extra));
                            }
                        }
                        else
                        {
                            // Fallback for any other IOException: it is reported as MEDIA_ERROR_IO
                            // with DRMError.IO_ERROR, and the tracker still ends in ERROR.
                            final OnErrorEventType type = OnErrorEventType.MEDIA_ERROR_IO;
                            final Object extra = new DRMAgentException(e.getMessage(), DRMError.IO_ERROR, e.getCause());

                            // Let's intercept the error and handle it
                            final Throwable ex = AgentUtils.findAgentException(e);

                            switch (type)
                            {
                                case MEDIA_ERROR_IO:
                                case MEDIA_ERROR_TIMED_OUT:
                                case MEDIA_ERROR_UNKNOWN:

                                    stateMachine.setState(PlayerState.ERROR);

                                    break;
                                default:

                                    if (ex != null)
                                    {
                                        final DRMError error = ((DRMAgentException) ex).getDRMError();

                                        drmContent.handleError(error);
                                    }

                                    stateMachine.setState(PlayerState.ERROR);
                            }

                            if (errorListener != null)
                            {
                                handler.post(new ErrorNotifier(ExoPlayerMediaPlayer.this, type, extra));
                            }
                        }
                    }
                }
        });

        // Playback-state callbacks are translated into tracker transitions. The translation
        // depends on the current tracker state, which the public methods set before they act on
        // the controller, so a READY after seekTo means the seek is done while a READY after
        // prepare means the player is prepared.
        delegate.addEventListener(new DrmPlayerController.PlayerStateListener() {

            @Override
                public void onPlayerStateChanged(final boolean playWhenReady, final int playbackState)
                {
                    switch (playbackState)
                    {
                        case ExoPlayer.STATE_BUFFERING:

                            // Buffering reported while RELEASING or END is ignored, so the tracker
                            // is not moved back to BUFFERING once release has begun; release waits
                            // for END, STOPPED or ERROR.
                            final PlayerState state = stateMachine.getState();

                            switch (state)
                            {
                                case RELEASING:
                                case END:

                                    break; // Ignored, player is being released
                                default:

                                    // BUFFERING_START is raised only on the transition into
                                    // BUFFERING. Repeated buffering callbacks while already
                                    // buffering only post a BufferingUpdateNotifier, which reads
                                    // the buffered percentage when it runs.
                                    if (state != PlayerState.BUFFERING)
                                    {
                                        stateMachine.setState(PlayerState.BUFFERING);

                                        if (infoListener != null)
                                        {
                                            handler.post(new BufferingStartNotifier(ExoPlayerMediaPlayer.this));
                                        }
                                    }

                                    if (bufferingUpdateListener != null)
                                    {
                                        handler.post(new BufferingUpdateNotifier(ExoPlayerMediaPlayer.this));
                                    }

                                    break;
                            }

                            break;
                        case ExoPlayer.STATE_ENDED:

                            // Before completing, pending work is drained: a SEEKING state is
                            // finished with performSeek, which posts seek complete, and a
                            // BUFFERING state with notifyBufferingEnd; both set LAST_PUSHED_STATE
                            // in the tracker. The loop repeats until the state read is neither
                            // SEEKING nor BUFFERING, so each pending event is posted before
                            // completion.
                            for (boolean inProgress = true; inProgress;)
                            {
                                switch (stateMachine.getState())
                                {
                                    case SEEKING:

                                        performSeek();

                                        break;
                                    case BUFFERING:

                                        notifyBufferingEnd();

                                        break;
                                    default:

                                        inProgress = false;
                                }

                            }

                            // COMPLETE is set whatever state the loop stopped at, including PAUSED
                            // or ERROR. The completion event is posted after any seek-complete or
                            // buffering-end events queued above, and the Handler delivers them in
                            // that order.
                            stateMachine.setState(PlayerState.COMPLETE);

                            if (completionListener != null)
                            {
                                handler.post(new CompletionNotifier(ExoPlayerMediaPlayer.this));
                            }

                            break;
                        case ExoPlayer.STATE_IDLE:

                            // An idle controller during release means the release has finished, so
                            // RELEASING becomes END. END and ERROR are kept, so a later idle
                            // report does not hide a failure, and any other state returns to IDLE.
                            final PlayerState playerState = stateMachine.getState();

                            switch (playerState)
                            {
                                case RELEASING:
                                    stateMachine.setState(PlayerState.END);

                                    break;
                                case END:
                                case ERROR:

                                    break;
                                default:

                                    stateMachine.setState(PlayerState.IDLE);
                            }

                            break;

                        case ExoPlayer.STATE_READY:

                            // READY resolves whatever operation the tracker says is pending: a
                            // seek, a preparation, or the end of a buffering phase.
                            final PlayerState st = stateMachine.getState();

                            switch (st)
                            {
                                case SEEKING:
                                    performSeek();

                                    break;
                                case PREPARING:
                                    notifyPrepared();

                                    break;
                                case BUFFERING:

                                    notifyBufferingEnd();

                                    // The state is read again after notifyBufferingEnd, because
                                    // that call changes it; the follow-up event depends on the
                                    // state now held, with PREPARING giving prepared and SEEKING
                                    // giving seek complete.
                                    switch (stateMachine.getState())
                                    {
                                        case PREPARING:
                                            notifyPrepared();

                                            break;
                                        case SEEKING:
                                            performSeek();

                                            break;
                                        case PLAYING:

                                            // Seek complete is also raised when the state reached
                                            // is PLAYING and the tracker's previous state was
                                            // SEEKING or PAUSED; for any other previous state
                                            // nothing more is posted.
                                            final PlayerState previousState = stateMachine.getPreviousState();

                                            if (previousState == PlayerState.SEEKING || previousState == PlayerState.PAUSED)
                                            {
                                                notifySeekComplete();
                                            }

                                            break;
                                        default:
                                    }

                                    break;

                                // A READY during release also counts as finished, letting the wait
                                // loop in release() see END.
                                case RELEASING:
                                    stateMachine.setState(PlayerState.END);

                                    break; // The player is being released
                                default:
                            }

                            break;

                        default:
                    }
                }

            @Override
                public void onPlayerError(final Exception e)
                {
                    // Playback errors are mapped by ExoPlaybackException type: renderer and
                    // unexpected errors become MEDIA_ERROR_INTERNAL, HTTP source errors become IO
                    // or timed-out errors according to their open, close or read type, other
                    // source errors become MEDIA_ERROR_INTERNAL, and an exception of any other
                    // class becomes MEDIA_ERROR_UNKNOWN.
                    if (e instanceof ExoPlaybackException)
                    {
                        ExoPlaybackException playbackException = (ExoPlaybackException) e;
                        // An ExoPlaybackException type not listed in this switch matches no case,
                        // so no state change and no event follow.
                        switch (playbackException.type)
                        {
                            case ExoPlaybackException.TYPE_RENDERER:
                            case ExoPlaybackException.TYPE_UNEXPECTED:
                            {
                                // MEDIA_ERROR_INTERNAL is not in the first case group, so the
                                // default branch runs here: if findAgentException finds an agent
                                // exception in the chain, its DRMError goes to
                                // drmContent.handleError before the state becomes ERROR.
                                final OnErrorEventType type = OnErrorEventType.MEDIA_ERROR_INTERNAL;
                                final Object extra = new DRMAgentException(playbackException.getMessage(),
                                        DRMError.MEDIA_PLAYER_INTERNAL_ERROR);

                                // Let's intercept the error and handle it
                                final Throwable ex = AgentUtils.findAgentException(playbackException);

                                switch (type)
                                {
                                    case MEDIA_ERROR_IO:
                                    case MEDIA_ERROR_TIMED_OUT:
                                    case MEDIA_ERROR_UNKNOWN:

                                        stateMachine.setState(PlayerState.ERROR);

                                        break;
                                    default:

                                        if (ex != null)
                                        {
                                            // The cast relies on findAgentException returning a
                                            // DRMAgentException whenever its result is non-null.
                                            final DRMError error = ((DRMAgentException) ex).getDRMError();

                                            drmContent.handleError(error);
                                        }

                                        stateMachine.setState(PlayerState.ERROR);
                                }

                                if (errorListener != null)
                                {
                                    handler.post(new ErrorNotifier(ExoPlayerMediaPlayer.this, type, extra));
                                }
                            }
                                break;
                            case ExoPlaybackException.TYPE_SOURCE:
                                // Only HTTP data-source failures are split further. The source
                                // exception's type chooses the event type, and an HTTP type other
                                // than open, close or read matches no case, so neither a state
                                // change nor an event follows.
                                if (playbackException.getSourceException() instanceof HttpDataSource.HttpDataSourceException)
                                {
                                    HttpDataSource.HttpDataSourceException sourceException = (HttpDataSource.HttpDataSourceException) playbackException
                                            .getSourceException();
                                    switch (sourceException.type)
                                    {
                                        case HttpDataSource.HttpDataSourceException.TYPE_CLOSE:
                                        case HttpDataSource.HttpDataSourceException.TYPE_OPEN:
                                        {
                                            // Open and close failures report MEDIA_ERROR_IO with
                                            // IO_ERROR; the extra carries only the source
                                            // exception's message, not its cause.
                                            final OnErrorEventType type = OnErrorEventType.MEDIA_ERROR_IO;
                                            final Object extra = new DRMAgentException(sourceException.getMessage(),
                                                    DRMError.IO_ERROR);

                                            // Let's intercept the error and handle it
                                            final Throwable ex = AgentUtils.findAgentException(e);

                                            switch (type)
                                            {
                                                case MEDIA_ERROR_IO:
                                                case MEDIA_ERROR_TIMED_OUT:
                                                case MEDIA_ERROR_UNKNOWN:

                                                    stateMachine.setState(PlayerState.ERROR);

                                                    break;
                                                default:

                                                    if (ex != null)
                                                    {
                                                        final DRMError error = ((DRMAgentException) ex)
                                                                .getDRMError();

                                                        drmContent.handleError(error);
                                                    }

                                                    stateMachine.setState(PlayerState.ERROR);
                                            }

                                            if (errorListener != null)
                                            {
                                                handler.post(new ErrorNotifier(ExoPlayerMediaPlayer.this, type, extra));
                                            }
                                        }
                                            break;
                                        case HttpDataSource.HttpDataSourceException.TYPE_READ:
                                        {
                                            // A read failure is reported as MEDIA_ERROR_TIMED_OUT
                                            // with IO_HTTP_READ_ERROR. As a first-group type it
                                            // sets ERROR without calling drmContent.handleError.
                                            final OnErrorEventType type = OnErrorEventType.MEDIA_ERROR_TIMED_OUT;
                                            final Object extra = new DRMAgentException(sourceException.getMessage(),
                                                    DRMError.IO_HTTP_READ_ERROR);

                                            // Let's intercept the error and handle it
                                            final Throwable ex = AgentUtils.findAgentException(e);

                                            switch (type)
                                            {
                                                case MEDIA_ERROR_IO:
                                                case MEDIA_ERROR_TIMED_OUT:
                                                case MEDIA_ERROR_UNKNOWN:

                                                    stateMachine.setState(PlayerState.ERROR);

                                                    break;
                                                default:

                                                    if (ex != null)
                                                    {
                                                        final DRMError error = ((DRMAgentException) ex)
                                                                .getDRMError();
                                                        drmContent.handleError(error);
                                                    }

                                                    stateMachine.setState(PlayerState.ERROR);
                                            }

                                            if (errorListener != null)
                                            {
                                                handler.post(new ErrorNotifier(ExoPlayerMediaPlayer.this, type, extra));
                                            }
                                        }
                                            break;
                                    }
                                }
                                else
                                {
                                    // Non-HTTP source errors take the same INTERNAL path as
                                    // renderer errors, so an agent exception found in the chain
                                    // reaches drmContent.handleError.
                                    final OnErrorEventType type = OnErrorEventType.MEDIA_ERROR_INTERNAL;
                                    final Object extra = new DRMAgentException(playbackException.getMessage(),
                                            DRMError.MEDIA_PLAYER_INTERNAL_ERROR);

                                    // Let's intercept the error and handle it
                                    final Throwable ex = AgentUtils.findAgentException(playbackException);

                                    switch (type)
                                    {
                                        case MEDIA_ERROR_IO:
                                        case MEDIA_ERROR_TIMED_OUT:
                                        case MEDIA_ERROR_UNKNOWN:

                                            stateMachine.setState(PlayerState.ERROR);

                                            break;
                                        default:

                                            if (ex != null)
                                            {
                                                final DRMError error = ((DRMAgentException) ex).getDRMError();

                                                drmContent.handleError(error);
                                            }

                                            stateMachine.setState(PlayerState.ERROR);
                                    }

                                    if (errorListener != null)
                                    {
                                        handler.post(new ErrorNotifier(ExoPlayerMediaPlayer.this, type, extra));
                                    }
                                }
                        }
                    }
                    else
                    {
                        // Any other exception class is reported as MEDIA_ERROR_UNKNOWN with
                        // MEDIA_PLAYER_INTERNAL_ERROR and, being in the first case group, skips
                        // drmContent.handleError.
                        final OnErrorEventType type = OnErrorEventType.MEDIA_ERROR_UNKNOWN;
                        final Object extra = new DRMAgentException(e.getMessage(), DRMError.MEDIA_PLAYER_INTERNAL_ERROR);

                        // Let's intercept the error and handle it
                        final Throwable ex = AgentUtils.findAgentException(e);

                        switch (type)
                        {
                            case MEDIA_ERROR_IO:
                            case MEDIA_ERROR_TIMED_OUT:
                            case MEDIA_ERROR_UNKNOWN:

                                stateMachine.setState(PlayerState.ERROR);

                                break;
                            default:

                                if (ex != null)
                                {
                                    final DRMError error = ((DRMAgentException) ex).getDRMError();

                                    drmContent.handleError(error);
                                }

                                stateMachine.setState(PlayerState.ERROR);
                        }

                        if (errorListener != null)
                        {
                            handler.post(new ErrorNotifier(ExoPlayerMediaPlayer.this, type, extra));
                        }

                    }
                }

            @Override
                public void onVideoSizeChanged(final int width, final int height)
                {
                    // The size is stored before the listener check, so getVideoWidth and
                    // getVideoHeight reflect the latest report even when no size listener is
                    // registered.
                    videoWidth = width;
                    videoHeight = height;

                    if (videoSizeChangedListener != null)
                    {
                        handler.post(new VideoSizeNotifier(ExoPlayerMediaPlayer.this, width, height));
                    }
                }
        });

        // Statistics callbacks only forward to the info listener through posted notifiers; none of
        // them touches the tracker state.
        delegate.setPlaybackStatsListener(new DrmPlayerController.PlaybackStatsListener() {

            @Override
                public void onDownstreamFormatChanged(final Format format, final int trackSelectionReason)
                {
                    // lastBitrate suppresses repeated reports of the same bitrate: with formats at
                    // 800000, 800000 and 1200000 only the first and third post a quality change.
                    // Since lastBitrate starts at 0, a first format with bitrate 0 is never
                    // reported. The value is updated even when no info listener is registered.
                    if (lastBitrate != format.bitrate)
                    {
                        if (infoListener != null)
                        {
                            handler.post(new VideoQualityNotifier(ExoPlayerMediaPlayer.this, format));
                        }

                        lastBitrate = format.bitrate;
                    }
                }

            @Override
                public void onDroppedFrames(final int droppedFrameCount)
                {
                    // Each dropped-frame report is forwarded as a track-lagging info event
                    // carrying the count, with no deduplication.
                    if (infoListener != null)
                    {
                        handler.post(new VideoTrackLaggingNotifier(ExoPlayerMediaPlayer.this, droppedFrameCount));
                    }
                }

            @Override
                public void onBandwidthSample(final long bandwidth)
                {
                    if (infoListener != null)
                    {
                        // Bandwidth samples are forwarded as they come; BandwidthNotifier narrows
                        // the long to int when it calls the listener.
                        handler.post(new BandwidthNotifier(ExoPlayerMediaPlayer.this, bandwidth));
                    }
                }

            @Override
                public void onRenderedFirstFrame()
                {
                    if (infoListener != null)
                    {
                        handler.post(new RenderingStartNotifier(ExoPlayerMediaPlayer.this));
                    }
                }
        });
        // ID3 metadata is passed on unconverted; Id3MetadataNotifier turns the supported frame
        // types into Id3Frame objects on the display thread when it runs.
        delegate.setMetadataListener(new DrmPlayerController.MetadataListener() {

            @Override
                public void onMetadata(final Metadata metadata)
                {
                    if (id3MetadataListener != null)
                    {
                        handler.post(new Id3MetadataNotifier(ExoPlayerMediaPlayer.this, metadata));
                    }
                }
        });

        // The tracker is set to IDLE last, after every controller listener is in place;
        // markInitialized moves it to INITIALIZED later.
        stateMachine.setState(PlayerState.IDLE);
    }

    private void notifyBufferingEnd()
    {
        // Leaves the BUFFERING state by setting LAST_PUSHED_STATE in the tracker, then posts a
        // final buffering update and a BUFFERING_END info event, both carrying the buffered
        // percentage read at run time on the display thread.
        stateMachine.setState(PlayerState.LAST_PUSHED_STATE);

        if (bufferingUpdateListener != null)
        {
            handler.post(new Runnable() {
                public void run()
                {
                    // Each posted Runnable re-checks its listener, because the field may be set to
                    // null between posting and running.
                    if (bufferingUpdateListener != null)
                    {
                        bufferingUpdateListener.onBufferingUpdate(ExoPlayerMediaPlayer.this, delegate
                                .getBufferedPercentage());
                    }
                }
            });
        }

        if (infoListener != null)
        {
            handler.post(new Runnable() {
                public void run()
                {
                    if (infoListener != null)
                    {
                        infoListener.onInfo(ExoPlayerMediaPlayer.this, OnInfoEventType.MEDIA_INFO_BUFFERING_END,
                                delegate.getBufferedPercentage());
                    }
                }
            });
        }
    }

    private void notifyPrepared()
    {
        // PREPARED is set before the prepared event is posted, and this assignment is what ends
        // the polling loop in prepare().
        stateMachine.setState(PlayerState.PREPARED);
        if (preparedListener != null)
        {
            handler.post(new Runnable() {

                public void run()
                {
                    if (preparedListener != null)
                    {
                        preparedListener.onPrepared(ExoPlayerMediaPlayer.this);
                    }
                }
            });
        }

        // Live content is announced as not seekable right after preparation, with 0 as extra. It
        // is queued after the prepared event, so listeners see prepared first.
        if (infoListener != null && drmContent.isLive())
        {
            handler.post(new Runnable() {

                public void run()
                {
                    if (infoListener != null)
                    {
                        infoListener.onInfo(ExoPlayerMediaPlayer.this, OnInfoEventType.MEDIA_INFO_NOT_SEEKABLE, 0);
                    }
                }

            });
        }
    }

    private void notifySeekComplete()
    {
        // The post goes through the wrapper built by setOnSeekCompleteListener, which clears the
        // subtitle session flag before calling the client.
        if (seekCompleteListener != null)
        {
            handler.post(new Runnable() {
                public void run()
                {
                    if (seekCompleteListener != null)
                    {
                        seekCompleteListener.onSeekComplete(ExoPlayerMediaPlayer.this);
                    }
                }
            });
        }
    }

    private void performSeek()
    {
        delegate.getPlaybackState();

        // Sets LAST_PUSHED_STATE in the tracker to leave SEEKING, then posts seek complete; both
        // the READY and ENDED handlers call this when a seek is pending.
        stateMachine.setState(PlayerState.LAST_PUSHED_STATE);

        notifySeekComplete();
    }

    /*
     * MediaPlayer interface implementation
     */

    /**
     * @see MediaPlayer.attachAuxEffect
     */
    @Override
    public void attachAuxEffect(final int effectId)
    {
        // Refused only in PREPARED, with INVALID_STATE; in every other state, including IDLE and
        // END, the effect id is handed to the controller's setVideoSessionId.
        final PlayerState state = stateMachine.getState();
        switch (state)
        {
            case PREPARED:

                throw new DRMAgentException("Error while calling attachAuxEffect", DRMError.INVALID_STATE);

            default:

                delegate.setVideoSessionId(effectId);
        }
    }

    /**
     * @see MediaPlayer.setAudioTrack(AudioTrack)
     */
    @Override
    public void setAudioTrack(final DRMContent.AudioTrack track)
    {
        // The track is recorded on the content first, then the audio renderer override is computed
        // against the track list the content uses.
        drmContent.setAudioTrack(track);

        List<DRMContent.AudioTrack> availableTracks;
        // For HLS played while downloading, the track list comes from the download-and-play
        // request, so the override index matches that request's tracks rather than
        // getAudioTracks().
        if (drmContent.getDRMContentFormat() == DRMContentFormat.HTTP_LIVE_STREAMING && drmContent.isDownloadAndPlay())
        {
            availableTracks = drmContent.getDownloadAndPlayRequest().mAudioTracks;
        }
        else
        {
            availableTracks = drmContent.getAudioTracks();
        }

        // Renderer type 1: audio
        delegate.setRendererOverride(1, NativePlayerFactory.getTrackOverride(availableTracks, track));
    }

    /**
     * @see MediaPlayer.setAudioTrack(AudioQualityLevel)
     */
    @Override
    public void setAudioTrack(final DRMContent.AudioTrack track, final DRMContent.AudioQualityLevel audioQualityLevel)
    {
        // Selection goes through the one-argument overload, which already stores the track; the
        // second call stores it again together with the quality level.
        setAudioTrack(track);

        // Delegate storage of audioQualityLevel to DRMContent
        drmContent.setAudioTrack(track, audioQualityLevel);
    }

    /**
     * @see MediaPlayer.setSubtitleTrack
     */
    @Override
    public void setSubtitleTrack(final DRMContent.SubtitleTrack track)
    {
        // Three cases: hard-coded subtitles offer nothing to select, a track equal to the current
        // one or the presence of sideloaded tracks skips renderer changes, and otherwise the text
        // renderer override is changed. In all three the requested track is stored at the end.
        if (drmContent.getSubtitleManager().hasHardcodedSubtitles())
        {
            // Nothing to select
        }
        else if (SubtitleTrackHelper.isSame(track, drmContent.getSubtitleTrack())
                || drmContent.getSideloadedSubtitleManager().hasSideloadedSubtitleTracks())
        {
            // Track already selected or sideloaded subtitle tracks present: nothing to select
        }
        else
        {
            // Handle subtitle selection
            List<DRMContent.SubtitleTrack> subtitleTracks;
            if (drmContent.getDRMContentFormat() == DRMContentFormat.HTTP_LIVE_STREAMING
                    && drmContent.isDownloadAndPlay())
            {
                subtitleTracks = drmContent.getDownloadAndPlayRequest().mSubtitleTracks;
            }
            else
            {
                subtitleTracks = drmContent.getSubtitleTracks();
            }

            // Turning subtitles off clears the override computed from the currently stored track.
            // This must run before drmContent.setSubtitleTrack below replaces it, otherwise the
            // index of the no-subtitle track would be looked up instead.
            if (SubtitleTrackHelper.isSame(track, DRMContent.NO_SUBTITLE_TRACK))
            {
                delegate.clearTextRendererOverride(NativePlayerFactory.getTrackOverride(subtitleTracks,
                        drmContent.getSubtitleTrack()));
            }
            else
            {
                // Renderer type 2: text
                delegate.setRendererOverride(2, NativePlayerFactory.getTrackOverride(subtitleTracks, track));
            }
        }

        drmContent.setSubtitleTrack(track);
    }

    /**
     * @see MediaPlayer.updateCodecCounters
     */
    @Override
    public void updateCodecCounters(CodecCounters codecCounters)
    {
        // Fills the caller's CodecCounters in place; nothing is returned.
        delegate.fillCodecCounters(codecCounters);
    }

    /**
     * @see MediaPlayer.getAudioSessionId
     */
    @Override
    public int getAudioSessionId()
    {
        return delegate.getAudioSessionId();
    }

    /**
     * @see MediaPlayer.getCurrentPosition
     */
    @Override
    public long getCurrentPosition()
    {
        // A null controller yields position 0 instead of throwing; getDuration has no such check.
        if (delegate == null)
        {
            return 0;
        }
        else
        {
            return delegate.getCurrentPosition();
        }
    }

    /**
     * @see MediaPlayer.getDuration
     */
    @Override
    public long getDuration()
    {
        return delegate.getDuration();
    }

    /**
     * @see MediaPlayer.getVideoHeight
     */
    @Override
    public int getVideoHeight()
    {
        // Both dimensions come from the last onVideoSizeChanged callback and are 0 until one
        // arrives.
        return videoHeight;
    }

    /**
     * @see MediaPlayer.getVideoWidth
     */
    @Override
    public int getVideoWidth()
    {
        return videoWidth;
    }

    /**
     * @see MediaPlayer.isLooping
     */
    @Override
    public boolean isLooping()
    {
        // Looping is not offered; both isLooping and setLooping always throw.
        throw new UnsupportedOperationException("Not Supported");
    }

    /**
     * @see MediaPlayer.isPlaying
     */
    @Override
    public boolean isPlaying()
    {
        // Playing means the controller will play when ready and the tracker is BUFFERING, SEEKING
        // or PLAYING. After pause() the state is PAUSED, so this returns false even before the
        // controller reacts.
        boolean playing = false;

        try
        {
            // on se base sur playWhenReady et sur etat precis du media player pour evaluer s'il est ou n'est pas en
            // etat 'playing'...
            if (delegate != null && delegate.getPlayWhenReady())
            {
                final PlayerState state = stateMachine.getState();
                playing = state == PlayerState.BUFFERING || state == PlayerState.SEEKING
                        || state == PlayerState.PLAYING;
            }
        }
        catch (IllegalStateException e)
        {
            // Not playing
        }

        return playing;
    }

    /**
     * @see MediaPlayer.pause
     */
    @Override
    public void pause() throws IllegalStateException
    {
        // this best way to implement pause is by setting its playWhenReady won't play when ready...
        stateMachine.setState(PlayerState.PAUSED);
        // PAUSED is set before playWhenReady is cleared, so a READY arriving in between finds
        // PAUSED and raises nothing for it.
        delegate.setPlayWhenReady(false);
    }

    /**
     * @see MediaPlayer.prepare
     */
    @Override
    public void prepare() throws IOException, IllegalStateException
    {
        // PREPARING must be set before restart, because the READY callback raises prepared only
        // when it finds PREPARING, either directly or after buffering ends.
        stateMachine.setState(PlayerState.PREPARING);

        delegate.restart();

        // Blocks the caller, checking every 50 ms until notifyPrepared sets PREPARED. A reported
        // error or an interrupt ends the wait with an IOException.
        while (stateMachine.getState() != PlayerState.PREPARED)
        {
            if (stateMachine.getState() == PlayerState.ERROR)
            {
                // ERROR is set by the error callbacks registered in the constructor, so a failed
                // preparation surfaces here as an IOException and not only as an error event.
                throw new IOException("Error while waiting for preparation");
            }
            try
            {
                Thread.sleep(50L);
            }
            catch (InterruptedException e)
            {
                // An interrupt during the wait is reported the same way, as an IOException.
                throw new IOException("Interrupted while waiting for preparation");
            }
        }
    }

    /**
     * @see MediaPlayer.prepareAsync
     */
    @Override
    public void prepareAsync() throws IllegalStateException
    {
        // Returns at once. The controller restart runs on a new thread, and completion is reported
        // only through the prepared event posted by notifyPrepared, or through the error listener.
        stateMachine.setState(PlayerState.PREPARING);

        new Thread(new Runnable() {
            public void run()
            {
                delegate.restart();
            }
        }).start();
    }

    /**
     * @see MediaPlayer.release
     */
    @Override
    public void release()
    {
        // A second release returns here without touching the lock; released is set only at the end
        // of a release that ran.
        if (released)
        {
            return;
        }

        // stateLock is held for the whole teardown, so concurrent release calls that pass the
        // check above run their teardown one after another.
        stateLock.lock(); // Lock state machine operations

        try
        {
            // Content playback is stopped and the session end reported before the controller is
            // touched.
            drmContent.stopPlayback();

            // Notify the session end
            drmContent.notifySessionEnded();

            // The state is captured before RELEASING is set, since the switch below needs the
            // pre-release state to choose between stopping the player and ending at once.
            final PlayerState state = stateMachine.getState();

            stateMachine.setState(PlayerState.RELEASING);
            try
            {
                switch (state)
                {
                    // Active states stop the controller and stay in RELEASING; an IDLE or READY
                    // callback arriving afterwards moves RELEASING to END.
                    case BUFFERING:
                    case SEEKING:
                    case PLAYING:

                        delegate.stopPlayer();
                        break;
                    case ERROR:
                    case PREPARING:
                    case COMPLETE:
                    case STOPPED:
                    case PREPARED:

                        // States with nothing to stop go straight to END; any other state, such as
                        // IDLE, INITIALIZED or PAUSED, is left in RELEASING for a callback to
                        // finish.
                        stateMachine.setState(PlayerState.END);
                        break;
                    default:
                        break;
                }

                delegate.release();

                // Unless the player had failed, the state is re-read until it reaches END, STOPPED
                // or ERROR or 2000 ms have passed since waitStart; on timeout release continues
                // anyway. After an error the state is set to END directly, with no wait.
                if (state != PlayerState.ERROR)
                {
                    // Wait (at most 2 seconds) for the player to reach a final state
                    final long waitStart = System.currentTimeMillis();
                    boolean endState = false;
                    while (!endState && (System.currentTimeMillis() - waitStart) < 2000L)
                    {
                        final PlayerState st = stateMachine.getState();
                        switch (st)
                        {
                            case ERROR:
                                // Considered as end state in case of error

                                endState = true;

                                break;

                            case END:
                            case STOPPED:
                                endState = true;
                                break;

                            default:
                                break;
                        }
                    }
                }
                else
                {
                    stateMachine.setState(PlayerState.END);
                }
            }
            catch (Exception e)
            {
                // Ignored
            }

            // Exceptions thrown while stopping or releasing the controller are swallowed above, so
            // the content is still released and released is still set to true.
            drmContent.releaseMediaPlayer();

            released = true;

        }
        finally
        {
            // Unlocking in finally keeps the lock from staying held if the content calls before
            // the inner try throw.
            stateLock.unlock();
        }
    }

    /**
     * @see MediaPlayer.reset
     */
    @Override
    public void reset()
    {
        if (released)
        {
            return;
        }

        // reset only stops content playback: the tracker state and the controller are left as they
        // are, and it does nothing after release.
        drmContent.stopPlayback();
    }

    /**
     * @see MediaPlayer.seekTo
     */
    @Override
    public void seekTo(final long position) throws IllegalStateException
    {
        // SEEKING is set before the seek, so the READY or ENDED callback that follows treats it as
        // a pending seek and calls performSeek. The subtitle session flag set here is cleared by
        // the seek-complete wrapper through resetSeekFlag.
        stateMachine.setState(PlayerState.SEEKING);
        delegate.seekTo(position);
        drmContent.setSubtitleSessionActive(true);
    }

    /**
     * @see MediaPlayer.setAudioSessionId
     */
    @Override
    public void setAudioSessionId(final int sessionId) throws IllegalArgumentException, IllegalStateException
    {
        // Like attachAuxEffect, only PREPARED is refused, with INVALID_STATE.
        final PlayerState state = stateMachine.getState();
        switch (state)
        {
            case PREPARED:

                throw new DRMAgentException("Error while calling setAudioSessionId", DRMError.INVALID_STATE);

            default:

                delegate.setAudioSessionId(sessionId);
        }
    }

    /**
     * @see MediaPlayer#setAuxEffectSendLevel
     */
    @Override
    public void setAuxEffectSendLevel(final float level)
    {
        try
        {

            // Any failure of the controller is replaced by a DRMAgentException with
            // MEDIA_PLAYER_PREPARATION_ERROR; the original exception is not attached.
            delegate.setAuxEffectLevel(level);
        }
        catch (Exception e)
        {
            throw new DRMAgentException("Error while calling setAuxEffectSendLevel on the delegated player",
                    DRMError.MEDIA_PLAYER_PREPARATION_ERROR);
        }
    }

    /**
     * Call back used to trigger initial state callback manually.
     */
    public void markInitialized()
    {
        // Nothing else in this class sets INITIALIZED; without this call the tracker stays IDLE
        // until prepare or prepareAsync.
        stateMachine.setState(PlayerState.INITIALIZED);
    }

    /**
     * @see MediaPlayer.setDisplay
     */
    @Override
    public void setDisplay(final SurfaceHolder display)
    {
        try
        {

            // A null holder clears the controller surface. An IllegalStateException is ignored
            // here, whereas setSurface wraps any exception in a DRMAgentException.
            if (display != null)
            {
                delegate.setOutputSurface(display.getSurface());
            }
            else
            {
                delegate.clearSurface();
            }
        }
        catch (IllegalStateException e)
        {
            // Ignored
        }
    }

    /**
     * @see MediaPlayer.setLooping
     */
    @Override
    public void setLooping(final boolean loop)
    {
        throw new UnsupportedOperationException("Not Supported");

    }

    /**
     * @see MediaPlayer.setNextMediaPlayer
     */
    @Override
    public void setNextMediaPlayer(final MediaPlayer next)
    {
        throw new UnsupportedOperationException("Not Supported");
    }

    /**
     * @see MediaPlayer.setOnBufferingUpdateListener
     */
    @Override
    public void setOnBufferingUpdateListener(final OnBufferingUpdateListener listener)
    {
        // The client listener is wrapped so the callback always receives this adapter as its
        // MediaPlayer argument; null unregisters. The other listener setters below follow the same
        // pattern.
        if (listener != null)
        {
            bufferingUpdateListener = new OnBufferingUpdateListener() {
                public void onBufferingUpdate(final MediaPlayer mp, final int percent)
                {
                    listener.onBufferingUpdate(ExoPlayerMediaPlayer.this, percent);
                }
            };
        }
        else
        {
            bufferingUpdateListener = null;
        }
    }

    /**
     * @see MediaPlayer.setOnCompletionListener
     */
    @Override
    public void setOnCompletionListener(final OnCompletionListener listener)
    {
        if (listener != null)
        {
            // BufferingUpdate and completion notifiers read the field when they run, so replacing
            // or clearing the listener affects events already posted but not yet delivered.
            completionListener = new OnCompletionListener() {
                public void onCompletion(final MediaPlayer mp)
                {
                    listener.onCompletion(ExoPlayerMediaPlayer.this);
                }
            };
        }
        else
        {
            completionListener = null;
        }

    }

    /**
     * @see MediaPlayer.setOnErrorListener
     */
    @Override
    public void setOnErrorListener(final OnErrorListener listener)
    {
        if (listener != null)
        {
            // The error wrapper stops content playback before the client sees the error, and
            // returns the client's result.
            errorListener = new OnErrorListener() {
                public boolean onError(final MediaPlayer mp, final OnErrorEventType what, final Object extra)
                {
                    drmContent.stopPlayback();

                    return listener.onError(ExoPlayerMediaPlayer.this, what, extra);
                }
            };
        }
        else
        {
            errorListener = null;
        }

    }

    /**
     * @see MediaPlayer.setOnInfoListener
     */
    @Override
    public void setOnInfoListener(final OnInfoListener listener)
    {
        if (listener != null)
        {
            // The info wrapper returns the client's result; every info notifier above calls it
            // with this adapter.
            infoListener = new OnInfoListener() {
                public boolean onInfo(final MediaPlayer mp, final OnInfoEventType what, final Object extra)
                {
                    return listener.onInfo(ExoPlayerMediaPlayer.this, what, extra);
                }
            };
        }
        else
        {
            infoListener = null;
        }

    }

    /**
     * @see MediaPlayer#setId3MetadataListener
     */
    @Override
    public void setId3MetadataListener(final Id3MetadataListener listener)
    {
        if (listener != null)
        {
            // The ID3 wrapper passes the frame list unchanged; Id3MetadataNotifier builds a fresh
            // list for each event.
            id3MetadataListener = new Id3MetadataListener() {
                public void onId3Metadata(final List<Id3Frame> metadata)
                {
                    listener.onId3Metadata(metadata);
                }
            };
        }
        else
        {
            id3MetadataListener = null;
        }

    }

    /**
     * @see MediaPlayer#retrieveMediaPlayer
     */
    @Override
    public Object retrieveMediaPlayer()
    {
        // No underlying player object is exposed; callers always get null.
        return null;
    }

    /**
     * @see MediaPlayer.setOnPreparedListener
     */
    @Override
    public void setOnPreparedListener(final OnPreparedListener listener)
    {
        if (listener != null)
        {
            preparedListener = new OnPreparedListener() {
                public void onPrepared(final MediaPlayer mp)
                {
                    listener.onPrepared(ExoPlayerMediaPlayer.this);
                }
            };
        }
        else
        {
            preparedListener = null;
        }

    }

    /**
     * @see MediaPlayer.setOnSeekCompleteListener
     */
    @Override
    public void setOnSeekCompleteListener(final OnSeekCompleteListener listener)
    {
        if (listener != null)
        {
            seekCompleteListener = new OnSeekCompleteListener() {
                public void onSeekComplete(final MediaPlayer mp)
                {
                    // resetSeekFlag runs before the client callback, ending the subtitle session
                    // flag set by seekTo.
                    resetSeekFlag();
                    listener.onSeekComplete(ExoPlayerMediaPlayer.this);
                }
            };
        }
        else
        {
            seekCompleteListener = null;
        }

    }

    /**
     * @see MediaPlayer.setOnTimedTextListener
     */
    @Override
    public void setOnTimedTextListener(final OnTimedTextListener listener)
    {
        if (listener != null)
        {
            // The subtitle path goes through setTimedTextListenerInternal, which also registers a
            // subtitle listener on the controller.
            setTimedTextListenerInternal(new OnTimedTextListener() {
                public void onSubtitle(final MediaPlayer mp, Subtitle subtitle)
                {
                    listener.onSubtitle(ExoPlayerMediaPlayer.this, subtitle);
                }
            });
        }
        else
        {
            setTimedTextListenerInternal(null);
        }
    }

    /**
     * @see com.obmelia.drmagent.mediaplayer.MediaPlayer#setOnTimedTextListener(MediaPlayer.OnTimedTextListener)
     */
    private void setTimedTextListenerInternal(OnTimedTextListener listener)
    {
        timedTextListener = listener;

        // The controller's subtitle listener is registered again on each call, even when listener
        // is null; subtitles then reach dispatchSubtitle, which drops them while timedTextListener
        // is null.
        delegate.setSubtitleListener(new DrmPlayerController.SubtitleListener() {

            @Override
            public void onSubtitle(Subtitle subtitle)
            {
                dispatchSubtitle(subtitle);
            }
        });

    }

    /**
     * @see MediaPlayer#setOnVideoSizeChangedListener
     */
    @Override
    public void setOnVideoSizeChangedListener(final OnVideoSizeChangedListener listener)
    {
        if (listener != null)
        {
            videoSizeChangedListener = new OnVideoSizeChangedListener() {
                public void onVideoSizeChanged(final MediaPlayer mp, final int width, final int height)
                {
                    listener.onVideoSizeChanged(ExoPlayerMediaPlayer.this, width, height);
                }
            };
        }
        else
        {
            videoSizeChangedListener = null;
        }
    }

    /**
     * @see MediaPlayer#setScreenOnWhilePlaying
     */
    @Override
    public void setScreenOnWhilePlaying(final boolean screenOn)
    {
        // No op.
    }

    /**
     * @see MediaPlayer#setSurface
     */
    @Override
    public void setSurface(final Surface surface)
    {
        try
        {
            // Unlike setDisplay, any exception from the controller is rethrown as a
            // DRMAgentException with MEDIA_PLAYER_PREPARATION_ERROR.
            if (surface != null)
            {
                delegate.setOutputSurface(surface);
            }
            else
            {
                delegate.clearSurface();
            }
        }
        catch (Exception e)
        {
            throw new DRMAgentException("Error while calling setSurfaceMethod on the delegated player",
                    DRMError.MEDIA_PLAYER_PREPARATION_ERROR);
        }
    }

    /**
     * @see MediaPlayer#setVideoScalingMode
     */
    @Override
    public void setVideoScalingMode(final int mode)
    {
        // The UnsupportedOperationException thrown here is caught just below, so callers always
        // receive a DRMAgentException instead.
        try
        {
            // Not implemented
            throw new UnsupportedOperationException("Not Supported");
        }
        catch (Exception e)
        {
            throw new DRMAgentException("Error while calling setVideoScalingMode on the delegated player",
                    DRMError.MEDIA_PLAYER_PREPARATION_ERROR);
        }
    }

    /**
     * @see MediaPlayer#setVolume(float, float)
     */
    @Override
    public void setVolume(final float leftVolume, final float rightVolume)
    {
        // Only equal channel volumes are accepted: 0.5f and 0.5f set the controller volume to
        // 0.5f, while 0.5f and 0.6f throw before the controller is touched.
        if (leftVolume != rightVolume)
        {
            throw new IllegalArgumentException("Different volumes left/rigth is not supported");
        }

        delegate.setVolume(leftVolume);
    }

    /**
     * @see MediaPlayer.setWakeMode
     */
    @Override
    public void setWakeMode(final Context context, final int mode)
    {
        throw new UnsupportedOperationException("Not Supported");
    }

    /**
     * @see MediaPlayer#start
     */
    @Override
    public void start() throws IllegalStateException
    {
        // PLAYING is set before playWhenReady, so isPlaying reports true as soon as this returns.
        stateMachine.setState(PlayerState.PLAYING);
        delegate.setPlayWhenReady(true);
    }

    /**
     * @see MediaPlayer#stop
     */
    @Override
    public void stop() throws IllegalStateException
    {
        // this best way to implement stop is by setting its playWhenReady to false...

        try
        {
            // STOPPED is one of the states release() accepts as final, and any exception from the
            // controller is ignored, so stop never throws.
            stateMachine.setState(PlayerState.STOPPED);
            delegate.setPlayWhenReady(false);
        }
        catch (Exception e)
        {
            // Ignored
        }
    }

    /**
     * @see MediaPlayer#setupClosedCaptionTrack
     */
    @Override
    public void setupClosedCaptionTrack(final int index, final boolean enabled)
    {
        // index is used directly as the text renderer override, unlike setSubtitleTrack, which
        // derives it from the track list through NativePlayerFactory.getTrackOverride.
        if (enabled)
        {
            // Renderer type 2: text
            delegate.setRendererOverride(2, index);
        }
        else
        {
            delegate.clearTextRendererOverride(index);
        }
    }

    /**
     * @see MediaPlayer#setVideoQualityLevelEvaluator
     */
    @Override
    public void setVideoQualityLevelEvaluator(final VideoQualityLevelEvaluator evaluator)
    {
        delegate.setQualityEvaluator(evaluator);
    }

    /**
     * @see MediaPlayer#getSubtitleTrack()
     */
    @Override
    public DRMContent.SubtitleTrack getSubtitleTrack()
    {
        // Track getters read from the content, so they return what the setters stored rather than
        // querying the controller.
        return drmContent.getSubtitleTrack();
    }

    /**
     * Reset seek flag.
     */
    final void resetSeekFlag()
    {
        // Called from the seek-complete wrapper; it ends the subtitle session that seekTo marked
        // active.
        drmContent.setSubtitleSessionActive(false);
    }

    /**
     * Dispatches a subtitle to the registered timed text listener on the main thread.
     * @param subtitle the subtitle to dispatch
     */
    public void dispatchSubtitle(final Subtitle subtitle)
    {
        // Used by the controller's subtitle listener; nothing is posted while no timed text
        // listener is set, and the field is checked again when the Runnable runs.
        if (timedTextListener != null)
        {
            handler.post(new Runnable() {
                public void run()
                {
                    if (timedTextListener != null)
                    {
                        timedTextListener.onSubtitle(ExoPlayerMediaPlayer.this, subtitle);
                    }
                }
            });
        }
    }

    /**
     * @see MediaPlayer#getAudioTrack()
     */
    @Override
    public DRMContent.AudioTrack getAudioTrack()
    {
        return drmContent.getAudioTrack();
    }

    /**
     * @see MediaPlayer#getAudioTracks()
     */
    @Override
    public List<DRMContent.AudioTrack> getAudioTracks()
    {
        return drmContent.getAudioTracks();
    }

    /**
     * @see MediaPlayer#getSubtitleTracks()
     */
    @Override
    public List<DRMContent.SubtitleTrack> getSubtitleTracks()
    {
        return drmContent.getSubtitleTracks();
    }

    /**
     * @see MediaPlayer#getVideoQualityLevels()
     */
    @Override
    public List<DRMContent.VideoQualityLevel> getVideoQualityLevels()
    {
        return drmContent.getVideoQualityLevels();
    }

    /**
     * @see MediaPlayer#getAudioQualityLevel()
     */
    @Override
    public DRMContent.AudioQualityLevel getAudioQualityLevel()
    {
        // The level returned is the one stored on the content by the two-argument setAudioTrack.
        return drmContent.getAudioQualityLevel();
    }
}
