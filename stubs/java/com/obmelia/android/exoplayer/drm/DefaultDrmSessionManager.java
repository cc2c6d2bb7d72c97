/* Stand-in for the ExoPlayer 2 engine's DefaultDrmSessionManager: only its EventListener, which this project implements. */
package com.obmelia.android.exoplayer.drm;

/**
 * Holds the listener of DRM session manager events.
 */
public final class DefaultDrmSessionManager {

  private DefaultDrmSessionManager() {}

  /**
   * Listener of DRM session manager events.
   */
  public interface EventListener {

    /** Called each time keys are loaded. */
    void onDrmKeysLoaded();

    /** Called when a DRM session manager error occurs. */
    void onDrmSessionManagerError(Exception e);

    /** Called each time offline keys are restored. */
    void onDrmKeysRestored();

    /** Called each time offline keys are removed. */
    void onDrmKeysRemoved();

  }

}
