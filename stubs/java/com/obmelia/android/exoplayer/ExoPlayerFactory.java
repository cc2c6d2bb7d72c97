/* Stand-in for the ExoPlayer 2 engine's ExoPlayerFactory: only the members this project calls. */
package com.obmelia.android.exoplayer;

import com.obmelia.android.exoplayer.trackselection.TrackSelector;

/**
 * Creates {@link ExoPlayer} instances.
 */
public final class ExoPlayerFactory {

  private ExoPlayerFactory() {}

  /**
   * Creates a player. Its state changes and listener calls happen on the looper of the calling
   * thread, or on the main looper if the calling thread has none.
   *
   * @param renderers The renderers (may be null: they are then given to
   *     {@link ExoPlayer#prepare(Renderer[], com.obmelia.android.exoplayer.source.MediaSource)}).
   * @param trackSelector The track selector.
   * @param loadControl The load control.
   */
  public static ExoPlayer newInstance(Renderer[] renderers, TrackSelector trackSelector,
      LoadControl loadControl) {
    return new ExoPlayerImpl(renderers, trackSelector, loadControl);
  }

}
