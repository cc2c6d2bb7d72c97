/* Stand-in for the ExoPlayer 2 engine's SsChunkSource: the stand-in loads no chunks, so only its Factory is kept. */
package com.obmelia.android.exoplayer.source.smoothstreaming;

/**
 * A source of Smooth Streaming chunks.
 */
public interface SsChunkSource {

  /** Factory for {@link SsChunkSource}s. */
  interface Factory {
  }

}
