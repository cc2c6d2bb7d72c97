/* Stand-in for the Youbora library's Timer: a repeating timer on a Handler, with only the members this project calls. */
package com.npaw.youbora.lib6;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Calls its listener every interval on the looper of the thread that created it (the main looper
 * if that thread has none), from {@link #start()} until {@link #stop()}.
 */
public class Timer {

  /** Receives the timer's ticks. */
  public interface TimerEventListener {

    /**
     * Called on each tick.
     *
     * @param delta milliseconds since the previous tick (or since the start)
     */
    void onTimerEvent(long delta);

  }

  private final TimerEventListener listener;
  private final Handler handler;
  private long interval;
  private boolean running;
  private long lastTick;

  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      if (!running) {
        return;
      }
      long now = SystemClock.elapsedRealtime();
      long delta = now - lastTick;
      lastTick = now;
      if (listener != null) {
        listener.onTimerEvent(delta);
      }
      if (running) {
        handler.postDelayed(this, interval);
      }
    }
  };

  /**
   * @param listener the listener of the ticks
   * @param interval the time between ticks, in milliseconds
   */
  public Timer(TimerEventListener listener, long interval) {
    this.listener = listener;
    this.interval = interval;
    Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
    this.handler = new Handler(looper);
  }

  /** Starts the ticks, unless they already run. */
  public void start() {
    if (!running) {
      running = true;
      lastTick = SystemClock.elapsedRealtime();
      handler.postDelayed(tick, interval);
    }
  }

  /** Stops the ticks. */
  public void stop() {
    running = false;
    handler.removeCallbacks(tick);
  }

  /** Returns the time between ticks, in milliseconds. */
  public long getInterval() {
    return interval;
  }

  /** Sets the time between ticks, in milliseconds; it applies from the next tick. */
  public void setInterval(long interval) {
    this.interval = interval;
  }

}
