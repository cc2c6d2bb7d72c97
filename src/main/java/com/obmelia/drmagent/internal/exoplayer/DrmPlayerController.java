/*
 * Drives one player for a DRM content item and turns its callbacks into the agent's own listener
 * interfaces. A call to restart moves the controller into a preparing state and asks the
 * PlayerHost for renderers and a media source. The host answers through a CancelablePrepare, which
 * hands them to prepareInternal unless a newer restart or a release cancelled it. Only once
 * prepared do surface messages and track selections reach the player; the surface, the volume and
 * the per-renderer overrides are stored beforehand and applied in prepareInternal or on the first
 * onVideoEnabled. Listeners hear about state only when play-when-ready or the reported state
 * differ from what was last sent, and release tears down the player and its playback thread.
 */
package com.obmelia.drmagent.internal.exoplayer;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.view.Surface;

import com.obmelia.android.exoplayer.C;
import com.obmelia.android.exoplayer.DefaultLoadControl;
import com.obmelia.android.exoplayer.ExoPlaybackException;
import com.obmelia.android.exoplayer.ExoPlayer;
import com.obmelia.android.exoplayer.ExoPlayerFactory;
import com.obmelia.android.exoplayer.ExoPlayerLibraryInfo;
import com.obmelia.android.exoplayer.Format;
import com.obmelia.android.exoplayer.PlaybackParameters;
import com.obmelia.android.exoplayer.Renderer;
import com.obmelia.android.exoplayer.Timeline;
import com.obmelia.android.exoplayer.audio.AudioRendererEventListener;
import com.obmelia.android.exoplayer.decoder.DecoderCounters;
import com.obmelia.android.exoplayer.drm.DefaultDrmSessionManager;
import com.obmelia.android.exoplayer.metadata.Metadata;
import com.obmelia.android.exoplayer.metadata.MetadataRenderer;
import com.obmelia.android.exoplayer.source.AdaptiveMediaSourceEventListener;
import com.obmelia.android.exoplayer.source.ExtractorMediaSource;
import com.obmelia.android.exoplayer.source.MediaSource;
import com.obmelia.android.exoplayer.source.TrackGroup;
import com.obmelia.android.exoplayer.source.TrackGroupArray;
import com.obmelia.android.exoplayer.text.Cue;
import com.obmelia.android.exoplayer.text.TextRenderer;
import com.obmelia.android.exoplayer.trackselection.AdaptiveTrackSelection;
import com.obmelia.android.exoplayer.trackselection.DefaultTrackSelector;
import com.obmelia.android.exoplayer.trackselection.MappingTrackSelector;
import com.obmelia.android.exoplayer.trackselection.TrackSelectionArray;
import com.obmelia.android.exoplayer.upstream.BandwidthMeter;
import com.obmelia.android.exoplayer.upstream.DataSpec;
import com.obmelia.android.exoplayer.upstream.DefaultAllocator;
import com.obmelia.android.exoplayer.upstream.LoaderErrorThrower;
import com.obmelia.android.exoplayer.video.VideoFrameReleaseTimeHelper;
import com.obmelia.android.exoplayer.video.VideoRendererEventListener;
import com.obmelia.drmagent.DRMContent;
import com.obmelia.drmagent.DRMContentFormat;
import com.obmelia.drmagent.internal.DRMContentImpl;
import com.obmelia.drmagent.internal.logging.DRMAgentLogger;
import com.obmelia.drmagent.internal.nativeplayer.NativePlayerConfig;
import com.obmelia.drmagent.mediaplayer.CodecCounters;
import com.obmelia.drmagent.mediaplayer.MediaPlayer;
import com.obmelia.drmagent.subtitles.Interval;
import com.obmelia.drmagent.subtitles.Subtitle;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements the player, renderer, DRM, source, bandwidth and loader listener interfaces itself,
 * so one object receives every event. Many callbacks are empty, and several others forward to an
 * optional listener and skip the call when that listener is null.
 */
public final class DrmPlayerController
  implements ExoPlayer.EventListener, AudioRendererEventListener, DefaultDrmSessionManager.EventListener, MetadataRenderer.Output, AdaptiveMediaSourceEventListener, ExtractorMediaSource.EventListener, TextRenderer.Output, BandwidthMeter.EventListener, LoaderErrorThrower, VideoRendererEventListener
{
  private final Handler eventHandler;
  /**
   * Copy-on-write list, so a listener can be added on one thread while another iterates the list
   * to dispatch events without a ConcurrentModificationException.
   */
  private final CopyOnWriteArrayList<PlayerStateListener> eventListeners;
  private final PlayerHost host;
  private Surface outputSurface;
  private DRMContentImpl drmContent;
  private ExoPlayer player;
  private Renderer videoRenderer;
  /**
   * Renderers from the last prepare, null until prepareInternal runs. Index 0 is the video
   * renderer and index 1 receives the volume and aux effect messages.
   */
  private Renderer[] renderers;
  private TrackSelectionHelper adaptiveSelectionController;
  private MappingTrackSelector trackSelector;
  /**
   * This field and playWhenReady hold the pair last sent to listeners; updatePlayerState compares
   * against them so that only changes are reported.
   */
  private int lastPlaybackState;
  private boolean playWhenReady;
  /**
   * Controller lifecycle: 1 after construction, release or a player error; 2 while a prepare
   * requested by restart is pending; 3 once prepareInternal has run. Surface and track-selection
   * messages are sent only in state 3.
   */
  private int playerState;
  /**
   * Read each time the track selection factory builds a selection, so a newly set evaluator
   * applies only to selections created after it is set.
   */
  private MediaPlayer.VideoQualityLevelEvaluator qualityEvaluator;
  private DrmErrorListener drmErrorListener;
  private PlaybackStatsListener playbackStatsListener;
  private MetadataListener metadataListener;
  private SubtitleListener subtitleListener;
  private int audioSessionId;
  /**
   * Chosen group per renderer type: 0 video, 1 audio, 2 text, 3 metadata. A value of -1 disables
   * that renderer; text starts disabled and the others start at group 0.
   */
  private int[] rendererOverrides;
  private int videoSessionId;
  /**
   * Callback of the prepare in flight, kept so restart or release can cancel it; null when none is
   * pending.
   */
  private CancelablePrepare pendingPrepare;
  private DecoderCounters decoderCounters;
  /**
   * When true, codec counters come from the audio renderer and the video override is forced to -1
   * on the first onVideoEnabled. Set again by each prepare.
   */
  private boolean deferVideoCounters;
  /**
   * Set on the first onVideoEnabled and never cleared, so the selection work there runs once per
   * controller.
   */
  private boolean videoTrackEnabled;
  private PlayerFactory.PlayerThread playbackThread;
  /**
   * Boxed so that null means no volume was set, in which case prepareInternal sends nothing.
   */
  private Float volume;

  /**
   * Builds the track selector and the player once. Renderers and the media source arrive later
   * through restart and prepareInternal, and nothing is prepared on the player until then.
   */
  public DrmPlayerController(DRMContentImpl contentImpl, Looper applicationLooper, PlayerHost playerHost, int minBufferMs, int minRebufferMs, PlayerFactory.PlayerThread playbackThread)
  {
    this.drmContent = contentImpl;
    this.host = playerHost;
    this.playbackThread = playbackThread;
    this.eventHandler = new Handler(applicationLooper);
    // Every adaptive selection the selector creates is a QualityLevelTrackSelection fed by the
    // host's bandwidth meter, the content and the current quality evaluator, all read at creation
    // time.
    AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory(null)
    {
      @Override
      public AdaptiveTrackSelection createTrackSelection(TrackGroup group, int... tracks)
      {
        return new QualityLevelTrackSelection(group, tracks, DrmPlayerController.this.host.getBandwidthMeter(), DrmPlayerController.this.drmContent, DrmPlayerController.this.qualityEvaluator);
      }
    };
    this.trackSelector = new DefaultTrackSelector(trackSelectionFactory);
    // The helper gets the same factory and this controller; applyTrackSelection and the video
    // callbacks drive all manual selections through it.
    this.adaptiveSelectionController = new TrackSelectionHelper(this.trackSelector, trackSelectionFactory, this);

    DefaultAllocator allocator = new DefaultAllocator(true, 65536);
    // Buffer limits combine the caller's minBufferMs and minRebufferMs with the fixed values 30000
    // and 2500.
    DefaultLoadControl loadControl = new DefaultLoadControl(allocator, minBufferMs, 30000, 2500L, minRebufferMs);

    // Both settings are static, so library trace output follows the agent's verbose logging level,
    // and frame release logging follows the native player setting, for every player in the
    // process.
    ExoPlayerLibraryInfo.TRACE_ENABLED = DRMAgentLogger.isLoggableV();
    VideoFrameReleaseTimeHelper.setLoggingEnabled((Boolean)NativePlayerConfig.getValue(NativePlayerConfig.Setting.Logging.VIDEO_FRAME_RELEASE));

    this.player = ExoPlayerFactory.newInstance(renderers, this.trackSelector, loadControl);
    this.player.addListener(this);

    this.eventListeners = new CopyOnWriteArrayList<PlayerStateListener>();
    // Starts at idle so the first updatePlayerState compares against idle.
    this.lastPlaybackState = ExoPlayer.STATE_IDLE;
    this.playerState = 1;

    // Four slots. Only text (index 2) starts disabled, so metadata is forwarded from the start and
    // video and audio default to group 0.
    this.rendererOverrides = new int[4];
    this.rendererOverrides[2] = -1;
    this.deferVideoCounters = false;
    this.videoTrackEnabled = false;
  }

  public final void addEventListener(PlayerStateListener callback)
  {
    this.eventListeners.add(callback);
  }

  public final void setDrmErrorListener(DrmErrorListener callback)
  {
    this.drmErrorListener = callback;
  }

  public final void setPlaybackStatsListener(PlaybackStatsListener callback)
  {
    this.playbackStatsListener = callback;
  }

  public final void setMetadataListener(MetadataListener callback)
  {
    this.metadataListener = callback;
  }

  public final void setSubtitleListener(SubtitleListener callback)
  {
    this.subtitleListener = callback;
  }

  /**
   * The surface is stored even when not prepared; prepareInternal sends it again once the
   * renderers exist.
   */
  public final void setOutputSurface(Surface surface)
  {
    this.outputSurface = surface;
    sendSurfaceMessage(false);
  }

  /**
   * Goes to renderer index 1, the same one that gets the volume, so renderers must already exist
   * from a prepare.
   */
  public final void setAuxEffectLevel(float level)
  {
    ExoPlayer.ExoPlayerMessage[] messages = new ExoPlayer.ExoPlayerMessage[1];
    messages[0] = new ExoPlayer.ExoPlayerMessage(this.renderers[1], C.MSG_SET_AUX_EFFECT_LEVEL, Float.valueOf(level));
    this.player.sendMessages(messages);
  }

  /**
   * Stops only the underlying player. playerState is left unchanged, so surface and track messages
   * are still sent afterwards.
   */
  public final void stopPlayer()
  {
    this.player.stop();
  }

  public final void setVolume(float volume)
  {
    // Kept even before prepare; prepareInternal sends the stored volume once renderers exist.
    this.volume = volume;
    if (this.renderers == null)
    {
      return;
    }
    ExoPlayer.ExoPlayerMessage[] messages = new ExoPlayer.ExoPlayerMessage[1];
    messages[0] = new ExoPlayer.ExoPlayerMessage(this.renderers[1], C.MSG_SET_VOLUME, Float.valueOf(volume));
    this.player.sendMessages(messages);
  }

  /**
   * Sends the null surface with blocking delivery, so the call returns only after the player
   * thread has handled the message, and the caller may then release the old surface.
   */
  public final void clearSurface()
  {
    this.outputSurface = null;
    sendSurfaceMessage(true);
  }

  /**
   * A repeated value returns at once without any player call. A video change only resends the
   * surface, while other types rerun applyTrackSelection for that renderer. Example:
   * setRendererOverride(2, 1) while text is -1 enables text group 1.
   */
  public final void setRendererOverride(int rendererType, int rendererGroup)
  {
    if (this.rendererOverrides[rendererType] == rendererGroup)
    {
      return;
    }
    this.rendererOverrides[rendererType] = rendererGroup;
    if (rendererType == 0)
    {
      sendSurfaceMessage(false);
      return;
    }
    applyTrackSelection(rendererType);
  }

  /**
   * Disables text only if the given group is the one selected; any other group leaves the current
   * text selection as it is.
   */
  public final void clearTextRendererOverride(int rendererGroup)
  {
    if (this.rendererOverrides[2] == rendererGroup)
    {
      this.rendererOverrides[2] = -1;
      applyTrackSelection(2);
    }
  }

  /**
   * Stops the player only when a prepare had completed, drops any prepare still pending and
   * reports state 2, which getPlaybackState maps to idle. Example: with play-when-ready false and
   * idle already reported, no listener is called.
   */
  public final void restart()
  {
    if (this.playerState == 3)
    {
      this.player.stop();
    }

    if (this.pendingPrepare != null)
    {
      this.pendingPrepare.cancel();
    }

    this.playerState = 2;
    updatePlayerState();

    // A fresh CancelablePrepare for each request lets a later restart or release cancel this one
    // without affecting the one that follows it.
    this.pendingPrepare = new CancelablePrepare();
    this.host.requestPrepare(this, this.pendingPrepare);
  }

  /**
   * Installs the prepared renderers and starts the player. State 3 is set before
   * sendSurfaceMessage and renderers before setVolume, because both return early otherwise;
   * player.prepare runs last, after the surface and volume messages are sent.
   */
  public final void prepareInternal(Renderer[] preparedRenderers, MediaSource mediaSource, boolean deferCounterUpdates)
  {
    // Cleared first, so a release after this point has no prepare to cancel.
    this.pendingPrepare = null;

    this.renderers = preparedRenderers;
    this.deferVideoCounters = deferCounterUpdates;
    this.videoRenderer = preparedRenderers[0];
    this.playerState = 3;
    updatePlayerState();

    sendSurfaceMessage(false);
    if (this.volume != null)
    {
      setVolume(this.volume);
    }

    this.player.prepare(preparedRenderers, mediaSource);
  }

  /**
   * Holds the same lock as applyTrackSelection, so it waits while a selection is running.
   */
  public final synchronized void setPlayWhenReady(boolean playWhenReady)
  {
    this.player.setPlayWhenReady(playWhenReady);
  }

  public final void seekTo(long positionInMs)
  {
    this.player.seekTo(positionInMs);
  }

  /**
   * Cancels any pending prepare first, so a late answer from the host cannot install renderers
   * after the player is released. The thread is stopped with quitSafely from SDK 18 on and with
   * quit below that.
   */
  public final void release()
  {
    if (this.pendingPrepare != null)
    {
      this.pendingPrepare.cancel();
      this.pendingPrepare = null;
    }

    this.playerState = 1;
    this.outputSurface = null;

    this.player.release();

    if (Build.VERSION.SDK_INT >= 18)
    {
      this.playbackThread.quitSafely();
    }
    else
    {
      this.playbackThread.quit();
    }

    this.playbackThread = null;
  }

  /**
   * Leaves the counters untouched until a renderer has handed over DecoderCounters. Those are the
   * video renderer's unless the last prepare deferred video counters, in which case onAudioEnabled
   * supplies the audio ones; ensureUpdated runs before the fields are copied.
   */
  public final void fillCodecCounters(CodecCounters counters)
  {
    if (decoderCounters != null)
    {
      decoderCounters.ensureUpdated();
      counters.mCodecInitCount = decoderCounters.decoderInitCount;
      counters.mCodecReleaseCount = decoderCounters.decoderReleaseCount;
      counters.mInputBufferCount = decoderCounters.inputBufferCount;
      counters.mRenderedOutputBufferCount = decoderCounters.renderedOutputBufferCount;
      counters.mSkippedOutputBufferCount = decoderCounters.skippedOutputBufferCount;
      counters.mDroppedOutputBufferCount = decoderCounters.droppedOutputBufferCount;
      counters.mMaxConsecutiveDroppedOutputBufferCount = decoderCounters.maxConsecutiveDroppedOutputBufferCount;
    }
  }

  /**
   * While a restart is pending, the old player state is hidden and idle is reported; otherwise the
   * player's own state passes through.
   */
  public final int getPlaybackState()
  {
    if (this.playerState == 2)
    {
      return ExoPlayer.STATE_IDLE;
    }

    int state = this.player.getPlaybackState();
    if (this.playerState == 3 && state == ExoPlayer.STATE_IDLE)
    {
      state = ExoPlayer.STATE_IDLE;
    }

    return state;
  }

  public final long getCurrentPosition()
  {
    return this.player.getCurrentPosition();
  }

  public final long getDuration()
  {
    return this.player.getDuration();
  }

  public final int getBufferedPercentage()
  {
    return this.player.getBufferedPercentage();
  }

  public final boolean getPlayWhenReady()
  {
    return this.player.getPlayWhenReady();
  }

  public final int getVideoSessionId()
  {
    return this.videoSessionId;
  }

  public final int getAudioSessionId()
  {
    return this.audioSessionId;
  }

  public final void setVideoSessionId(int videoSessionId)
  {
    this.videoSessionId = videoSessionId;
  }

  public final void setAudioSessionId(int audioSessionId)
  {
    this.audioSessionId = audioSessionId;
  }

  public final Handler getEventHandler()
  {
    return this.eventHandler;
  }

  @Override
  public final void onLoadingChanged(boolean isLoading)
  {
  }

  @Override
  public final void onPositionDiscontinuity()
  {
  }

  @Override
  public final void onPlaybackParametersChanged(PlaybackParameters playbackParameters)
  {
  }

  @Override
  public final void onRepeatModeChanged(int repeatMode)
  {
  }

  @Override
  public final void onTimelineChanged(Timeline timeline, Object manifest)
  {
  }

  @Override
  public final void onPlayerStateChanged(boolean playWhenReady, int playbackState)
  {
    // Player state events go through updatePlayerState, which drops repeats.
    updatePlayerState();
  }

  /**
   * Returns the controller to state 1, so later surface and track-selection calls are ignored
   * until restart, and passes the error to every state listener.
   */
  @Override
  public final void onPlayerError(ExoPlaybackException error)
  {
    this.playerState = 1;
    Iterator<PlayerStateListener> iterator = this.eventListeners.iterator();
    while (iterator.hasNext())
    {
      PlayerStateListener listener = iterator.next();
      listener.onPlayerError(error);
    }
  }

  @Override
  public final void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections)
  {
    // Loads the content's currently selected video quality levels into the helper each time the
    // track set changes.
    this.adaptiveSelectionController.setVideoQualityLevels(drmContent.getSelectedVideoQualityLevels());
  }

  /**
   * Runs on the first enable only: it loads the quality levels, picks the counter source and then
   * reapplies the video, audio and text overrides in that order. With deferVideoCounters the video
   * override becomes -1, so applyTrackSelection(0) disables the video renderer and the counters
   * come from onAudioEnabled instead.
   */
  @Override
  public final void onVideoEnabled(DecoderCounters counters)
  {
    if (!videoTrackEnabled)
    {
      this.adaptiveSelectionController.setVideoQualityLevels(drmContent.getSelectedVideoQualityLevels());

      if (this.deferVideoCounters)
      {
        this.rendererOverrides[0] = -1;
      }
      else
      {
        this.decoderCounters = counters;
      }

      applyTrackSelection(0);
      applyTrackSelection(1);
      applyTrackSelection(2);
      videoTrackEnabled = true;
    }
  }

  @Override
  public final void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs)
  {
  }

  @Override
  public final void onVideoInputFormatChanged(Format format)
  {
  }

  /**
   * Forwards only width and height; the rotation and pixel aspect ratio are dropped.
   */
  @Override
  public final void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio)
  {
    Iterator<PlayerStateListener> iterator = this.eventListeners.iterator();
    while (iterator.hasNext())
    {
      PlayerStateListener listener = iterator.next();
      listener.onVideoSizeChanged(width, height);
    }
  }

  @Override
  public final void onRenderedFirstFrame(Surface surface)
  {
    if (this.playbackStatsListener != null)
    {
      this.playbackStatsListener.onRenderedFirstFrame();
    }
  }

  @Override
  public final void onVideoDisabled(DecoderCounters counters)
  {
  }

  /**
   * Passes on the count; the elapsed time is not reported.
   */
  @Override
  public final void onDroppedFrames(int count, long elapsedMs)
  {
    if (this.playbackStatsListener != null)
    {
      this.playbackStatsListener.onDroppedFrames(count);
    }
  }

  /**
   * Takes the audio renderer's counters only when video counters are deferred; otherwise
   * onVideoEnabled supplies them.
   */
  @Override
  public final void onAudioEnabled(DecoderCounters counters)
  {
    if (this.deferVideoCounters)
    {
      this.decoderCounters = counters;
    }
  }

  /**
   * Overwrites any value set through setAudioSessionId.
   */
  @Override
  public final void onAudioSessionId(int audioSessionId)
  {
    this.audioSessionId = audioSessionId;
  }

  @Override
  public final void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs)
  {
  }

  @Override
  public final void onAudioInputFormatChanged(Format format)
  {
  }

  @Override
  public final void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs)
  {
  }

  @Override
  public final void onAudioDisabled(DecoderCounters counters)
  {
  }

  /**
   * Only the bitrate estimate is forwarded.
   */
  @Override
  public final void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate)
  {
    if (this.playbackStatsListener != null)
    {
      this.playbackStatsListener.onBandwidthSample(bitrateEstimate);
    }
  }

  @Override
  public final void onDrmKeysLoaded()
  {
  }

  /**
   * DRM session failures go to the DRM error listener, not to the state listeners.
   */
  @Override
  public final void onDrmSessionManagerError(Exception e)
  {
    if (this.drmErrorListener != null)
    {
      this.drmErrorListener.onDrmError(e);
    }
  }

  @Override
  public final void onDrmKeysRestored()
  {
  }

  @Override
  public final void onDrmKeysRemoved()
  {
  }

  /**
   * An empty cue list sends one subtitle with null text to report that no cue is active; otherwise
   * each cue becomes its own onSubtitle call. Styled text stays a SpannableStringBuilder, other
   * text is flattened with toString, and a cue without text sends Subtitle.NO_SUBTITLE. Example:
   * two cues give two calls, both with NO_INTERVAL.
   */
  @Override
  public final void onCues(List<Cue> cues)
  {
    if (cues.isEmpty())
    {
      if (this.subtitleListener != null)
      {
        Subtitle subtitle = new Subtitle(Interval.NO_INTERVAL, (String)null);
        this.subtitleListener.onSubtitle(subtitle);
      }
    }
    else
    {
      Iterator<Cue> iterator = cues.iterator();
      while (iterator.hasNext())
      {
        Cue cue = iterator.next();

        if (this.subtitleListener != null)
        {
          Subtitle subtitle = Subtitle.NO_SUBTITLE;
          if ((cue.text != null) && ((cue.text instanceof SpannableStringBuilder)))
          {
            subtitle = new Subtitle(Interval.NO_INTERVAL, (SpannableStringBuilder)cue.text);
          }
          else if (cue.text != null)
          {
            subtitle = new Subtitle(Interval.NO_INTERVAL, cue.text.toString());
          }

          this.subtitleListener.onSubtitle(subtitle);
        }
      }
    }
  }

  @Override
  public final void onUpstreamDiscarded(int trackType, long mediaStartTimeMs, long mediaEndTimeMs)
  {
  }

  @Override
  public final void onDownstreamFormatChanged(int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaTimeMs)
  {
    Object[] arrayOfObject = new Object[2];
    arrayOfObject[0] = Integer.valueOf(trackType);
    arrayOfObject[1] = trackFormat.id;

    if (this.playbackStatsListener == null)
    {
      return;
    }

    // Only track types 0 (default) and 2 (video) reach the stats listener.
    if ((trackType == C.TRACK_TYPE_DEFAULT) || (trackType == C.TRACK_TYPE_VIDEO))
    {
      this.playbackStatsListener.onDownstreamFormatChanged(trackFormat, trackSelectionReason);
    }
  }

  @Override
  public final void onLoadStarted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs)
  {
  }

  @Override
  public final void onLoadCompleted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded)
  {
  }

  @Override
  public final void onLoadCanceled(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded)
  {
  }

  @Override
  public final void onLoadError(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded, IOException error, boolean wasCancelled)
  {
  }

  /**
   * Load errors from the extractor media source go to the DRM error listener; the adaptive
   * source's onLoadError overload above ignores them.
   */
  @Override
  public final void onLoadError(IOException error)
  {
    if (this.drmErrorListener != null)
    {
      this.drmErrorListener.onLoadError(error);
    }
  }

  /**
   * Forwarded only while override slot 3 is not -1. It starts at 0, so forwarding stays on until
   * setRendererOverride(3, -1).
   */
  @Override
  public final void onMetadata(Metadata metadata)
  {
    if ((this.metadataListener != null) && (this.rendererOverrides[3] != -1))
    {
      this.metadataListener.onMetadata(metadata);
    }
  }

  /**
   * Both overloads are empty, so the loader error checks never throw.
   */
  @Override
  public final void maybeThrowError() throws IOException
  {
  }

  @Override
  public final void maybeThrowError(int minRetryCount)
    throws IOException
  {
  }

  /**
   * Reads play-when-ready from the player and the state through getPlaybackState, so a pending
   * restart counts as idle. Listeners are called only when either value differs from the cached
   * pair, which is then updated; for example, two ready callbacks in a row notify once.
   */
  private void updatePlayerState()
  {
    boolean currentPlayWhenReady = this.player.getPlayWhenReady();
    int currentPlaybackState = getPlaybackState();

    if ((this.playWhenReady != currentPlayWhenReady) || (lastPlaybackState != currentPlaybackState))
    {
      Iterator<PlayerStateListener> iterator = this.eventListeners.iterator();
      while (iterator.hasNext())
      {
        PlayerStateListener listener = iterator.next();
        listener.onPlayerStateChanged(currentPlayWhenReady, currentPlaybackState);
      }

      this.playWhenReady = currentPlayWhenReady;
      this.lastPlaybackState = currentPlaybackState;
    }
  }

  /**
   * Acts only in state 3, when videoRenderer is the renderer from the last prepare; before that
   * the surface is only stored. The blocking flag chooses between waiting for the player thread
   * and queuing the message.
   */
  private void sendSurfaceMessage(boolean blocking)
  {
    if (this.playerState != 3)
    {
      return;
    }

    ExoPlayer.ExoPlayerMessage[] messages = new ExoPlayer.ExoPlayerMessage[1];
    messages[0] = new ExoPlayer.ExoPlayerMessage(this.videoRenderer, C.MSG_SET_SURFACE, this.outputSurface);

    if (blocking)
    {
      this.player.blockingSendMessages(messages);
    }
    else
    {
      this.player.sendMessages(messages);
    }
  }

  /**
   * Takes a renderer type from 0 to 3, outside state 3 it does nothing, and an override of -1
   * disables that renderer and stops there. For content other than HLS, audio and text pass their
   * override as the group while video passes null; HLS does the same inside a pause but shifts the
   * text group.
   */
  private synchronized void applyTrackSelection(int rendererType)
  {
    if (this.playerState != 3)
    {
      return;
    }

    int trackIndex = this.rendererOverrides[rendererType];

    if (trackIndex == -1)
    {
      this.trackSelector.setRendererDisabled(rendererType, true);
      return;
    }

    // Path for content other than HLS: there is no pause, and the text group is used as given.
    if (drmContent.getDRMContentFormat() != DRMContentFormat.HTTP_LIVE_STREAMING)
    {
      Integer videoQualityLevel = null;
      if (rendererType != 0)
      {
        videoQualityLevel = Integer.valueOf(trackIndex);
      }

      this.adaptiveSelectionController.selectTrack(rendererType, videoQualityLevel);
      return;
    }

    // For HLS, playback is paused during the reselection and the previous play-when-ready is
    // restored afterwards. Both methods are synchronized, so a start or pause from another thread
    // (the playback thread reselects when video is enabled) is not undone by the restore.
    boolean shouldResumePlayback = this.player.getPlayWhenReady();
    this.player.setPlayWhenReady(false);

    if (rendererType == 2)
    {
      boolean hasCaptions = false;

      // Scans the content's subtitle list for any closed captions track; the first match ends the
      // scan.
      List<DRMContent.SubtitleTrack> subtitleTracks = drmContent.getSubtitleTracks();
      DRMContent.SubtitleTrack[] tracks = subtitleTracks.toArray(new DRMContent.SubtitleTrack[0]);
      int trackCount = tracks.length;
      for (int index = 0; index < trackCount; ++index)
      {
        DRMContent.SubtitleTrack track = tracks[index];
        if (track.mType == DRMContent.SubtitleTrackType.CLOSED_CAPTIONS)
        {
          hasCaptions = true;
          break;
        }
      }

      // Without closed captions the text group index is shifted by one
      Integer textRendererGroup = Integer.valueOf(trackIndex + (hasCaptions ? 0 : 1));
      // Example: text override 0 selects group 1 when no closed captions exist and group 0 when
      // they do.
      this.adaptiveSelectionController.selectTrack(rendererType, textRendererGroup);
    }
    else
    {
      // Video passes null and audio passes its override index unchanged.
      Integer audioRendererGroup = (rendererType == 0) ? null : Integer.valueOf(trackIndex);
      this.adaptiveSelectionController.selectTrack(rendererType, audioRendererGroup);
    }

    // Restores the value read before the pause, so a player that was paused stays paused.
    this.player.setPlayWhenReady(shouldResumePlayback);
  }

  public final void setQualityEvaluator(MediaPlayer.VideoQualityLevelEvaluator qualityEvaluator)
  {
    this.qualityEvaluator = qualityEvaluator;
  }

  /**
   * Wraps one prepare request. Once cancelled, the host's later onPrepared is ignored, so a stale
   * prepare cannot install its renderers or prepare the player.
   */
  private final class CancelablePrepare
    implements PrepareListener
  {
    private boolean cancelled;

    public final void cancel()
    {
      this.cancelled = true;
    }

    @Override
    public final void onPrepared(Renderer[] renderers, MediaSource mediaSource, boolean deferCounterUpdates)
    {
      if (!this.cancelled)
      {
        DrmPlayerController.this.prepareInternal(renderers, mediaSource, deferCounterUpdates);
      }
    }
  }

  /**
   * Called by the host with the renderers, the source and the counter choice that prepareInternal
   * needs.
   */
  public interface PrepareListener
  {
    void onPrepared(Renderer[] renderers, MediaSource mediaSource, boolean deferCounterUpdates);
  }

  /**
   * Serves prepare requests and supplies the bandwidth meter that every QualityLevelTrackSelection
   * reads.
   */
  public interface PlayerHost
  {
    void requestPrepare(DrmPlayerController controller, DrmPlayerController.PrepareListener listener);

    BandwidthMeter getBandwidthMeter();
  }

  public interface SubtitleListener
  {
    void onSubtitle(Subtitle subtitle);
  }

  public interface MetadataListener
  {
    void onMetadata(Metadata metadata);
  }

  public interface PlaybackStatsListener
  {
    void onRenderedFirstFrame();

    void onDroppedFrames(int droppedFrameCount);

    void onBandwidthSample(long bitrateEstimate);

    void onDownstreamFormatChanged(Format format, int trackSelectionReason);
  }

  /**
   * Receives extractor load errors and DRM session errors.
   */
  public interface DrmErrorListener
  {
    void onLoadError(IOException error);

    void onDrmError(Exception error);
  }

  /**
   * Registered through addEventListener; every registered listener receives each dispatched event.
   */
  public interface PlayerStateListener
  {
    void onPlayerError(Exception error);

    void onVideoSizeChanged(int width, int height);

    void onPlayerStateChanged(boolean playWhenReady, int playbackState);
  }
}
