/* Stand-in for the ExoPlayer 2 engine's DrmSession: only the members this project implements. */
package com.obmelia.android.exoplayer.drm;

import java.util.Map;

/**
 * A DRM session.
 */
public interface DrmSession {

  /** Wraps the exception which is the cause of the error state. */
  class DrmSessionException extends Exception {

    public DrmSessionException(Throwable cause) {
      super(cause);
    }

  }

  /** The session has been released. */
  int STATE_RELEASED = 0;
  /** The session has encountered an error. {@link #getError()} can be used to retrieve it. */
  int STATE_ERROR = 1;
  /** The session is being opened. */
  int STATE_OPENING = 2;
  /** The session is open, but does not yet have the keys required for decryption. */
  int STATE_OPENED = 3;
  /** The session is open and has the keys required for decryption. */
  int STATE_OPENED_WITH_KEYS = 4;

  /** Returns the current state of the session: one of the STATE_ constants. */
  int getState();

  /** Returns the {@link ExoMediaCrypto} for the open session. */
  ExoMediaCrypto getMediaCrypto();

  /** Returns the cause of the error state, or null. */
  DrmSessionException getError();

  /** Returns the key status for the session, or null. */
  Map<String, String> queryKeyStatus();

  /** Returns the key set id of the offline license loaded into this session, or null. */
  byte[] getOfflineLicenseKeySetId();

}
