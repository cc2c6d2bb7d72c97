/* Stand-in for the ExoPlayer 2 engine's SinglePeriodTimeline: only the members the stand-in sources use. */
package com.obmelia.android.exoplayer.source;

import com.obmelia.android.exoplayer.Timeline;

/**
 * A {@link Timeline} of a single window with a fixed duration.
 */
public final class SinglePeriodTimeline extends Timeline {

  private final long durationUs;
  private final boolean isSeekable;
  private final boolean isDynamic;

  /**
   * @param durationUs The duration in microseconds, or {@link com.obmelia.android.exoplayer.C#TIME_UNSET}.
   * @param isSeekable Whether seeking is supported.
   * @param isDynamic Whether the window may change (live media).
   */
  public SinglePeriodTimeline(long durationUs, boolean isSeekable, boolean isDynamic) {
    this.durationUs = durationUs;
    this.isSeekable = isSeekable;
    this.isDynamic = isDynamic;
  }

  @Override
  public long getDurationUs() {
    return durationUs;
  }

  @Override
  public boolean isSeekable() {
    return isSeekable;
  }

  @Override
  public boolean isDynamic() {
    return isDynamic;
  }

}
