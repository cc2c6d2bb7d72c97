/* Stand-in for the ExoPlayer 2 engine's Renderer: only the members this project and the stand-in player use. */
package com.obmelia.android.exoplayer;

/**
 * Renders media of one track type. The stand-in player enables its renderers when it is prepared
 * and disables them when it stops; no renderer here decodes or renders anything.
 */
public interface Renderer extends ExoPlayer.ExoPlayerComponent {

  /** Returns the track type the renderer handles: one of the {@link C} TRACK_TYPE_ constants. */
  int getTrackType();

  /** Enables the renderer. Called on the playback thread. */
  void enable();

  /** Disables the renderer. Called on the playback thread. */
  void disable();

  /** Returns whether the renderer is enabled. */
  boolean isEnabled();

}
