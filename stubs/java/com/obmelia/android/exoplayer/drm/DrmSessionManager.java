/* Stand-in for the ExoPlayer 2 engine's DrmSessionManager: only the members this project implements. */
package com.obmelia.android.exoplayer.drm;

import android.os.Looper;

/**
 * Manages a DRM session.
 */
public interface DrmSessionManager {

  /**
   * Returns whether the manager is capable of acquiring a session for the given init data.
   */
  boolean canAcquireSession(DrmInitData drmInitData);

  /**
   * Acquires a {@link DrmSession} for the given init data.
   *
   * @param playbackLooper The looper of the playback thread.
   * @param drmInitData DRM initialization data.
   */
  DrmSession acquireSession(Looper playbackLooper, DrmInitData drmInitData);

  /** Releases a {@link DrmSession}. */
  void releaseSession(DrmSession drmSession);

}
