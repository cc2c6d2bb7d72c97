/* Stand-in for the ExoPlayer 2 engine's Timeline: a single window; only the members this project and the stand-in player use. */
package com.obmelia.android.exoplayer;

/**
 * The structure of the media a source provides, reduced here to one window: its duration, whether
 * it can be seeked in and whether it may still change (live).
 */
public abstract class Timeline {

  /** An empty timeline: no known duration. */
  public static final Timeline EMPTY = new Timeline() {
    @Override
    public long getDurationUs() {
      return C.TIME_UNSET;
    }

    @Override
    public boolean isSeekable() {
      return false;
    }

    @Override
    public boolean isDynamic() {
      return false;
    }
  };

  /** Returns the duration of the window in microseconds, or {@link C#TIME_UNSET} if unknown. */
  public abstract long getDurationUs();

  /** Returns whether it is possible to seek within the window. */
  public abstract boolean isSeekable();

  /** Returns whether the window may change when the timeline is updated (live media). */
  public abstract boolean isDynamic();

}
