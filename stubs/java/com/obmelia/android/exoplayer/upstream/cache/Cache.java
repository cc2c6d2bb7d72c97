/* Stand-in for the ExoPlayer 2 engine's Cache: only the members this project uses (its Listener). */
package com.obmelia.android.exoplayer.upstream.cache;

/**
 * An interface for cache.
 */
public interface Cache {

  /**
   * Listener of {@link Cache} events.
   */
  interface Listener {
  }

}
