/* Stand-in for the ExoPlayer 2 engine's PlaybackParameters: only the members this project uses. */
package com.obmelia.android.exoplayer;

/**
 * The parameters that apply to playback.
 */
public final class PlaybackParameters {

  /** The default playback parameters: real-time playback with no pitch modification. */
  public static final PlaybackParameters DEFAULT = new PlaybackParameters(1f, 1f);

  /** The factor by which playback is sped up. */
  public final float speed;

  /** The factor by which the audio pitch is scaled. */
  public final float pitch;

  public PlaybackParameters(float speed, float pitch) {
    this.speed = speed;
    this.pitch = pitch;
  }

}
