/* Stand-in for the ExoPlayer 2 engine's library information: only the members this project uses. */
package com.obmelia.android.exoplayer;

/**
 * Information about the engine library.
 */
public final class ExoPlayerLibraryInfo {

  private ExoPlayerLibraryInfo() {}

  /** The version of the library (the stand-in's own). */
  public static final String VERSION = "2.x-standin";

  /** Whether the library traces its work to the log. */
  public static boolean TRACE_ENABLED = false;

}
