/* Stand-in for the ExoPlayer 2 engine's DashChunkSource: the stand-in loads no chunks, so only its Factory is kept. */
package com.obmelia.android.exoplayer.source.dash;

/**
 * A source of DASH chunks.
 */
public interface DashChunkSource {

  /** Factory for {@link DashChunkSource}s. */
  interface Factory {
  }

}
