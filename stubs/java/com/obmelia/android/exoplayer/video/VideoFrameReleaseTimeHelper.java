/* Stand-in for the ExoPlayer 2 engine's VideoFrameReleaseTimeHelper: only the members this project calls. */
package com.obmelia.android.exoplayer.video;

/**
 * Makes a best effort to adjust frame release timestamps. The stand-in renders no frames; it keeps
 * only the logging switch.
 */
public final class VideoFrameReleaseTimeHelper {

  private static volatile boolean loggingEnabled;

  private VideoFrameReleaseTimeHelper() {}

  /** Sets whether frame release timing is logged. */
  public static void setLoggingEnabled(boolean enabled) {
    loggingEnabled = enabled;
  }

}
