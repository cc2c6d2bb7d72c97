/* Stand-in for the Youbora library's PlaybackFlags: the adapter's view state. */
package com.npaw.youbora.lib6.adapter;

/**
 * The state of the view an adapter reports: started, joined (first frame shown), paused,
 * buffering, seeking.
 */
public class PlaybackFlags {

  private boolean started;
  private boolean joined;
  private boolean paused;
  private boolean buffering;
  private boolean seeking;

  public boolean isStarted() {
    return started;
  }

  public void setStarted(boolean started) {
    this.started = started;
  }

  public boolean isJoined() {
    return joined;
  }

  public void setJoined(boolean joined) {
    this.joined = joined;
  }

  public boolean isPaused() {
    return paused;
  }

  public void setPaused(boolean paused) {
    this.paused = paused;
  }

  public boolean isBuffering() {
    return buffering;
  }

  public void setBuffering(boolean buffering) {
    this.buffering = buffering;
  }

  public boolean isSeeking() {
    return seeking;
  }

  public void setSeeking(boolean seeking) {
    this.seeking = seeking;
  }

  /** Clears every flag (end of the view). */
  public void reset() {
    started = false;
    joined = false;
    paused = false;
    buffering = false;
    seeking = false;
  }

}
