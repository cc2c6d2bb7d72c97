/*
 * Wraps one platform MediaDrm instance for a fixed scheme UUID and keeps at most one open session
 * together with the key identifier it was opened for. Callers use openSession or createKeyRequest
 * first, then installLicense with the server response, then closeSession, which also rebuilds the
 * MediaDrm so a new session can follow; release frees the instance. A ReentrantLock guards
 * sessionId and keyIdentifier, and because it is reentrant, createKeyRequest can call openSession
 * while already holding it. Most platform failures are rethrown as DRMAgentException with a
 * DRMError code.
 */
package com.obmelia.drmagent.internal;

import android.media.DeniedByServerException;
import android.media.MediaDrm;
import android.media.NotProvisionedException;

import com.obmelia.drmagent.DRMAgentException;
import com.obmelia.drmagent.DRMError;
import com.obmelia.drmagent.DRMRights;
import com.obmelia.drmagent.InstallEntitlementResponse;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AndroidMediaDrmSession {
  private static final String LOG_TAG = AndroidMediaDrmSession.class.getSimpleName();
  private MediaDrm mediaDrm = null;
  private Lock lock = new ReentrantLock();
  private String keyIdentifier = null;
  private byte[] sessionId = null;

  public AndroidMediaDrmSession() {
    this.initMediaDrm();
  }

  private void initMediaDrm() {
    try {
      // If the platform rejects the scheme, construction fails with NOT_SUPPORTED.
      this.mediaDrm = new MediaDrm(UUID.fromString("9A04F079-9840-4286-AB92-E65BE0885F95"));
    } catch (Exception e) {
      throw new DRMAgentException("Unsupported feature: " + e.getMessage(), DRMError.NOT_SUPPORTED, e);
    }
  }

  public final byte[] openSession(String sessionKeyIdentifier) {
    try {
      this.lock.lock();
      // A session that is already open is reused: openSession("a") then openSession("b") returns
      // the first session, and keyIdentifier stays "a" until closeSession.
      if(this.sessionId == null) {
        this.keyIdentifier = sessionKeyIdentifier;
        this.sessionId = this.mediaDrm.openSession();
      }

      return this.sessionId;
    } catch (Exception e) {
      // A NotProvisionedException from MediaDrm.openSession is wrapped here too, so only
      // getKeyRequest's own NotProvisionedException reaches callers of createKeyRequest unwrapped.
      throw new DRMAgentException("Unexpected error: " + e.getMessage(), DRMError.UNEXPECTED_CONTENT_ERROR, e);
    } finally {
      this.lock.unlock();
    }

  }

  public final byte[] createKeyRequest(String sessionKeyIdentifier, byte[] initData, String mimeType) throws NotProvisionedException {
    try {
      this.lock.lock();
      // Requests a streaming key with no optional parameters, on the single shared session.
      MediaDrm.KeyRequest keyRequest = this.mediaDrm.getKeyRequest(this.openSession(sessionKeyIdentifier), initData, mimeType, MediaDrm.KEY_TYPE_STREAMING, null);
      return keyRequest.getData();
    } finally {
      this.lock.unlock();
    }

  }

  public final InstallEntitlementResponse installLicense(byte[] licenseData) throws NotProvisionedException, DeniedByServerException {
    try {
      this.lock.lock();
      // Applies the response to the session opened earlier, so openSession or createKeyRequest
      // must have run first. The result is SUCCESS whenever this call returns; its exceptions
      // propagate as declared.
      this.mediaDrm.provideKeyResponse(this.sessionId, licenseData);

      InstallEntitlementResponse installEntitlementResponse = new InstallEntitlementResponse();
      installEntitlementResponse.setInstallEntitlementResponseType(InstallEntitlementResponse.InstallEntitlementResponseType.SUCCESS);
      return installEntitlementResponse;
    } finally {
      this.lock.unlock();
    }

  }

  public final DRMRights.DRMRightsType getRightsStatus(String requestedKeyIdentifier) {
    try {
      this.lock.lock();
      // Answered from the remembered identifier only, without asking MediaDrm; any other
      // identifier, or no open session, gives RIGHTS_ON_DEMAND.
      if(this.keyIdentifier != null && this.keyIdentifier.equals(requestedKeyIdentifier)) {
        return DRMRights.DRMRightsType.VALID;
      }

      return DRMRights.DRMRightsType.RIGHTS_ON_DEMAND;
    } finally {
      this.lock.unlock();
    }

  }

  public final Map<String, String> queryKeyStatus(byte[] sessionId) {
    // Not guarded by the lock; the session id comes from the caller, not from sessionId.
    return this.mediaDrm.queryKeyStatus(sessionId);
  }

  private void releaseMediaDrm() {
    try {
      this.mediaDrm.release();
    } catch (Exception e) {
      throw new DRMAgentException("Unsupported feature: " + e.getMessage(), DRMError.NOT_SUPPORTED, e);
    }
  }

  public final void closeSession() {
    try {
      this.lock.lock();
      this.mediaDrm.closeSession(this.sessionId);

      // Recreate the MediaDrm instance so a fresh session can be opened later
      this.releaseMediaDrm();
      this.initMediaDrm();
      // If any earlier step throws, sessionId and keyIdentifier keep their old values.
      this.sessionId = null;
      this.keyIdentifier = null;
    } catch (Exception e) {
      throw new DRMAgentException("Unsupported operation: " + e.getMessage(), DRMError.NOT_SUPPORTED, e);
    } finally {
      this.lock.unlock();
    }
  }

  public final void release() {
    // Not guarded by the lock, and the session is not closed first.
    this.releaseMediaDrm();
  }
}
