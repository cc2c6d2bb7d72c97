/* Stand-in for the ExoPlayer 2 engine's SubtitleOutputBuffer: only the members this project overrides. */
package com.obmelia.android.exoplayer.text;

/**
 * Base class for a subtitle decoder's output buffer.
 */
public abstract class SubtitleOutputBuffer {

  /** Releases the output buffer for reuse. */
  public abstract void release();

}
