package com.obmelia.drmagent.mediaplayer;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.obmelia.drmagent.DRMContent;
import com.obmelia.drmagent.id3.Id3Frame;
import com.obmelia.drmagent.subtitles.Subtitle;

import java.io.IOException;
import java.util.List;

/**
 * Playback contract over an engine that retrieveMediaPlayer returns as a plain Object, so callers
 * must cast it and know its type. Unlike the platform player, positions, durations and seek
 * offsets are long milliseconds. Each call that declares IllegalStateException depends on the
 * player's current state, and the valid order is left to the implementation. setAudioSessionId
 * also declares IllegalArgumentException, which is unchecked, so callers are not forced to catch
 * it. setNextMediaPlayer accepts null. updateCodecCounters returns nothing, so results come back
 * only through the CodecCounters the caller passes in. The caller owns that object and can reuse
 * it across polls. setVideoScalingMode takes one of the two scaling constants, 1 or 2.
 */
public interface MediaPlayer {

  /**
   * Specifies a VideoQualityLevel evaluator that will be used to evaluate the Video quality levels.
   * 
   * @param pVideoQualityLevelEvaluator The evaluator.
   */
  public void setVideoQualityLevelEvaluator(VideoQualityLevelEvaluator pVideoQualityLevelEvaluator);
  
  /**
   * resets the media player
   */
  public void reset();

  /**
   * Register a callback to be invoked when the end of a media source has been reached during
   * playback.
   * @param listener the callback that will be run
   */
  public void setOnCompletionListener(OnCompletionListener listener);

  /**
   * Register a callback to be invoked when a seek operation has been completed.
   *
   * @param listener the callback that will be run
   */
  public void setOnSeekCompleteListener(OnSeekCompleteListener listener);

  /**
   * Register a callback to be invoked when the video size is known or
   * updated.
   *
   * @param listener the callback that will be run
   */
  public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

  /**
   * Register a callback to be invoked when a selected subtitle is rendered
   *
   * @param listener the callback that will be run
   */
  public void setOnTimedTextListener(OnTimedTextListener listener);

  /**
   * Grab subsequent Id3 metadata samples as they are parsed by the player.
   * @param listener the callback that will be run
   */
  public void setId3MetadataListener(Id3MetadataListener listener);

  /**
   * Interface definition of a callback to be invoked indicating that the video size has changed.
   */
  public interface OnVideoSizeChangedListener {
    /**
     * Called to indicate that the video size has changed.
     *
     * @param mp the MediaPlayer associated with this callback
     * @param width the width of the video
     * @param height the height of the video
     */
    void onVideoSizeChanged(final MediaPlayer mp, final int width, final int height);
  }
  
  /**
   * Error kinds passed as the what argument of OnErrorListener.onError. The extra argument is
   * typed Object and this interface does not fix its content, so a listener should branch on what
   * before casting extra. MEDIA_ERROR_UNKNOWN is the fallback when no other kind applies. A switch
   * over this enum should keep a default branch for it and for any constants added later.
   */
  public enum OnErrorEventType {
    /**
      * The kind of error that could occur is unknown.
      */
     MEDIA_ERROR_UNKNOWN,
    
    /**
     * The server connection died out during playback.
     */
    MEDIA_ERROR_SERVER_DIED,
    
    /**
     * The source is not valid for progressive playback.
     */
    MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK,
    /**
     * File or network related operation errors.
     * An IO error occured.
     */
    MEDIA_ERROR_IO,
    
    /**
     * Bitstream is not conforming to the corresponding codec specifications.
     */
    MEDIA_ERROR_MALFORMED,
    
    /**
     * Bitstream is conforming to the related coding standards or file spec, but
     * the media framework does not support the feature.
     */
    MEDIA_ERROR_UNSUPPORTED,
    
    /**
     * A connection timeout occurred
     */
    MEDIA_ERROR_TIMED_OUT,
    
    /**
     * An error reported by a third party.
     */
    MEDIA_ERROR_THIRD_PARTY_ERROR_MESSAGE,
    
    /**
     * An internal error of the player.
     */
    MEDIA_ERROR_INTERNAL;
  };

  /**
   * Informational kinds passed as the what argument of OnInfoListener.onInfo. The extra argument
   * is typed Object and its content differs by kind, so a listener should check what before
   * casting extra. MEDIA_INFO_UNKNOWN covers any message that could not be mapped to a specific
   * value, so a switch over this enum should keep a default branch. MEDIA_INFO_BUFFERING_START and
   * MEDIA_INFO_BUFFERING_END are meant to arrive as a pair.
   */
  public enum OnInfoEventType {
    /**
     * Indicates that an unknown message was received that could not be translated to a specific
     * value
     */
    MEDIA_INFO_UNKNOWN,
    /**
     * Indicates that the player has started as the next media player.
     */
    MEDIA_INFO_STARTED_AS_NEXT,
    /**
     * The player just pushed the very first video frame for rendering.
     * Indicates that video has started rendering.
     */
    MEDIA_INFO_VIDEO_RENDERING_START,
    /**
     * Message indicating that constant video lagging events are occuring.
     */
    MEDIA_INFO_VIDEO_TRACK_LAGGING,
    
    /**
     * MediaPlayer is temporarily pausing playback internally in order to buffer more data.
     * 
     * Should be followed by an {@link #MEDIA_INFO_BUFFERING_END}
     */
    MEDIA_INFO_BUFFERING_START,
    /**
     * MediaPlayer is resuming playback after filling buffers.
     */
    MEDIA_INFO_BUFFERING_END,
    
    /**
     * A media presentation with bad interleaving is poorly streaming.
     */
    MEDIA_INFO_BAD_INTERLEAVING,
    
    /**
     * The media cannot be seeked (e.g live stream)
     */
    MEDIA_INFO_NOT_SEEKABLE,
    
    /**
     * Indicates that a metadata update operation has occurred.
     */
    MEDIA_INFO_METADATA_UPDATE,
    
    /**
     * Indicates that an error occured while rendering timed text
     */
    MEDIA_INFO_TIMED_TEXT_ERROR,

    /**
     * Indicates that an unsupported subtitle track has been selected.
     */
    MEDIA_INFO_UNSUPPORTED_SUBTITLE,

    /**
     * Indicates that subtitles have been enabled but failed to appear on screen.
     */
    MEDIA_INFO_SUBTITLE_TIMED_OUT,
    
    /**
     * Indicates the download rate of the player.
     */
    MEDIA_INFO_BANDWIDTH,
    
    /**
     * Indicates a switch to a new video quality level.
     */
    MEDIA_INFO_VIDEO_QUALITY_LEVEL_CHANGE,
    
    /**
     * An informational message ready to be displayed received
     */
    MEDIA_INFO_THIRD_PARTY_INFORMATIONAL_MESSAGE;
  };

  /**
   * Interface definition of a callback to be invoked when an informational message is received.
   *
   * @see OnInfoEventType
   */
  public interface OnInfoListener {
    /**
     * Event received when the player receives a specific information message.
     *
     * @param mp the MediaPlayer associated with this callback
     * @param what the information message
     * @param extra additional details for the message
     * 
     * @return true if the method handled the event, false if it didn't.
     *
     * @see OnInfoEventType
     */
    boolean onInfo(final MediaPlayer mp, final OnInfoEventType what, final Object extra);
  }

  /**
   * Register a callback to be invoked when an informational message is received
   *
   * @param listener the callback that will be run
   */
  public void setOnInfoListener(OnInfoListener listener);

  /**
   * Register a callback to be invoked when an error has happened during an
   * asynchronous operation.
   *
   * @param listener the callback that will be run
   */
  public void setOnErrorListener(OnErrorListener listener);

  /**
   * Interface definition of a callback to be invoked when an error occurs.
   */
  public interface OnErrorListener {
    /**
     * Called to indicate an error.
     *
     * @param mp      the MediaPlayer the error pertains to
     * @param what    the type of error that has occurred
     * @param extra   additional details for the error
     * 
     * @return True if the method handled the error, false if it didn't.
     *
     * @see OnErrorEventType
     */
    boolean onError(final MediaPlayer mp, final OnErrorEventType what, final Object extra);
  }

  /**
   * Interface definition for a callback to be invoked when a timed text is available
   * for display.
   */
  public interface OnTimedTextListener {
    /**
     * Called to indicate an available timed text
     *
     * @param mp        the MediaPlayer associated with this callback
     * @param pSubtitle the available subtitle
     * 
     * @see Subtitle
     */
    void onSubtitle(final MediaPlayer mp, final Subtitle pSubtitle);
  }

  /**
   * Interface definition for a callback to be invoked indicating Id3 metadata is available.
   */
  public interface Id3MetadataListener {
    /**
     * Called to indicate Id3 metadata is parsed.
     *
     * @param pFrames all the new metadata frames available in the sample
     */
    void onId3Metadata(final List<Id3Frame> pFrames);
  }

  /**
   * Interface definition for a callback to be invoked indicating that
   * seek is complete
   */
  public interface OnSeekCompleteListener {
    /**
     * Called to indicate that a seek request has been completed.
     *
     * @param mp Media player that reported seek completion
     */
    void onSeekComplete(final MediaPlayer mp);
  }

  /**
   * Interface definition of a callback to be invoked indicating buffering status of
   * a media resource being streamed over the network.
   */
  public interface OnBufferingUpdateListener {
    /**
     * Called to update status in buffering a media stream.
     *
     * @param mp      the MediaPlayer the update pertains to
     * @param percent the percentage (0-100) of the buffer
     *                that has been filled thus far
     */
    void onBufferingUpdate(final MediaPlayer mp, final int percent);
  }

  /**
   * Interface definition of a callback to be invoked when playback of
   * a media source has completed.
   */
  public interface OnCompletionListener {
    /**
     * Called when the end of a media source has been reached during playback.
     *
     * @param mp      the MediaPlayer that reached the end of the file
     */
    void onCompletion(final MediaPlayer mp);
  }

  /**
   * Register a callback to be invoked when buffering status of a media resource being streamed
   * over the network changes.
   *
   * @param listener the callback that will be run.
   */
  public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

  /**
   * Sets next MediaPlayer object. This is used to facilitate gapless playback.
   *
   * @param next the player to gaplessly transition to, or null.
   */
  public void setNextMediaPlayer(final MediaPlayer next);

  /**
   * Interface definition for a callback to be invoked when the media source is ready for playback.
   */
  public interface OnPreparedListener {
    /**
     * Called when the media file is ready for playback.
     *
     * @param mp the MediaPlayer that is ready for playback
     */
    void onPrepared(final MediaPlayer mp);
  }

  /**
   * Register a callback to be invoked when the media source is ready
   * for playback.
   *
   * @param listener the callback that will be run
   */
  public void setOnPreparedListener(OnPreparedListener listener);

  /**
   * Sets the <code>SurfaceHolder</code> to be used as the sink for the video portion of
   * the media.
   *
   * @param sh the SurfaceHolder to use for video display
   */
  public void setDisplay(final SurfaceHolder sh);

  /**
   * Sets the Surface to be used as the sink for the video portion of media.
   * 
   * @param sh Surface object to be used as the sink for the video portion of the media.
   */
  public void setSurface(final Surface sh);

  /**
   * Prepares the player for playback, synchronously.
   *
   * @throws IOException             if unable to access the resource
   * @throws IllegalStateException if it is called in an invalid state
   * @see #prepareAsync()
   * @see OnPreparedListener
   */
  public void prepare() throws IOException, IllegalStateException;

  /**
   * Prepares the player for playback, asynchronously.
   *
   * @throws IllegalStateException if it is called in an invalid state
   */
  public void prepareAsync() throws IllegalStateException;

  /**
   * Controls whether the screen stays on while playing.
   *
   * @param screenOn whether to keep the screen on
   */
  public void setScreenOnWhilePlaying(boolean screenOn);

  /**
   * Start or resume playback. If playback had previously been paused,
   * playback will continue from where it was paused.
   *
   * @throws IllegalStateException if it is called in an invalid state
   */
  public void start() throws IllegalStateException;

  /**
   * Stops playback.
   *
   * @throws IllegalStateException if the internal player engine has not been
   *         initialized.
   */
  public void stop() throws IllegalStateException;

  /**
   * Pauses playback. Call start() to resume.
   *
   * @throws IllegalStateException if the internal player engine has not been
   *         initialized.
   */
  public void pause() throws IllegalStateException;

  /**
   * Set the low-level power management behavior for this MediaPlayer.
   *
   * @param context the Context to use
   * @param mode    the power/wake mode to set
   * @see android.os.PowerManager
   */
  public void setWakeMode(Context context, int mode);

  /**
   * Returns the video quality levels.
   * @return The video quality levels
   */
  public List<DRMContent.VideoQualityLevel> getVideoQualityLevels();

  /**
   * Returns the current audio quality level.
   * @return The current audio quality level
   */
  public abstract DRMContent.AudioQualityLevel getAudioQualityLevel();

  /**
   * Sets the audio track to the one specified.
   * @param audioTrack The audio track to set.
   */
  public void setAudioTrack(final DRMContent.AudioTrack audioTrack);

  /**
   * Sets the audio track to the one specified, using the specified quality level.
   * @param audioTrack The audio track to set.
   * @param quality The audio quality level to use.
   */
  public void setAudioTrack(final DRMContent.AudioTrack audioTrack, final DRMContent.AudioQualityLevel quality);

  /**
   * Returns the current audio track
   * @return audio track
   */
  public DRMContent.AudioTrack getAudioTrack();

  /**
   * Returns the audio tracks
   * @return Audio tracks
   */
  public List<DRMContent.AudioTrack> getAudioTracks();

  /**
   * Returns the current subtitle track
   * @return subtitle track
   */
  public DRMContent.SubtitleTrack getSubtitleTrack();

  /**
   * Returns the subtitle tracks
   * @return subtitle tracks
   */
  public List<DRMContent.SubtitleTrack> getSubtitleTracks();

  /**
   * Sets the subtitle track to the one specified.
   * @param subtitleTrack The subtitle track to set.
   */
  public void setSubtitleTrack(final DRMContent.SubtitleTrack subtitleTrack);

  /**
   * Returns the current video width.
   *
   * @return the width of the video
   */
  public int getVideoWidth();

  /**
   * Returns the current video height.
   *
   * @return the height of the video
   */
  public int getVideoHeight();

  /**
   * Checks whether the MediaPlayer is playing.
   *
   * @return true if currently playing, false otherwise
   */
  public boolean isPlaying();

  /**
   * Seeks to specified time position.
   *
   * @param msec the offset in milliseconds from the start to seek to
   * @throws IllegalStateException if the internal player engine has not been
   *         initialized
   */
  public void seekTo(long msec) throws IllegalStateException;

  /**
   * Gets the current playback position.
   *
   * @return the current position in milliseconds
   */
  public long getCurrentPosition();

  /**
   * Gets the duration of the file.
   *
   * @return the duration in milliseconds
   */
  public long getDuration();

  /**
   * Checks the state of looping.
   * @return <code>true</code> if looping is enabled, <code>false</code> if not.
   */
  public boolean isLooping();

  /**
   * Set the MediaPlayer to start from the beginning of the data source when we reach
   * the end
   *
   * @param looping <code>true</code> to enable looping, <code>false</code> to disable it
   */
  public void setLooping(final boolean looping);

  /**
   * Attaches an auxiliary effect to the player.
   *
   * @param effectId system wide unique id of the effect to attach
   */
  public void attachAuxEffect(final int effectId);

  /**
   * Sets the send level of the player to the attached auxiliary effect
   * {@see #attachAuxEffect(int)}.
   *
   * @param level send level scalar
   */
  public void setAuxEffectSendLevel(final float level);

  /**
   * Sets the audio session ID.
   * @param sessionId the audio session ID.
   * @throws IllegalStateException if it is called in an invalid state
   */
  public void setAudioSessionId(final int sessionId) throws IllegalArgumentException,
      IllegalStateException;

  /**
   * Returns the audio session ID.
   *
   * @return the audio session ID. {@see #setAudioSessionId(int)}
   */
  public int getAudioSessionId();

  /**
   * Sets the volume of the player.
   *
   * @param leftVolume left volume scalar
   * @param rightVolume right volume scalar
   */
  public void setVolume(float leftVolume, float rightVolume);

  /**
   * Releases resources associated with this MediaPlayer object.
   */
  public void release();

  /**
   * Return Underlying MediaPlayer Engine Object
   * @return underlying media player engine object
   */
  public Object retrieveMediaPlayer();

  /**
   * Selects or deselects a closed caption track.
   * @param pTrackType The track type.
   * @param pSelect <code>true</code> if the track is to be selected, <code>false</code> otherwise.
   */
  public void setupClosedCaptionTrack(final int pTrackType, final boolean pSelect);
  
  /**
   * Updates codec counters. It's useful to know how many frames have been dropped.
   */
  public void updateCodecCounters(CodecCounters pCodecCounters);
  
  /**
   * Sets the value of the video scaling mode.
   * @param mode target video scaling mode. Must be one of the supported
   * values: VIDEO_SCALING_MODE_SCALE_TO_FIT
   * VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
   */
  public void setVideoScalingMode(int mode);
  
  /**
   * Scales the video to the output surface size. The aspect ratio is not
   * preserved. The video is stretched as necessary to fit the output surface.
   */
  public final static int VIDEO_SCALING_MODE_SCALE_TO_FIT = 1;

  /**
   * Scales the video to the output surface size. The aspect ratio is
   * preserved and the video is cropped in order to fill the output surface.
   */
  public final static int VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING = 2;
  
  /*
   * Interface definition for a callback to decide what is next bitrate. This is useful if one wants
   * to override internal bitrate selector.
   */
  public interface VideoQualityLevelEvaluator {
    /**
     * Marks an absent value in both userBandwidthHint and estimateReceptionTimeMs. Both are plain
     * longs, so an evaluator must test for -1 before doing any arithmetic with them. Taken as a
     * real figure, a reception time of -1 ms would yield a negative rate. No other negative value
     * is given a meaning here.
     */
    public static final long NO_ESTIMATE = -1l;

    /**
     * @param drmContent the content being played
     * @param currentVideoQualityLevel the current video quality level
     * @param nextVideoQualityLevel the proposed next video quality level
     * @param userBandwidthHint the latest bandwidth hint, can be {@value #NO_ESTIMATE}
     * @param estimateReceptionTimeMs the estimated reception time, can be {@value #NO_ESTIMATE}
     * @return The chosen video quality level.
     */
    DRMContent.VideoQualityLevel evaluateVideoQualityLevel(final DRMContent drmContent,
        final DRMContent.VideoQualityLevel currentVideoQualityLevel,
        final DRMContent.VideoQualityLevel nextVideoQualityLevel, final long userBandwidthHint, final long estimateReceptionTimeMs);
  }
}
