/* Stand-in for the ExoPlayer 2 engine's TrackSelector: only the members this project and the stand-in player use. */
package com.obmelia.android.exoplayer.trackselection;

import com.obmelia.android.exoplayer.Renderer;
import com.obmelia.android.exoplayer.source.TrackGroupArray;

/**
 * Selects tracks to be consumed by the player's renderers.
 */
public abstract class TrackSelector {

  /** Notified when the selections made before are no longer valid. */
  public interface InvalidationListener {

    /** Called by the selector when its selections should be made again. */
    void onTrackSelectionsInvalidated();

  }

  private InvalidationListener listener;

  /** Initializes the selector; called by the player. */
  public final void init(InvalidationListener listener) {
    this.listener = listener;
  }

  /**
   * Selects a track for each renderer. Called by the player on its playback thread.
   *
   * @param renderers The renderers.
   * @param rendererTrackGroups The track groups available to each renderer.
   * @return A selection for each renderer, null where the renderer gets no track.
   */
  public abstract TrackSelection[] selectTracks(Renderer[] renderers,
      TrackGroupArray[] rendererTrackGroups);

  /** Tells the player that the selections should be made again. */
  protected final void invalidate() {
    InvalidationListener currentListener = listener;
    if (currentListener != null) {
      currentListener.onTrackSelectionsInvalidated();
    }
  }

}
