/* Stand-in for the ExoPlayer 2 engine's BaseRenderer: the shared part of the stand-in renderers. */
package com.obmelia.android.exoplayer;

/**
 * An abstract base for the renderers: keeps the track type and the enabled state.
 */
public abstract class BaseRenderer implements Renderer {

  private final int trackType;
  private boolean enabled;

  /**
   * @param trackType The track type the renderer handles.
   */
  public BaseRenderer(int trackType) {
    this.trackType = trackType;
  }

  @Override
  public final int getTrackType() {
    return trackType;
  }

  @Override
  public final void enable() {
    if (!enabled) {
      enabled = true;
      onEnabled();
    }
  }

  @Override
  public final void disable() {
    if (enabled) {
      enabled = false;
      onDisabled();
    }
  }

  @Override
  public final boolean isEnabled() {
    return enabled;
  }

  @Override
  public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    // Messages this renderer does not know are ignored.
  }

  /** Called when the renderer is enabled. */
  protected void onEnabled() {
  }

  /** Called when the renderer is disabled. */
  protected void onDisabled() {
  }

}
