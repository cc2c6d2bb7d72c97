package com.obmelia.drmagent.internal.exoplayer;

import android.media.MediaCrypto;
import android.media.MediaCryptoException;
import android.os.Looper;

import com.obmelia.android.exoplayer.drm.DrmInitData;
import com.obmelia.android.exoplayer.drm.DrmSession;
import com.obmelia.android.exoplayer.drm.DrmSessionManager;
import com.obmelia.android.exoplayer.drm.ExoMediaCrypto;
import com.obmelia.android.exoplayer.drm.FrameworkMediaCrypto;
import com.obmelia.android.exoplayer.util.Util;
import com.obmelia.drmagent.DRMError;
import com.obmelia.drmagent.DRMMetaData;
import com.obmelia.drmagent.DRMRights;
import com.obmelia.drmagent.internal.DRMContentImpl;
import com.obmelia.drmagent.internal.nativeplayer.NativePlayerConfig;
import com.obmelia.drmagent.internal.utils.Assertions;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

/**
 * ExoPlayer specific class which implements the {@link DrmSession} interface.
 * <p>
 * This class is responsible for keeping an up-to-date state of the DRM Rights and deliver the
 * associated {@link ExoMediaCrypto}.
 */
public class ExoDrmSession implements DrmSession, DrmSessionManager {

    private static final String TAG = ExoDrmSession.class.getSimpleName();

    /**
     * Expiry threshold duration in milliseconds. Rights ending within this duration are
     * treated as no longer valid.
     */
    public int                  expiryThresholdMs;

    /**
     * Minimum duration in milliseconds between two refreshes of the DRM rights.
     */
    private int                 rightsRefreshIntervalMs    = 0;

    /**
     * System time of the last refresh of the DRM rights.
     */
    private long                lastRightsCheckTime        = 0L;

    /**
     * Stores the current session id
     */
    private byte[]              sessionId;

    /**
     * Stores the created {@link FrameworkMediaCrypto}
     */
    private FrameworkMediaCrypto     mediaCrypto;

    /**
     * Stores the hosted {@link DRMContentImpl} which is needed for get rights related processing.
     */
    private DRMContentImpl      contentImpl;

    /**
     * Current state of the object.
     */
    private int                 state;

    private UUID                drmSchemeUuid;
    
    /**
     * Stores the error for this session
     */
    private DrmSessionException error;

    /**
     * Creates a new ExoDrmSession instance
     * 
     * @param parent
     *            the {@link DRMContentImpl} this session belongs to.
     */
    public ExoDrmSession(DRMContentImpl parent) {
        contentImpl = parent;
        // Both config values are cast to Integer, so they must be stored as Integer. A missing
        // value fails on unboxing, and the session is not created.
        expiryThresholdMs = (Integer) NativePlayerConfig.get(NativePlayerConfig.Playback.Drm.EXPIRY_THRESHOLD_MS);
        rightsRefreshIntervalMs = (Integer) NativePlayerConfig.get(NativePlayerConfig.Playback.Drm.RIGHTS_REFRESH_INTERVAL_MS);
        drmSchemeUuid = UUID.fromString("9A04F079-9840-4286-AB92-E65BE0885F95");
        // A new session starts in state 0, the same state that releaseSession restores.
        state = 0;
    }

    /**
     * Implementation of the {@link DrmSessionManager}.
     * <p>
     * Opens the session unless it is already opened. The looper and the DRM init data are not
     * used.
     * 
     * @param playbackLooper
     *            Not used
     * @param drmInitData
     *            Not used
     */
    @Override
    public DrmSession acquireSession(Looper playbackLooper, DrmInitData drmInitData) {
        // Acquiring again while in state 3 or 4 keeps the open session. Every caller gets this
        // same object, which acts as both manager and session.
        if (state != 3 && state != 4) {
            state = 2;
            try {
                // Opening requires that no earlier session id or crypto is still held. Any
                // exception here, including one from these checks, goes to the catch below.
                Assertions.checkArgument(sessionId == null);
                Assertions.checkArgument(mediaCrypto == null);

                // Get the session ID
                if (contentImpl.getRightsHandler() != null) {
                    sessionId = contentImpl.getRightsHandler().openSession(contentImpl.getMetaData(
                        DRMMetaData.CONTENT_ID));

                    // Create the MediaCrypto object
                    mediaCrypto = new FrameworkMediaCrypto(
                        new MediaCrypto(drmSchemeUuid, sessionId));
                } else {
                    // Open session without rights so we will be able to acquire rights later on.
                    sessionId = new byte[16];

                    // This crypto wraps no MediaCrypto. The non-null sessionId set above still
                    // lets releaseSession reset this session.
                    mediaCrypto = new FrameworkMediaCrypto(null);
                }

                // OK
                state = 3;
            } catch (Exception e) {
                // A failed open ends in state 1, with the cause kept for getError. If openSession
                // had already succeeded, sessionId stays set, so releaseSession must run before
                // acquireSession can open again.
                if (state != 4) {
                    state = 1;
                }
                error = new DrmSessionException(e);
            }
        }
        return this;
    }

    /**
     * Implementation of the {@link DrmSessionManager}
     * <p>
     * Does the cleanup.
     * 
     * @param drmSession
     *            the {@link DrmSession} instance to release
     */
    @Override
    public void releaseSession(DrmSession drmSession) {
        // The drmSession argument is ignored. Nothing happens unless a session id was set, so
        // releasing after a failed open that set no id leaves state 1.
        if (sessionId != null) {
            if (contentImpl.getRightsHandler() != null) {
                contentImpl.getRightsHandler().closeSession();
            }

            // Reinitialize the state
            sessionId = null;
            mediaCrypto = null;
            // A zero check time makes the next getState fetch the rights instead of using the
            // cached ones.
            lastRightsCheckTime = 0L;
            state = 0;
        }
    }

    /**
     * Implementation of the {@link DrmSession} this method allows to retrieve the current state of the DRM Session.
     * 
     * @return the current state of the DRM Session
     */
    @Override
    public int getState() {
        // Without a rights handler, rights are polled here and may move the state up or down. With
        // a handler, rights are fetched on every call and can only raise the state to 4.
        if (contentImpl.getRightsHandler() == null) {
            // While rights acquisition is pending, the state is left unchanged.
            if (!contentImpl.isAquireRightsPending()) {
                // Handle refresh of tokens
                DRMRights rights = contentImpl.getCachedDRMRights();
                // Rights are fetched at most once per refresh interval. Example: with interval
                // 5000 and the last check at 100000, the cached rights are used until the clock
                // passes 105000.
                if (lastRightsCheckTime + rightsRefreshIntervalMs < System.currentTimeMillis()) {
                    lastRightsCheckTime = System.currentTimeMillis();
                    rights = contentImpl.getDRMRights();
                }

                // Ensure the license is valid (or in future)
                DRMRights.DRMRightsType rightsType = rights.getDRMRightsType();
                if (rightsType == DRMRights.DRMRightsType.VALID) {
                    // We have allowed play rights, check the expiry
                    Date endDate = rights.getEndDate();
                    if (endDate != null) {
                        long currentTimeInMillis = System.currentTimeMillis();
                        // An end date already passed gives a negative difference and also fails.
                        // Example: with threshold 10000, an end 8000 ms away fails the check.
                        if (endDate.getTime() - currentTimeInMillis < expiryThresholdMs) {
                            // Rights end within the expiry threshold
                            state = 3;
                            // handleError is called again on every poll that still finds too
                            // little time left.
                            contentImpl.handleError(DRMError.NO_RIGHTS);
                        } else {
                            state = 4;
                        }
                    } else {
                        // No end-date, infinite play.
                        state = 4;
                    }
                } else if (rightsType != DRMRights.DRMRightsType.RIGHTS_IN_FUTURE) {
                    // RIGHTS_IN_FUTURE keeps the current state. Any other non-valid type drops to
                    // 3 and reports NO_RIGHTS on each poll.
                    state = 3;
                    contentImpl.handleError(DRMError.NO_RIGHTS);
                }
            }
        } else if (contentImpl.getDRMRights().getDRMRightsType() == DRMRights.DRMRightsType.VALID) {
            state = 4;
        }

        return state;
    }

    /**
     * Implementation of the {@link DrmSession} method. Allows to retrieve the
     * {@link ExoMediaCrypto} instance for this object.
     * 
     * @return the {@link ExoMediaCrypto} instance for the given session
     */
    @Override
    public ExoMediaCrypto getMediaCrypto() {
        // Depending on REUSE_MEDIA_CRYPTO, each call may return a new instance.
        return createMediaCrypto();
    }

    /**
     * This method retrieve the {@link FrameworkMediaCrypto} instance for this object.
     * 
     * @return the {@link FrameworkMediaCrypto} instance for the given session
     */
    private FrameworkMediaCrypto createMediaCrypto() {
        // Only states 3 and 4 have a session id and crypto to hand out.
        if (state != 3 && state != 4) {
            throw new IllegalStateException("Not opened or opened with keys");
        }

        FrameworkMediaCrypto crypto = mediaCrypto;

        // Create a new MediaCrypto object unless the existing one is to be reused
        if (!(Boolean) NativePlayerConfig.get(NativePlayerConfig.Playback.Drm.REUSE_MEDIA_CRYPTO)) {
            try {
                crypto = new FrameworkMediaCrypto(
                    new MediaCrypto(UUID.fromString("9A04F079-9840-4286-AB92-E65BE0885F95"), sessionId));
            } catch (MediaCryptoException mbe) {
                // Keep the media crypto created when the session was opened
            }
        }

        return crypto;
    }

    /**
     * Implementation of the {@link DrmSession} method. Determine if possible to open a DRM session for this content.
     * 
     * @param drmInitData
     *            a DRM initialization data to be checked to see if we have a match
     */
    @Override
    public boolean canAcquireSession(DrmInitData drmInitData) {
        // Only init data carrying scheme data for this session's UUID can be accepted.
        DrmInitData.SchemeData schemeData = drmInitData.get(drmSchemeUuid);
        if (schemeData == null) {
            return false;
        } else if (schemeData.type == null || "cenc".equals(schemeData.type)) {
            // A null type is treated like cenc. cbc1, cbcs and cens need API 24, and any other
            // type is accepted.
            return true;
        } else if ("cbc1".equals(schemeData.type)
                   || "cbcs".equals(schemeData.type) || "cens".equals(schemeData.type)) {
            // These scheme types require API level 24.
            return Util.SDK_INT >= 24;
        } else {
            return true;
        }
    }

    /**
     * Implementation of the {@link DrmSession} method. 
     * <p>
     * This method allows to retrieve the DRM Session Error
     * 
     * @return the error associated with this session
     */
    @Override
    public DrmSessionException getError() {
        return error;
    }

    /**
     * Implementation of the {@link DrmSession} method.
     * 
     * @return always {@code null}, no offline license key set id is provided.
     */
    @Override
    public byte[] getOfflineLicenseKeySetId() {
        return null;
    }

    /**
     * Implementation of the {@link DrmSession} method.
     * 
     * @return the status of the key set.
     */
    @Override
    public Map<String, String> queryKeyStatus() {
        // There is no key status before a session is opened, after it is released, or for a
        // session opened without a rights handler.
        if (sessionId == null || contentImpl.getRightsHandler() == null) {
            return null;
        }
        return contentImpl.getRightsHandler().queryKeyStatus(sessionId);
    }

}
