/* Stand-in for the ExoPlayer 2 engine's player implementation: a plain state machine that decodes and renders nothing. */
package com.obmelia.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.obmelia.android.exoplayer.source.MediaSource;
import com.obmelia.android.exoplayer.source.TrackGroup;
import com.obmelia.android.exoplayer.source.TrackGroupArray;
import com.obmelia.android.exoplayer.trackselection.TrackSelection;
import com.obmelia.android.exoplayer.trackselection.TrackSelectionArray;
import com.obmelia.android.exoplayer.trackselection.TrackSelector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The player made by {@link ExoPlayerFactory}. Every state change runs on the handler of the
 * creating thread's looper, and listeners are called there:
 * prepare moves to buffering; once the source has reported its timeline, the player selects
 * tracks from the source's track groups, enables the renderers and moves to ready; a seek
 * moves to buffering, then back to ready; stop moves to idle; playback ends when the position
 * clock reaches the duration. The position clock runs while the player is ready and
 * playWhenReady is set. The getters may be called from any thread.
 */
/* package */ final class ExoPlayerImpl implements ExoPlayer, Handler.Callback {

  private static final String TAG = "ExoPlayerImpl";

  private static final int MSG_PREPARE = 0;
  private static final int MSG_SET_PLAY_WHEN_READY = 1;
  private static final int MSG_SEEK_TO = 2;
  private static final int MSG_STOP = 3;
  private static final int MSG_RELEASE = 4;
  private static final int MSG_CUSTOM = 5;
  private static final int MSG_DO_SOME_WORK = 6;
  private static final int MSG_SOURCE_INFO_REFRESHED = 7;
  private static final int MSG_TRACK_SELECTION_INVALIDATED = 8;

  /** How often the source is checked while buffering, in milliseconds. */
  private static final long BUFFERING_INTERVAL_MS = 10;

  /**
   * Unlike ExoPlayer, which runs its internal playback work on a thread of its own, this stub runs
   * every state change and every listener call on the creating thread's looper.
   */
  private final Handler handler;
  private final CopyOnWriteArraySet<EventListener> listeners;
  private final TrackSelector trackSelector;
  /**
   * The load control is kept but never consulted. ExoPlayer asks its LoadControl how much media to
   * buffer before it moves to ready.
   */
  private final LoadControl loadControl;

  // Touched on the playback thread only.
  private Renderer[] renderers;
  private MediaSource mediaSource;
  private Timeline timeline;
  private TrackSelection[] trackSelections;
  private int sourceGeneration;
  private boolean internalPlayWhenReady;
  private boolean released;

  // Read from any thread.
  private volatile int playbackState;
  private volatile boolean playWhenReady;
  private volatile long durationMs;

  // The position clock, guarded by this.
  private long positionMs;
  private long clockStartMs;

  /* package */ ExoPlayerImpl(Renderer[] renderers, TrackSelector trackSelector,
      LoadControl loadControl) {
    Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
    this.handler = new Handler(looper, this);
    this.listeners = new CopyOnWriteArraySet<>();
    this.renderers = renderers;
    this.trackSelector = trackSelector;
    this.loadControl = loadControl;
    this.playbackState = STATE_IDLE;
    this.durationMs = C.TIME_UNSET;
    this.clockStartMs = C.TIME_UNSET;
    trackSelector.init(new TrackSelector.InvalidationListener() {
      @Override
      public void onTrackSelectionsInvalidated() {
        handler.sendEmptyMessage(MSG_TRACK_SELECTION_INVALIDATED);
      }
    });
  }

  @Override
  public void addListener(EventListener listener) {
    listeners.add(listener);
  }

  @Override
  public void removeListener(EventListener listener) {
    listeners.remove(listener);
  }

  @Override
  public int getPlaybackState() {
    return playbackState;
  }

  @Override
  public void prepare(Renderer[] renderers, MediaSource mediaSource) {
    handler.obtainMessage(MSG_PREPARE, new Object[] {renderers, mediaSource}).sendToTarget();
  }

  @Override
  public void setPlayWhenReady(boolean playWhenReady) {
    this.playWhenReady = playWhenReady;
    handler.obtainMessage(MSG_SET_PLAY_WHEN_READY, playWhenReady ? 1 : 0, 0).sendToTarget();
  }

  @Override
  public boolean getPlayWhenReady() {
    return playWhenReady;
  }

  @Override
  public void seekTo(long positionMs) {
    // The new position shows at once; the clock restarts when the player is ready again.
    synchronized (this) {
      this.positionMs = Math.max(0, positionMs);
      clockStartMs = C.TIME_UNSET;
    }
    handler.obtainMessage(MSG_SEEK_TO, Long.valueOf(positionMs)).sendToTarget();
  }

  @Override
  public void stop() {
    handler.sendEmptyMessage(MSG_STOP);
  }

  @Override
  public void release() {
    handler.sendEmptyMessage(MSG_RELEASE);
  }

  @Override
  public void sendMessages(ExoPlayerMessage... messages) {
    handler.obtainMessage(MSG_CUSTOM, new Object[] {messages, null}).sendToTarget();
  }

  @Override
  public void blockingSendMessages(ExoPlayerMessage... messages) {
    if (Looper.myLooper() == handler.getLooper()) {
      deliverMessages(messages);
      return;
    }
    CountDownLatch handled = new CountDownLatch(1);
    if (!handler.sendMessage(handler.obtainMessage(MSG_CUSTOM, new Object[] {messages, handled}))) {
      // The playback thread has quit: nobody is left to handle them.
      return;
    }
    boolean interrupted = false;
    try {
      while (handled.getCount() > 0) {
        try {
          if (!handled.await(100, TimeUnit.MILLISECONDS)
              && !handler.getLooper().getThread().isAlive()) {
            break;
          }
        } catch (InterruptedException e) {
          interrupted = true;
        }
      }
    } finally {
      if (interrupted) {
        Thread.currentThread().interrupt();
      }
    }
  }

  @Override
  public long getDuration() {
    return durationMs;
  }

  @Override
  public synchronized long getCurrentPosition() {
    // The position comes from a wall clock rather than from rendered media as in ExoPlayer. For
    // example, with positionMs 5000, the clock started 2000 ms ago and a duration of 6000, the sum
    // 7000 is capped to 6000.
    long position = positionMs;
    if (clockStartMs != C.TIME_UNSET) {
      position += SystemClock.elapsedRealtime() - clockStartMs;
    }
    long duration = durationMs;
    return duration != C.TIME_UNSET ? Math.min(position, duration) : position;
  }

  @Override
  public long getBufferedPosition() {
    // Nothing is loaded, so all of a known duration counts as available.
    long duration = durationMs;
    return duration != C.TIME_UNSET ? duration : getCurrentPosition();
  }

  @Override
  public int getBufferedPercentage() {
    long duration = durationMs;
    if (duration == C.TIME_UNSET) {
      return 0;
    }
    if (duration == 0) {
      return 100;
    }
    long percent = getBufferedPosition() * 100 / duration;
    return (int) Math.max(0, Math.min(100, percent));
  }

  // Playback thread.

  @Override
  public boolean handleMessage(Message msg) {
    if (released && msg.what != MSG_CUSTOM) {
      return true;
    }
    switch (msg.what) {
      case MSG_PREPARE: {
        Object[] args = (Object[]) msg.obj;
        prepareInternal((Renderer[]) args[0], (MediaSource) args[1]);
        return true;
      }
      case MSG_SET_PLAY_WHEN_READY:
        setPlayWhenReadyInternal(msg.arg1 != 0);
        return true;
      case MSG_SEEK_TO:
        seekToInternal((Long) msg.obj);
        return true;
      case MSG_STOP:
        stopInternal();
        return true;
      case MSG_RELEASE:
        releaseInternal();
        return true;
      case MSG_CUSTOM: {
        Object[] args = (Object[]) msg.obj;
        try {
          if (!released) {
            deliverMessages((ExoPlayerMessage[]) args[0]);
          }
        } finally {
          if (args[1] != null) {
            ((CountDownLatch) args[1]).countDown();
          }
        }
        return true;
      }
      case MSG_DO_SOME_WORK:
        doSomeWork();
        return true;
      case MSG_TRACK_SELECTION_INVALIDATED:
        if (timeline != null) {
          try {
            selectTracksInternal();
          } catch (RuntimeException e) {
            handleError(ExoPlaybackException.createForUnexpected(e));
          }
        }
        return true;
      case MSG_SOURCE_INFO_REFRESHED: {
        if (msg.arg1 == sourceGeneration && mediaSource != null) {
          Object[] args = (Object[]) msg.obj;
          sourceInfoRefreshed((Timeline) args[0], args[1]);
        }
        return true;
      }
      default:
        return false;
    }
  }

  private void prepareInternal(Renderer[] newRenderers, MediaSource newSource) {
    resetInternal();
    if (newRenderers != null) {
      renderers = newRenderers;
    }
    mediaSource = newSource;
    synchronized (this) {
      positionMs = 0;
      clockStartMs = C.TIME_UNSET;
    }
    setState(STATE_BUFFERING);
    for (EventListener listener : listeners) {
      listener.onLoadingChanged(true);
    }
    try {
      final int generation = sourceGeneration;
      mediaSource.prepareSource(this, true, new MediaSource.Listener() {
        @Override
        public void onSourceInfoRefreshed(Timeline timeline, Object manifest) {
          handler.obtainMessage(MSG_SOURCE_INFO_REFRESHED, generation, 0,
              new Object[] {timeline, manifest}).sendToTarget();
        }
      });
    } catch (RuntimeException e) {
      handleError(ExoPlaybackException.createForUnexpected(e));
      return;
    }
    scheduleWork(BUFFERING_INTERVAL_MS);
  }

  private void sourceInfoRefreshed(Timeline newTimeline, Object manifest) {
    boolean first = timeline == null;
    timeline = newTimeline;
    long durationUs = newTimeline.getDurationUs();
    durationMs = durationUs == C.TIME_UNSET ? C.TIME_UNSET : durationUs / 1000;
    for (EventListener listener : listeners) {
      listener.onTimelineChanged(newTimeline, manifest);
    }
    if (first) {
      try {
        selectTracksInternal();
        if (renderers != null) {
          for (Renderer renderer : renderers) {
            if (renderer != null) {
              renderer.enable();
            }
          }
        }
      } catch (RuntimeException e) {
        handleError(ExoPlaybackException.createForUnexpected(e));
        return;
      }
    }
    doSomeWork();
  }

  /**
   * Offers each renderer the source's track groups of its type, hands the selections to the
   * source and reports them.
   */
  private void selectTracksInternal() {
    Renderer[] currentRenderers = renderers != null ? renderers : new Renderer[0];
    TrackGroupArray[] rendererTrackGroups = new TrackGroupArray[currentRenderers.length];
    List<TrackGroup> allGroups = new ArrayList<>();
    for (int i = 0; i < currentRenderers.length; i++) {
      rendererTrackGroups[i] = currentRenderers[i] == null ? TrackGroupArray.EMPTY
          : mediaSource.getTrackGroups(currentRenderers[i].getTrackType());
      for (int j = 0; j < rendererTrackGroups[i].length; j++) {
        allGroups.add(rendererTrackGroups[i].get(j));
      }
    }
    trackSelections = trackSelector.selectTracks(currentRenderers, rendererTrackGroups);
    mediaSource.onTracksSelected(trackSelections);
    TrackGroupArray trackGroups =
        new TrackGroupArray(allGroups.toArray(new TrackGroup[allGroups.size()]));
    TrackSelectionArray selectionArray = new TrackSelectionArray(trackSelections);
    for (EventListener listener : listeners) {
      listener.onTracksChanged(trackGroups, selectionArray);
    }
  }

  private void setPlayWhenReadyInternal(boolean newPlayWhenReady) {
    if (internalPlayWhenReady == newPlayWhenReady) {
      return;
    }
    internalPlayWhenReady = newPlayWhenReady;
    updateClock();
    for (EventListener listener : listeners) {
      listener.onPlayerStateChanged(internalPlayWhenReady, playbackState);
    }
    doSomeWork();
  }

  private void seekToInternal(long targetMs) {
    long target = Math.max(0, targetMs);
    long duration = durationMs;
    if (duration != C.TIME_UNSET) {
      target = Math.min(target, duration);
    }
    synchronized (this) {
      positionMs = target;
      clockStartMs = C.TIME_UNSET;
    }
    if (playbackState == STATE_IDLE) {
      return;
    }
    handler.removeMessages(MSG_DO_SOME_WORK);
    setState(STATE_BUFFERING);
    for (EventListener listener : listeners) {
      listener.onPositionDiscontinuity();
    }
    scheduleWork(BUFFERING_INTERVAL_MS);
  }

  private void stopInternal() {
    resetInternal();
    setState(STATE_IDLE);
  }

  private void releaseInternal() {
    resetInternal();
    playbackState = STATE_IDLE;
    released = true;
    handler.removeCallbacksAndMessages(null);
  }

  private void doSomeWork() {
    handler.removeMessages(MSG_DO_SOME_WORK);
    // The stub moves to ready as soon as a timeline is known, whatever has been loaded. ExoPlayer
    // stays buffering until its renderers report that they are ready.
    if (playbackState == STATE_BUFFERING) {
      if (timeline == null) {
        try {
          mediaSource.maybeThrowSourceInfoRefreshError();
        } catch (IOException e) {
          handleError(ExoPlaybackException.createForSource(e));
          return;
        }
        scheduleWork(BUFFERING_INTERVAL_MS);
        return;
      }
      setState(STATE_READY);
      for (EventListener listener : listeners) {
        listener.onLoadingChanged(false);
      }
    }
    if (playbackState == STATE_READY) {
      long duration = durationMs;
      if (duration == C.TIME_UNSET) {
        return;
      }
      long position = getCurrentPosition();
      if (position >= duration) {
        synchronized (this) {
          positionMs = duration;
          clockStartMs = C.TIME_UNSET;
        }
        setState(STATE_ENDED);
      } else if (internalPlayWhenReady) {
        // One wake-up is scheduled at the projected end, for example 4000 ms when the position is
        // 2000 and the duration 6000. ExoPlayer instead repeats its work loop every few
        // milliseconds while playing.
        scheduleWork(duration - position);
      }
    }
  }

  private void scheduleWork(long delayMs) {
    handler.removeMessages(MSG_DO_SOME_WORK);
    handler.sendEmptyMessageDelayed(MSG_DO_SOME_WORK, delayMs);
  }

  private void deliverMessages(ExoPlayerMessage[] messages) {
    try {
      for (ExoPlayerMessage message : messages) {
        if (message.target != null) {
          message.target.handleMessage(message.messageType, message.message);
        }
      }
    } catch (ExoPlaybackException e) {
      handleError(e);
    } catch (RuntimeException e) {
      handleError(ExoPlaybackException.createForUnexpected(e));
    }
  }

  private void handleError(ExoPlaybackException error) {
    Log.e(TAG, "Playback error", error);
    for (EventListener listener : listeners) {
      listener.onPlayerError(error);
    }
    stopInternal();
  }

  /** Stops the clock, disables the renderers and releases the source. */
  private void resetInternal() {
    handler.removeMessages(MSG_DO_SOME_WORK);
    handler.removeMessages(MSG_SOURCE_INFO_REFRESHED);
    sourceGeneration++;
    synchronized (this) {
      positionMs = getCurrentPosition();
      clockStartMs = C.TIME_UNSET;
    }
    if (renderers != null) {
      for (Renderer renderer : renderers) {
        if (renderer != null) {
          try {
            renderer.disable();
          } catch (RuntimeException e) {
            Log.w(TAG, "Renderer disable failed", e);
          }
        }
      }
    }
    if (mediaSource != null) {
      try {
        mediaSource.releaseSource();
      } catch (RuntimeException e) {
        Log.w(TAG, "Source release failed", e);
      }
      mediaSource = null;
    }
    timeline = null;
    trackSelections = null;
    durationMs = C.TIME_UNSET;
  }

  private void setState(int newState) {
    if (playbackState == newState) {
      return;
    }
    playbackState = newState;
    updateClock();
    if (ExoPlayerLibraryInfo.TRACE_ENABLED) {
      Log.v(TAG, "state " + newState + ", playWhenReady " + internalPlayWhenReady
          + ", position " + getCurrentPosition());
    }
    for (EventListener listener : listeners) {
      listener.onPlayerStateChanged(internalPlayWhenReady, newState);
    }
  }

  /** Runs the clock exactly while the player is ready and playWhenReady is set. */
  private synchronized void updateClock() {
    boolean run = playbackState == STATE_READY && internalPlayWhenReady;
    if (run && clockStartMs == C.TIME_UNSET) {
      clockStartMs = SystemClock.elapsedRealtime();
    } else if (!run && clockStartMs != C.TIME_UNSET) {
      positionMs += SystemClock.elapsedRealtime() - clockStartMs;
      clockStartMs = C.TIME_UNSET;
    }
  }

}
