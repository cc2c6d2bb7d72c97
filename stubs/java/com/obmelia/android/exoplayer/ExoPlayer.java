/* Stand-in for the ExoPlayer 2 engine's ExoPlayer interface: only the members this project calls, overrides or implements. */
package com.obmelia.android.exoplayer;

import com.obmelia.android.exoplayer.source.MediaSource;
import com.obmelia.android.exoplayer.source.TrackGroupArray;
import com.obmelia.android.exoplayer.trackselection.TrackSelectionArray;

/**
 * A media player. Its state changes and listener calls happen on the looper of the thread that
 * created it (see {@link ExoPlayerFactory}).
 */
public interface ExoPlayer {

  /**
   * Listener of changes in player state. Called on the player's looper.
   */
  interface EventListener {

    /** Called when the timeline and/or manifest has been refreshed. */
    void onTimelineChanged(Timeline timeline, Object manifest);

    /** Called when the available or selected tracks change. */
    void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections);

    /** Called when the player starts or stops loading the source. */
    void onLoadingChanged(boolean isLoading);

    /** Called when the value of {@link #getPlayWhenReady()} or {@link #getPlaybackState()} changes. */
    void onPlayerStateChanged(boolean playWhenReady, int playbackState);

    /** Called when the repeat mode changes. */
    void onRepeatModeChanged(int repeatMode);

    /** Called when an error occurs. The playback state moves to {@link #STATE_IDLE} after this. */
    void onPlayerError(ExoPlaybackException error);

    /** Called when the position jumps (seek). */
    void onPositionDiscontinuity();

    /** Called when the current playback parameters change. */
    void onPlaybackParametersChanged(PlaybackParameters playbackParameters);

  }

  /**
   * A component of the player that can receive messages on the playback thread.
   */
  interface ExoPlayerComponent {

    /**
     * Handles a message delivered to the component. Called on the playback thread.
     *
     * @param messageType The message type.
     * @param message The message.
     * @throws ExoPlaybackException If an error occurred whilst handling the message.
     */
    void handleMessage(int messageType, Object message) throws ExoPlaybackException;

  }

  /**
   * Defines a message and a target {@link ExoPlayerComponent} to receive it.
   */
  final class ExoPlayerMessage {

    /** The target to receive the message. */
    public final ExoPlayerComponent target;
    /** The type of the message. */
    public final int messageType;
    /** The message. */
    public final Object message;

    public ExoPlayerMessage(ExoPlayerComponent target, int messageType, Object message) {
      this.target = target;
      this.messageType = messageType;
      this.message = message;
    }

  }

  /** The player does not have a source to play, so it is neither buffering nor ready to play. */
  int STATE_IDLE = 1;
  /** The player is not able to immediately play from the current position. */
  int STATE_BUFFERING = 2;
  /** The player is able to immediately play from the current position. */
  int STATE_READY = 3;
  /** The player has finished playing the media. */
  int STATE_ENDED = 4;

  /** Registers a listener. */
  void addListener(EventListener listener);

  /** Unregisters a listener. */
  void removeListener(EventListener listener);

  /** Returns the current state of the player: one of the STATE_ constants. */
  int getPlaybackState();

  /**
   * Prepares the player to play the source with the given renderers.
   *
   * @param renderers The renderers that play the media.
   * @param mediaSource The source to play.
   */
  void prepare(Renderer[] renderers, MediaSource mediaSource);

  /** Sets whether playback should proceed when {@link #getPlaybackState()} is {@link #STATE_READY}. */
  void setPlayWhenReady(boolean playWhenReady);

  /** Whether playback will proceed when {@link #getPlaybackState()} is {@link #STATE_READY}. */
  boolean getPlayWhenReady();

  /** Seeks to a position in the current window, in milliseconds. */
  void seekTo(long positionMs);

  /** Stops playback; the player moves to {@link #STATE_IDLE} and releases its source. */
  void stop();

  /** Releases the player. It must not be used after this. */
  void release();

  /** Sends messages to their target components on the playback thread. */
  void sendMessages(ExoPlayerMessage... messages);

  /**
   * Like {@link #sendMessages(ExoPlayerMessage...)}, but blocks until the messages have been
   * handled.
   */
  void blockingSendMessages(ExoPlayerMessage... messages);

  /** Returns the duration in milliseconds, or {@link C#TIME_UNSET} if not known. */
  long getDuration();

  /** Returns the playback position in milliseconds. */
  long getCurrentPosition();

  /** Returns an estimate of the position up to which data is buffered, in milliseconds. */
  long getBufferedPosition();

  /** Returns an estimate of the percentage of the media that is buffered, 0 to 100. */
  int getBufferedPercentage();

}
