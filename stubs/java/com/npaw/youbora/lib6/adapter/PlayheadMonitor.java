/* Stand-in for the Youbora library's PlayheadMonitor: detects seeks and buffers from the playhead. */
package com.npaw.youbora.lib6.adapter;

import com.npaw.youbora.lib6.Timer;

/**
 * Polls the adapter's playhead. A jump of more than twice the elapsed time is a seek (when seeks
 * are monitored); a playhead that barely moves while playing is a buffer, which ends when it
 * moves again (when buffers are monitored).
 */
public class PlayheadMonitor {

  private final PlayerAdapter<?> adapter;
  private final boolean monitorBuffers;
  private final boolean monitorSeeks;
  private final Timer timer;
  private Double lastPlayhead;

  /**
   * @param adapter the adapter whose playhead is polled
   * @param monitorBuffers whether buffers are detected
   * @param monitorSeeks whether seeks are detected
   * @param interval the polling interval in milliseconds
   */
  public PlayheadMonitor(PlayerAdapter<?> adapter, boolean monitorBuffers, boolean monitorSeeks,
      int interval) {
    this.adapter = adapter;
    this.monitorBuffers = monitorBuffers;
    this.monitorSeeks = monitorSeeks;
    this.timer = new Timer(new Timer.TimerEventListener() {
      @Override
      public void onTimerEvent(long delta) {
        progress(delta);
      }
    }, interval);
  }

  /** Starts polling. */
  public void start() {
    lastPlayhead = null;
    timer.start();
  }

  /** Stops polling. */
  public void stop() {
    timer.stop();
  }

  private void progress(long delta) {
    Double playhead = adapter.getPlayhead();
    Double previous = lastPlayhead;
    lastPlayhead = playhead;
    PlaybackFlags flags = adapter.getFlags();
    if (playhead == null || previous == null || !flags.isJoined() || flags.isPaused()) {
      return;
    }
    double elapsed = delta / 1000.0;
    double moved = Math.abs(playhead - previous);
    if (monitorSeeks && moved > 2 * elapsed) {
      adapter.fireSeekBegin();
    } else if (monitorBuffers && !flags.isSeeking()) {
      if (moved < elapsed / 2) {
        adapter.fireBufferBegin();
      } else {
        adapter.fireBufferEnd();
      }
    }
  }

}
