/*
 * Represents one item of DRM content and drives its native DRM handles, opening for playback,
 * rights lookup and acquisition, download-and-play set-up, and audio, subtitle and video quality
 * selection. Native handles are opened by initializeHandles and closed by closeHandles, which keep
 * a reference count in openCount, so each open must be matched by a close; release forces every
 * handle closed. A static fair lock, sessionLock, shared by every instance, guards handle and
 * state changes, while playerLock guards the media player. Rights acquisition runs on a
 * short-lived worker thread guarded by acquireRightsPending, and listener callbacks are posted to
 * the main thread through mainHandler. Track, quality-level and live queries for streaming formats
 * read the manifest set through setManifest.
 */
package com.obmelia.drmagent.internal;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.obmelia.drmagent.AcquireLicenseRequest;
import com.obmelia.drmagent.DRMAgentException;
import com.obmelia.drmagent.DRMCacheInfo;
import com.obmelia.drmagent.DRMContent;
import com.obmelia.drmagent.DRMContentFormat;
import com.obmelia.drmagent.DRMContentListener;
import com.obmelia.drmagent.DRMContentState;
import com.obmelia.drmagent.DRMError;
import com.obmelia.drmagent.DRMMetaData;
import com.obmelia.drmagent.DRMPermission;
import com.obmelia.drmagent.DRMRights;
import com.obmelia.drmagent.DRMRights.DRMRightsType;
import com.obmelia.drmagent.DRMScheme;
import com.obmelia.drmagent.MediaManifest;
import com.obmelia.drmagent.download.DownloadManager;
import com.obmelia.drmagent.entitlements.EntitlementDelegate;
import com.obmelia.drmagent.internal.cache.CacheStore;
import com.obmelia.drmagent.internal.download.DownloadManagerImpl;
import com.obmelia.drmagent.internal.download.DownloadProgressListener;
import com.obmelia.drmagent.internal.entitlement.PlayReadyLicenseAcquirer;
import com.obmelia.drmagent.internal.exoplayer.ExoPlayerMediaPlayer;
import com.obmelia.drmagent.internal.keyextensions.KeyExtensionManager;
import com.obmelia.drmagent.internal.logging.DRMAgentLogger;
import com.obmelia.drmagent.internal.nativeplayer.NativePlayerConfig;
import com.obmelia.drmagent.internal.nativeplayer.NativePlayerFactory;
import com.obmelia.drmagent.internal.sideload.SideloadedSubtitleManagerImpl;
import com.obmelia.drmagent.internal.subtitle.ContentManifest;
import com.obmelia.drmagent.internal.subtitle.SubtitleManager;
import com.obmelia.drmagent.internal.utils.Assertions;
import com.obmelia.drmagent.mediaplayer.MediaPlayer;
import com.obmelia.drmagent.subtitles.SideloadedSubtitleManager;
import com.obmelia.drmagent.subtitles.Subtitle;
import com.obmelia.drmagent.utils.AudioTrackHelper;
import com.obmelia.drmagent.utils.SubtitleTrackHelper;
import com.obmelia.drmagent.utils.VideoQualityLevelHelper;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implementation of {@link com.obmelia.drmagent.DRMContent} - it is recommended to read the documentation there for behavior specifics.
 */
@SuppressWarnings({"JniMissingFunction", "UnusedDeclaration"})
public final class DRMContentImpl implements DRMContent {

	// Protection scheme, never null after construction; compared with CLEARTEXT throughout to skip
	// native handle work for unprotected content.
	private DRMScheme scheme;
	// Content format, never null after construction; it decides which queries go to the manifest
	// and which formats download-and-play accepts.
	private DRMContentFormat format;
	// Original content location; its string form is also the key for the download cache in
	// CacheStore.
	protected URI uri;
	// Session identifier passed to the native layer as a string by openInternal and to the key
	// extension manager on release; it is part of equals and hashCode.
	protected UUID sessionId;
	// Session listeners, told onRelease by release and onDetach by notifySessionEnded; being a
	// set, adding the same listener twice registers it once.
	private Set<SessionListener> listeners;
	// Last result of getDRMRights; reset to null by deleteRights and after each rights
	// acquisition, so the next getCachedDRMRights queries again.
	private DRMRights cachedRights = null;

	private MediaManifest.MediaManifestUpdateListener manifestUpdateListener;
	// Player engine in use; whether it counts as a native player decides between handing out a URI
	// through open and handing out a MediaPlayer through retrieveMediaPlayer.
	protected PlayerEngineType playerType = PlayerEngineType.NEXPLAYER;

	// Guards creation, release and position reads of mediaPlayer; always taken after sessionLock
	// when both are needed.
	private Lock playerLock = new ReentrantLock();
	// Reference count of successful initializeHandles calls minus closeHandles calls. Example:
	// open raises it to 1, a getMetaData call goes 1 to 2 and back to 1, and only the close that
	// brings it to 0 uninitializes the native handles.
	private int openCount = 0;
	// Overrides the silent rights-issuer URL read from metadata when non-null; see
	// getLicenseAcquisitionUrl.
	protected String licenseAcquisitionUrl;

	// Lifecycle state: INITIALIZED after handles open, OPEN, OPEN_AND_DOWNLOADING or DOWNLOADING
	// after openInternal, CLOSED after stopPlayback or a finished download, RELEASING and RELEASED
	// during and after release.
	private DRMContentState contentState = DRMContentState.CLOSED;
	private DRMAgentImpl agent;
	// Content ID cached by the first getMetaData call for CONTENT_ID; other metadata fields are
	// never cached.
	private String contentId = null;

	private DownloadManager.DownloadEventListener downloadEventListener;
	private DRMContentListener contentListener;
	// Handler on the main looper; every listener and callback notification in this class is posted
	// through it, whatever thread raised it.
	private final Handler mainHandler;

	/**
	 * {@link AudioTrack} currently selected as instructed by content application.
	 */
	private AudioTrack audioTrack = DEFAULT_AUDIO_TRACK;
	/**
	 * {@link AudioQualityLevel} currently selected as instructed by content application.
	 */
	private AudioQualityLevel audioQualityLevel = DEFAULT_AUDIO_QUALITY_LEVEL;
	/**
	 * {@link SubtitleTrack} currently selected as instructed by content application.
	 */
	private SubtitleTrack subtitleTrack = NO_SUBTITLE_TRACK;

	// Together with lastError, used by postError to hold back the same error repeated within the
	// agent's configured number of seconds; both are read and written only under errorLock.
	private long lastErrorTime = System.currentTimeMillis();
	private DRMError lastError = null;
	private Lock errorLock = new ReentrantLock();

	private EntitlementDelegate entitlementDelegate;
	// True while an acquisition started by acquireRightsAsync is running; compareAndSet lets only
	// one run at a time, and requestRightsIfNeeded does nothing while it is set.
	AtomicBoolean acquireRightsPending = new AtomicBoolean(false);
	private String customData;
	private boolean downloadAndPlay;
	// DRM headers of the content, at least one needed for initializeHandles; the first header's
	// native handle serves as the content's handle.
	private List<DRMHeaderInfo> headers;
	protected boolean hlsFlag;
	// Video quality levels chosen for playback; null means no choice was made, and
	// getSelectedVideoQualityLevels then fills it with all available levels.
	private List<VideoQualityLevel> selectedVideoQualityLevels;
	// Download identifier returned by the download manager; null until download-and-play is
	// enabled while not in offline mode.
	private UUID downloadAndPlayIdentifier;
	private DownloadAndPlayRequest downloadAndPlayRequest;
	private SubtitleManager subtitleManager;
	private SubtitleManager.SubtitleTrackProvider subtitleTrackProvider;
	private SideloadedSubtitleManagerImpl sideloadedSubtitleManager;
	private Map<String, Object> sessionStore;
	private KeyExtensionManager keyExtensionManager;
	private ContentManifest manifest;
	// URI handed to the native player once the content is opened.
	protected URI nativePlayerUri;
	// Count of native handles currently initialized across every instance; raised once per native
	// initialization and lowered once per native uninitialize.
	private static AtomicInteger activeHandleCount = new AtomicInteger();
	private AndroidMediaDrmSession rightsHandler;
	// Media player handed out by retrieveMediaPlayer; created at most once while it is non-null,
	// and dropped by releaseMediaPlayer only when openCount reaches zero.
	ExoPlayerMediaPlayer mediaPlayer;

	/**
	 * Create the Content in the given format and scheme, with no URI or metadata
	 *
	 * @param scheme
	 * @param format
	 */
	private DRMContentImpl(DRMScheme scheme, DRMContentFormat format) {
		AgentUtils.checkNotNull("drmContentFormat", format);
		AgentUtils.checkNotNull("drmScheme", scheme);
		listeners = new HashSet<SessionListener>();
		this.scheme = scheme;
		this.format = format;
		// getMainLooper lets the content be constructed on any thread while its notifications
		// still reach listeners on the main thread.
		this.mainHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * @param uri               Content {@link URI}
	 * @param scheme            {@link DRMScheme}
	 * @param format            {@link DRMContentFormat}
	 */
	private DRMContentImpl(URI uri, DRMScheme scheme, DRMContentFormat format) {
		this(scheme, format);
		AgentUtils.checkNotNull("uri", uri);
		this.uri = uri;
	}

	/**
	 * @param uri
	 * @param scheme
	 * @param format
	 * @param drmContentMetadata
	 */
	protected DRMContentImpl(URI uri, DRMScheme scheme, DRMContentFormat format, List<DRMHeaderInfo> drmContentMetadata) {
		this(uri, scheme, format);
		AgentUtils.checkNotNull("drmContentMetadata", drmContentMetadata);
		// The list is stored as given, so the caller's list and this content share the same header
		// objects and their bound handles.
		this.headers = drmContentMetadata;
	}

	/**
	 * Internal constructor used to create a content instance without any URI
	 *
	 * @param format
	 * @param scheme
	 * @param drmheader
	 */
	protected DRMContentImpl(DRMContentFormat format, DRMScheme scheme, byte[] drmheader) {
		this(scheme, format);
		AgentUtils.checkNotNull("drmheader", drmheader);
		DRMHeaderInfo hd = new DRMHeaderInfo(drmheader);
		// Arrays.asList gives a fixed-size list holding just this one header.
		this.headers = Arrays.asList(hd);
	}

	final void setPlayerType(PlayerEngineType playerEngineType) {
		this.playerType = playerEngineType;
	}

	public final void prepareForPlayback() throws Exception {
		// Cleartext content is rejected here unless a native player is in use; the handles opened
		// here stay open after return.
		initializeHandles(!PlayerEngineType.isNativePlayer(this.playerType));
		// With initialize false nothing is passed to nativeSetContent and no URI is returned; only
		// validation, HDMI registration and the state change to OPEN, or DOWNLOADING in
		// download-and-play mode, take place.
		openInternal( false );
	}

	public final void setHlsFlag(boolean flag) {
		// Only HTTP Live Streaming content accepts this flag; any other format fails the argument
		// check.
		Assertions.checkArgument(this.format == DRMContentFormat.HTTP_LIVE_STREAMING);
		this.hlsFlag = flag;
	}

	public final void setSubtitleSessionActive(boolean active) {

		if(subtitleManager != null) {
			subtitleManager.setActive(active);

			// Deactivating also drops the subtitles the manager holds, so a later activation
			// starts empty.
			if(active == false) {
				subtitleManager.clear();
			}
		}
	}

	public final UUID getSessionID() {
		return this.sessionId;
	}

	public final void setSessionID(UUID uuid) {
		AgentUtils.checkNotNull("uuid", uuid);
		this.sessionId = uuid;
	}

	@Override
	public final UUID getDownloadAndPlayIdentifier() {
		return downloadAndPlayIdentifier;
	}

	@Override
	public final Map<String, Object> getDRMContentSessionStore() {
		// Created on first call; later calls return the same map, so values stored there live as
		// long as this content object.
		if (sessionStore == null) {
			sessionStore = new HashMap<String, Object>();
		}
		return sessionStore;
	}

	public final void setUri(URI toBeSet) {
		this.uri = toBeSet;
	}

	@Override
	public final void setCustomData(String customData) {
		this.customData = customData;
		// The key extension manager only receives the value if it is already set at this point.
		if(keyExtensionManager != null) {
			keyExtensionManager.setCustomData(customData);
		}
	}

	@Override
	public final void setLicenseAcquisitionURL(String url) {
		licenseAcquisitionUrl = url;
		if(keyExtensionManager != null) {
			keyExtensionManager.setLicenseUrl(url);
		}
	}

	@Override
	public final void setLaUrlOverride(String url) {
		// Same as setLicenseAcquisitionURL, including forwarding to the key extension manager.
		setLicenseAcquisitionURL(url);
	}

	/**
	 * @return {@link java.net.URI} to use for playback; with a native player this is the URI prepared by 'open'.
	 */
	private URI getPlayableUri() {
		// Non-native players play the original URI directly.
		if (!PlayerEngineType.isNativePlayer(playerType)) {
			return uri;
		}
		// nativePlayerUri is set only by openInternal with initialize true and cleared by release,
		// so this throws before an open or after a release.
		if (nativePlayerUri == null) {
			throw new DRMAgentException("Native player in use, please use 'open' to prepare for play before retrieving the content URI",
				DRMError.INVALID_STATE);
		}
		if(Build.VERSION.SDK_INT == 11) {
			// API level 11 gets the 'httplive' scheme
			try {
				String url = nativePlayerUri.toURL().toString();
				String rewritten = url.replace("http://", "httplive://");
				return URI.create(rewritten);
			} catch (MalformedURLException e) {
				// fall back to the unchanged URI
			}
		}
		return nativePlayerUri;
	}

	public final URI getOriginalContentURI() {
		return uri;
	}

	/**
	 * @return {@link DRMContentFormat} - never null.
	 */
	@Override
	public final DRMContentFormat getDRMContentFormat() {
		return this.format;
	}

	/**
	 * @return {@link DRMScheme} - never null.
	 */
	@Override
	public final DRMScheme getDRMScheme() {
		return this.scheme;
	}

	/**
	 * <p>Looks up the current rights status and caches the result.</p>
	 *
	 * @return {@link DRMRights} - never null.
	 */
	public final DRMRights getDRMRights() {

		DRMRightsType status;
		Date startDate = null;
		Date endDate = null;

		// Precedence: cleartext is always VALID, then a MediaDrm rights handler answers by content
		// ID, then HLS content flagged through setHlsFlag counts as VALID, and only otherwise is
		// the native layer asked; only that last path yields start and end dates.
		if(getDRMScheme() == DRMScheme.CLEARTEXT) {
			// Cleartext short-circuit
			status = DRMRightsType.VALID;
		} else {
			if (this.rightsHandler != null) {
				status = this.rightsHandler.getRightsStatus(getMetaData(DRMMetaData.CONTENT_ID));
			} else if (this.format == DRMContentFormat.HTTP_LIVE_STREAMING && this.hlsFlag) {
				status = DRMRightsType.VALID;
			} else {
				// Cleartext was already handled above, so this opens the native handles, which the
				// finally block closes again.
				initializeHandles(true);
				try {
					DRMAgentNativeBridge.systemShakedown();
					DRMConstraint constraint = new DRMConstraint();
					// The native permission ID is the PLAY ordinal plus one; the native call fills
					// the constraint fields and returns 0 on success.
					int ret = nativeGetConstraint(agent.getNativeHandle(), getNativeHandle(),
							DRMPermission.PLAY.ordinal() + 1, constraint);
					// Any non-zero return discards the constraint, which leads to UNKNOWN below.
					if (ret != 0) {
						constraint = null;
					} else {
						constraint.setRightsStatus();
					}
					if (constraint != null) {
						status = constraint.rightsStatus;
						// -1 marks an undefined date, which leaves the Date null in the returned
						// rights.
						if (constraint.startDate != -1) {
							startDate = new Date(constraint.startDate);
						}
						if (constraint.endDate != -1) {
							endDate = new Date(constraint.endDate);
						}
					} else {
						status = DRMRightsType.UNKNOWN;
					}
				} finally {
					closeHandles(false);
				}
			}
		}
		// Every call replaces the cached value, so getCachedDRMRights returns this result until it
		// is reset.
		this.cachedRights = new DRMRights(status, startDate, endDate);
		return this.cachedRights;
	}

	@Override
	public final DRMRights getCachedDRMRights() {
		DRMRights rights = this.cachedRights;
		// Only the first call, or the first after the cache is reset, queries the rights.
		return rights == null ? getDRMRights() : rights;
	}

	public final String getContentType() {
		// Throws for cleartext content; otherwise the native handles are opened just for this read
		// and closed in finally.
		initializeHandles(true);
		try {
			return nativeGetMetaData(agent.getNativeHandle(), getNativeHandle(), DRMMetaData.CONTENT_TYPE.ordinal() + 1);
		} finally {
			closeHandles(false);
		}
	}

	private long getNativeHandle() {
		// Valid only while the first header is bound, that is between initializeHandles and the
		// closeHandles that brings openCount to zero.
		return headers.get(0).getNativeHandlePointer();
	}

	/**
	 * Reads a metadata value through the native layer; the content ID is cached after the first read.
	 *
	 * @return String value of metadata.
	 */
	public final String getMetaData(DRMMetaData drmMetaData) {

		String value;
		// Only a cached content ID skips the native call; every other field opens and closes the
		// handles, and the native field ID is the enum ordinal plus one.
		if (drmMetaData.equals(DRMMetaData.CONTENT_ID) && contentId != null) {
			return contentId;
		} else {
			initializeHandles(true);
			try {
				value = nativeGetMetaData(agent.getNativeHandle(), getNativeHandle(), drmMetaData.ordinal() + 1);
				if( drmMetaData.equals(DRMMetaData.CONTENT_ID )) {
					contentId = value;
				}
			} finally {
				closeHandles(false);
			}
		}
		return value;
	}

	/**
	 * Retrieve the current content state.
	 *
	 * @return The current {@link DRMContentState}, never null.
	 */
	public final DRMContentState getDRMContentState() {
		return contentState;
	}

	/**
	 * @return the subtitle manager of this content, created on first use.
	 */
	public final SubtitleManager getSubtitleManager() {
		ensureSubtitleManager();
		return subtitleManager;
	}

	public final List<DRMHeaderInfo> getHeaders() {
		return headers;
	}

	public final void setAgent(DRMAgentImpl agent) {
		this.agent = agent;
	}

	public final void setRightsHandler(AndroidMediaDrmSession rightsHandler) {
		this.rightsHandler = rightsHandler;
	}

	public final AndroidMediaDrmSession getRightsHandler() {
		return rightsHandler;
	}

	public final DownloadAndPlayRequest getDownloadAndPlayRequest() {
		return downloadAndPlayRequest;
	}

	public final void setKeyExtensionManager(KeyExtensionManager keyExtensionManager) {
		this.keyExtensionManager = keyExtensionManager;
	}

	public final KeyExtensionManager getKeyExtensionManager() {
		return keyExtensionManager;
	}

	public final boolean isHlsFlag() {
		return hlsFlag;
	}

	public final void ensureInitialized() {
		initializeHandles(true);
	}

	public final String getLicenseAcquisitionUrl() {
		if(licenseAcquisitionUrl != null) {
			return licenseAcquisitionUrl;
		} else {
			return getMetaData(DRMMetaData.RI_URL_SILENT);
		}
	}

	public final String getCustomData() {
		return customData;
	}

	public final boolean hasEntitlementDelegate() {
		return entitlementDelegate != null;
	}

	public final EntitlementDelegate getEntitlementDelegate() {
		return entitlementDelegate;
	}

	public final void stopPlayback() {
		// States from which nothing is playing, or which are being released, are left unchanged;
		// the native handles are not closed here.
		if (contentState != DRMContentState.CLOSED &&
				contentState != DRMContentState.CLOSING &&
				contentState != DRMContentState.RELEASED && contentState != DRMContentState.RELEASING) {
			acquireLock();
			try {
				// A download-and-play content that is open drops back to DOWNLOADING so its
				// download keeps its state; anything else becomes CLOSED.
				if( downloadAndPlay && contentState == DRMContentState.OPEN_AND_DOWNLOADING) {
					contentState = DRMContentState.DOWNLOADING;
				} else {
					contentState = DRMContentState.CLOSED;
				}
			} finally {
				sessionLock.unlock();
			}
		}
	}

	/**
	 * Uninitialize (close) the native handles once the open counter drops to zero.
	 *
	 * @param forceClose - true if the content should be closed regardless of the internal counter, false otherwise.
	 */
	private void closeHandles(boolean forceClose) {

		// Cleartext content never opened handles or raised openCount, so there is nothing to undo.
		if(scheme == DRMScheme.CLEARTEXT) {
			return;
		}
		acquireLock();
		try {
			// The count drops on every call, forced or not; the check only allows a negative count
			// when forceClose is set.
			--openCount;
			Assertions.checkArgument(forceClose || openCount >= 0);
			// Example: with openCount at 2, a normal close leaves 1 and the handles stay open; a
			// forced close from release closes them at once.
			if (forceClose || openCount == 0) {
				for( DRMHeaderInfo hd : headers ) {
					// The headers sharing a handle are unbound at the first of them, so the native
					// uninitialize runs once for each handle.
					if( hd.isBound() ) {
						long handle = hd.getNativeHandlePointer();
						// Unbind the header objects of this handle
						for( DRMHeaderInfo hd2 : headers ) {
							if( hd2.getNativeHandlePointer() == handle ) {
								hd2.unbind();
							}
						}
						// Lowered once per distinct native handle, matching the single raise made
						// when that handle was initialized.
						activeHandleCount.decrementAndGet();
						nativeUninitialize(agent.getNativeHandle(), handle);
					}
				}
			}
		} finally {
			sessionLock.unlock();
		}
	}

	/**
	 * <p>Release this DRM content, closing its native handles, if any.</p>
	 */
	public final void release() {
		// The whole release runs under sessionLock, so it cannot interleave with opening or
		// closing handles on any content.
		acquireLock();
		try {
			// A second release returns here, so listeners, downloads and handles are handled only
			// once.
			if( contentState == DRMContentState.RELEASED ) {
				return;
			} else {
				contentState = DRMContentState.RELEASING;
			}
			// Listeners are told before anything is closed and then cleared, so a later release
			// never calls them again.
			for (SessionListener listener : listeners) {
				listener.onRelease();
			}
			listeners.clear();

			// Stop any active downloads
			if (this.downloadAndPlay && !AgentUtils.offlineMode && this.downloadAndPlayIdentifier != null) {
				// The download is cancelled only when the agent is still initialized, since the
				// download manager comes from it.
				DRMAgentImpl agent = this.agent;
				if (agent.isInitialized()) {
					DownloadManagerImpl downloadManager = (DownloadManagerImpl) agent.getDownloadManager();
					downloadManager.cancelDownload(this.downloadAndPlayIdentifier);
				}
			}

			if (scheme == DRMScheme.CLEARTEXT && ! PlayerEngineType.isNativePlayer( playerType ) ) {
				// Cleartext short-circuit
				return;
			} else {
				// The key extension session is keyed by sessionId and is released only for HLS
				// content flagged through setHlsFlag.
				if( hlsFlag && keyExtensionManager != null ) {
					keyExtensionManager.releaseSession(sessionId);
				}
				if( subtitleManager != null ) {
					subtitleManager.stop();
				}
				// When the CLEAR_LIVE_STATE option is set, the state of a live manifest is cleared
				// before the manifest is closed.
				if((Boolean) NativePlayerConfig.get(NativePlayerConfig.Options.Key.CLEAR_LIVE_STATE)
						&& manifest != null && manifest.isLive()) {
					manifest.clearState();
				}
				if (manifest != null) {
					manifest.close();
				}
			}
			// Forced, so every bound handle is closed however many opens are still counted.
			closeHandles(true);
			// Cleared so getPlayableUri throws with a native player until the content is opened
			// again.
			nativePlayerUri = null;
			DRMAgentNativeBridge.systemShakedown();

			agent.unregisterHdmiReceiver();
			contentState = DRMContentState.RELEASED;
		} finally {
			sessionLock.unlock();
		}
	}

	/**
	 * <p>Generates a license challenge for this content; only {@link DRMScheme#PLAYREADY} supports it.</p>
	 *
	 * @param licenseAcquisitionUrl License acquisition URL handed to the challenge generation, may be null
	 * @return Generated challenge as per DRM specifications
	 * @throws DRMAgentException if the scheme in use provides no challenge generation or the generation fails.
	 */
	public final byte[] retrieveChallenge(String licenseAcquisitionUrl) {
		// Throws for cleartext before the try block, so the finally close only runs after a
		// successful open and keeps openCount balanced.
		initializeHandles(true);
		byte[] challenge = null;
		try {
			if (getDRMScheme() != DRMScheme.PLAYREADY) {
				throw new DRMAgentException(getDRMScheme() + " does not support challenge generation", DRMError.INVALID_STATE);
			}
			// With a MediaDrm rights handler only Smooth Streaming produces a request; other
			// formats leave the challenge null, which ends in the error below.
			if( rightsHandler != null ) {
				if( format == DRMContentFormat.SMOOTH_STREAMING ) {
					challenge = rightsHandler.createKeyRequest(getMetaData(DRMMetaData.CONTENT_ID),
							headers.get(0).headerData, getContentType());
				}
			} else {
				challenge = nativeGenerateLicenseChallenge(this.agent.getNativeHandle(), getNativeHandle(),
						licenseAcquisitionUrl, 1);
			}
			if (challenge == null) {
				throw new DRMAgentException("Generating challenge failed", DRMError.ENTITLEMENT_PREPARATION_ERROR);
			}
		} catch (Exception e) {
			// Every exception, including the ones thrown above, is rewrapped, so callers always
			// see ENTITLEMENT_PREPARATION_ERROR with the cause's message appended.
			throw new DRMAgentException("Generating challenge failed: " + e.getMessage(), DRMError.ENTITLEMENT_PREPARATION_ERROR, e);
		} finally {
			closeHandles(false);
		}
		return challenge;
	}

	/**
	 * Get the playback challenge bytes
	 *
	 * @return Generated challenge as per DRM specifications
	 * @throws DRMAgentException if the scheme in use provides no challenge generation.
	 */
	public final byte[] retrieveChallenge() {
		return retrieveChallenge(null);
	}

	@Override
	public final boolean isDownloadAndPlay() {
		return downloadAndPlay;
	}

	@Override
	public final DRMCacheInfo getDRMCacheInfo() {
		// The cache key is derived from the original URI string, so contents with the same URI
		// share cached data.
		String key = CacheStore.getCacheKey(uri.toString());
		if (!CacheStore.exists(key)) {
			return null;
		}
		else {
			return CacheStore.readCacheInfo(key);
		}
	}

	@Override
	public final boolean hasCachedData() {
		return CacheStore.exists(CacheStore.getCacheKey(uri.toString()));
	}

	@Override
	public final boolean performCacheIntegrityCheck(boolean silent) {
		return CacheStore.verifyIntegrity(CacheStore.getCacheKey(uri.toString()), silent);
	}

	@Override
	public final boolean clearCachedData() {
		// The manifest state is cleared first; the cache is then deleted and true is returned in
		// every case.
		ContentManifest manifest = this.manifest;
		if (manifest != null) {
			manifest.clearState();
		}
		CacheStore.deleteCache(CacheStore.getCacheKey(uri.toString()), true);
		return true;
	}

	@Override
	public final UUID enableDownloadAndPlay(DownloadAndPlayRequest downloadAndPlayRequest) throws DRMAgentException {
		AgentUtils.checkNotNull("downloadAndPlayRequest", downloadAndPlayRequest);
		// Download-and-play can be enabled only once per content object.
		if (downloadAndPlay) {
			throw new DRMAgentException("'Download & Play' is already initialized for this content", DRMError.INVALID_STATE);
		}
		// Only the two listed player engines support download-and-play.
		checkPlayerMode(PlayerEngineType.NEXPLAYER, PlayerEngineType.EXOPLAYER);
		nativeVerifyDownloadFeature(agent.getNativeHandle(), format.getInternalOrdinal());
		// Check if supported format
		if(PlayerEngineType.isNativePlayer(playerType)) {
			switch( format ) {
				case HTTP_LIVE_STREAMING :
				case SMOOTH_STREAMING :
				case PIFF :
				case MPEG_DASH :
					break;
				default :
					throw new DRMAgentException("Unsupported DRM content format: " + format, DRMError.NOT_SUPPORTED);
			}
		} else {
			switch( format ) {
				case HTTP_LIVE_STREAMING :
				case SMOOTH_STREAMING :
					break;
				default :
					throw new DRMAgentException("Unsupported DRM content format: " + format, DRMError.NOT_SUPPORTED);
			}
		}
		// Streaming formats are checked against the manifest for live content; PIFF is accepted
		// without that check.
		switch( format ) {
			case HTTP_LIVE_STREAMING :
			case SMOOTH_STREAMING :
			case MPEG_DASH :
				if( isLive() ) {
					throw new DRMAgentException("'Download & Play' is not supported for live streams", DRMError.NOT_SUPPORTED);
				}
				break;
			case PIFF :
				break;
			default :
				throw new DRMAgentException("'Download & Play' is only supported for HTTP_LIVE_STREAMING, SMOOTH_STREAMING," +
						" MPEG_DASH and progressively downloaded PIFF content", DRMError.NOT_SUPPORTED);
		}
		// Only HTTP content can be downloaded.
		if( ! AgentUtils.isHttpUri( uri ) ) {
			throw new DRMAgentException("'Download & Play' is not supported for local streams", DRMError.NOT_SUPPORTED);
		}
		// Handles are opened without rejecting cleartext, and closed again in the finally block at
		// the end.
		initializeHandles( false );
		try {
			DownloadAndPlayRequest request = new DownloadAndPlayRequest();
			request.mAudioQualityLevel = downloadAndPlayRequest.mAudioQualityLevel;
			List<AudioTrack> audio = new ArrayList<AudioTrack>();
			// Audio rule: no tracks requested means the currently selected track; a lone
			// DEFAULT_AUDIO_TRACK means the content's first track; a lone SINGLE_AUDIO_TRACK is
			// kept as is; anything else is taken as listed.
			if( downloadAndPlayRequest.mAudioTracks.isEmpty() ) {
				// Add current track
				audio.add( getAudioTrack() );
			} else {
				if( downloadAndPlayRequest.mAudioTracks.size() == 1 && downloadAndPlayRequest.mAudioTracks.get( 0 ).equals( DEFAULT_AUDIO_TRACK ) ) {
					// Take first
					audio.add(getAudioTracks().get( 0 ));
				} else if( downloadAndPlayRequest.mAudioTracks.size() == 1 && downloadAndPlayRequest.mAudioTracks.get( 0 ).equals( SINGLE_AUDIO_TRACK ) ) {
					audio.add( downloadAndPlayRequest.mAudioTracks.get( 0 ) );
				} else {
					audio.addAll( downloadAndPlayRequest.mAudioTracks );
				}
			}
			request.mAudioTracks = audio;
			request.mVideoQualityLevel = downloadAndPlayRequest.mVideoQualityLevel;
			request.mSubtitleTracks = downloadAndPlayRequest.mSubtitleTracks;

			// For streaming formats the requested video quality level is resolved against the
			// content and checked against any data already cached.
			if( getDRMContentFormat() == DRMContentFormat.SMOOTH_STREAMING ||
					getDRMContentFormat() == DRMContentFormat.HTTP_LIVE_STREAMING ||
					getDRMContentFormat() == DRMContentFormat.MPEG_DASH ) {
				List<VideoQualityLevel> allVideoQualityLevels = getVideoQualityLevels();

				VideoQualityLevel requestedVideoQualityLevels = request.mVideoQualityLevel;
				VideoQualityLevel actualLevel = requestedVideoQualityLevels;
				// No level, or SINGLE_VIDEO_QUALITY_LEVEL, means the content's first level; with
				// no levels this stays null and fails further down.
				if(requestedVideoQualityLevels == null || VideoQualityLevelHelper.isSameVideoQualityLevel( requestedVideoQualityLevels, SINGLE_VIDEO_QUALITY_LEVEL ) ) {
					List<VideoQualityLevel> videoQualityLevels = getVideoQualityLevels();
					// Not set - take the first video quality level
					VideoQualityLevel highestBitRateVideoQualityLevel =
							videoQualityLevels.isEmpty() ? null : videoQualityLevels.get( 0 );
					actualLevel = highestBitRateVideoQualityLevel;
				} else if (!VideoQualityLevelHelper.isSameVideoQualityLevel( requestedVideoQualityLevels, AUDIO_ONLY_VIDEO_QUALITY_LEVEL) ) {
					boolean foundQualityLevel = false;
					// Check if exists in the available video quality levels
					for (VideoQualityLevel checkVideoQualityLevel : allVideoQualityLevels ) {
						if( VideoQualityLevelHelper.isSameVideoQualityLevel( checkVideoQualityLevel, requestedVideoQualityLevels ) ) {
							foundQualityLevel = true;
							break;
						}
					}
					if( ! foundQualityLevel ) {
						throw new DRMAgentException("Requested video quality level is not a valid quality level for the content",
								DRMError.INVALID_PARAMETER);
					}
					actualLevel = requestedVideoQualityLevels;
				} else if( getDRMContentFormat() == DRMContentFormat.HTTP_LIVE_STREAMING){
					throw new DRMAgentException("Can not request the audio-only track for HTTP Live Streaming", DRMError.INVALID_PARAMETER);
				}
				request.mVideoQualityLevel = actualLevel;

				// Now check if the cache contains other tracks
				if( hasCachedData() ) {
					// Check if same video quality level
					DRMCacheInfo info = getDRMCacheInfo();
					// Cached data must match the new request: the same video level unless
					// audio-only is requested, and the same audio and subtitle tracks.
					VideoQualityLevel cachedLevel = info.getCachedVideoQualityLevel();
					if( ! VideoQualityLevelHelper.isSameVideoQualityLevel( cachedLevel, actualLevel ) &&
							! VideoQualityLevelHelper.isSameVideoQualityLevel( actualLevel, AUDIO_ONLY_VIDEO_QUALITY_LEVEL) ) {
						throw new DRMAgentException("The requested video quality level " + actualLevel.mBitRate +
								" does not match the cached data video quality level " + cachedLevel.mBitRate +
								". Please remove the cached files and restart the download",
								DRMError.CONTENT_DOWNLOAD_PLAY_BITRATE_MISMATCH);
					} else {
						// Check if same audio track(s)
						List<AudioTrack> cachedAudioTracks = new ArrayList<AudioTrack>(info.getCachedAudioTracks());
						// Sizes are compared first; then each cached track is removed when any
						// requested track is the same, so any leftover means a mismatch. Example:
						// cached en and fr against requested en and de leaves fr, which throws.
						if( cachedAudioTracks.size() != request.mAudioTracks.size() ) {
							throw new DRMAgentException("Mismatch in the number of audio tracks: " + cachedAudioTracks.size() +
									" vs " + request.mAudioTracks.size(), DRMError.CONTENT_DOWNLOAD_PLAY_TRACKS_SIZE_MISMATCH);
						} else {
							// Same size, check contents
							for(Iterator<AudioTrack> it = cachedAudioTracks.iterator(); it.hasNext();) {
								// Iterator removal is used so the cached copy can shrink while it
								// is being walked.
								AudioTrack audioTrack = it.next();
								for(AudioTrack track : request.mAudioTracks) {
									if( AudioTrackHelper.isSame(track,audioTrack) ) {
										// Remove it
										it.remove();
										break;
									}
								}
							}
							if( ! cachedAudioTracks.isEmpty() ) {
								throw new DRMAgentException("Previously cached audio tracks does not match currently requested list of audio tracks: " +
										cachedAudioTracks + ":" + info.getCachedAudioTracks(), DRMError.CONTENT_DOWNLOAD_PLAY_TRACKS_SIZE_MISMATCH);
							}
						}
						// Check if same subtitle track(s)
						List<SubtitleTrack> cachedSubtitleTracks = new ArrayList<SubtitleTrack>(info.getCachedSubtitleTracks());
						// Subtitle tracks follow the same size-then-contents comparison as the
						// audio tracks.
						if( cachedSubtitleTracks.size() != request.mSubtitleTracks.size() ) {
							throw new DRMAgentException("Mismatch in the number of subtitle tracks: " + cachedSubtitleTracks.size() +
									" vs " + request.mSubtitleTracks.size(), DRMError.CONTENT_DOWNLOAD_PLAY_TRACKS_SIZE_MISMATCH);
						} else {
							// Same size, check contents
							for(Iterator<SubtitleTrack> it2 = cachedSubtitleTracks.iterator(); it2.hasNext();) {
								SubtitleTrack subtitleTrack = it2.next();
								for(SubtitleTrack track : request.mSubtitleTracks) {
									if (SubtitleTrackHelper.isSame(track, subtitleTrack)) {
										// Remove it
										it2.remove();
										break;
									}
								}
							}
							if( ! cachedSubtitleTracks.isEmpty() ) {
								throw new DRMAgentException("Previously cached subtitle tracks does not match currently requested list of subtitle tracks: " +
										cachedSubtitleTracks, DRMError.CONTENT_DOWNLOAD_PLAY_SUBTITLE_TRACK_MISMATCH);
							}
						}
					}
				}
				// Restricting the selection to the one resolved level means later playback and
				// download use just that level; setVideoQualityLevels throws if the content is
				// already open.
				if (actualLevel != null) {
					// Only one quality level needs to be downloaded, from now on
					setVideoQualityLevels(Collections.singletonList(actualLevel));
				} else {
					throw new DRMAgentException("Could not enable Download & Play: no video quality level found.",
							DRMError.MEDIA_NO_STREAMS_AVAILABLE);
				}
			}
			try {
				downloadAndPlay = true;
				// When AgentUtils.offlineMode is set nothing is enqueued, and the returned
				// identifier stays null.
				if( ! AgentUtils.offlineMode ) {
					// The forwarder relays download events from the download manager to this
					// content's listeners.
					DownloadManagerImpl manager = (DownloadManagerImpl) agent.getDownloadManager();
					this.downloadAndPlayIdentifier = manager.enqueueDownload(request, this, new DownloadEventForwarder());
				}
				// The caller's original request is kept, not the resolved copy passed to the
				// download manager.
				this.downloadAndPlayRequest = downloadAndPlayRequest;
			} catch( DRMAgentException e ) {
				// Rethrow
				throw e;
			} catch (Exception e) {
				throw new DRMAgentException("Error setting up content " + e.getMessage(), DRMError.UNEXPECTED_CONTENT_ERROR, e);
			}
			return downloadAndPlayIdentifier;

		} finally {
			closeHandles( false );
		}
	}

	// Throws NOT_SUPPORTED unless the current player engine is one of the given types.
	private void checkPlayerMode(PlayerEngineType... types) {
		boolean found = false;
		for( int i = 0; i < types.length; ++i ) {
			if( types[ i ] == playerType ) {
				found = true;
				break;
			}
		}
		if( ! found ) {
			throw new DRMAgentException("Player does not support this mode (" + playerType + ")", DRMError.NOT_SUPPORTED);
		}
	}

	/**
	 * Retrieve media player capable of playing back protected content.
	 *
	 * @param context Android context
	 * @return Media player for this content
	 * @throws DRMAgentException in case no native player is in use or the media player could not be prepared.
	 */
	public final MediaPlayer retrieveMediaPlayer(final Context context) throws DRMAgentException {

		// Fast path without locking once the player exists.
		if( mediaPlayer != null ) {
			return mediaPlayer;
		}
		if(!PlayerEngineType.isNativePlayer(playerType)) {
			throw new DRMAgentException("Not using media player: " + playerType, DRMError.INVALID_STATE);
		}
		// Locks are taken in order sessionLock then playerLock, the same order as
		// releaseMediaPlayer.
		acquireLock();
		try {
			initializeHandles(false);
			playerLock.lock(); // Lock player
			try {
				// Checked again under the lock, since another thread may have created the player
				// while this one waited.
				if( mediaPlayer != null ) {
					return mediaPlayer;
				}
				// Rights are acquired if needed before opening, so the player is only created for
				// content it can play.
				ensureEntitlements();
				// With a native player this records nativePlayerUri; the handle opened above stays
				// open while the player exists.
				openInternal( true );
				return mediaPlayer = NativePlayerFactory.create(context, this);

			} catch (DRMAgentException e) {
				// On failure the handle opened above is closed again so openCount stays balanced.
				closeHandles(false);
				throw e;
			} catch (Exception e) {
				closeHandles(false);
				throw new DRMAgentException("Error while initializing media player: " + e.getMessage(),
					DRMError.MEDIA_PLAYER_PREPARATION_ERROR);
			} finally {
				playerLock.unlock();
			}
		} finally {
			sessionLock.unlock();
		}
	}

	@Override
	public final URI open() {
		// Native players must go through retrieveMediaPlayer instead.
		if( PlayerEngineType.isNativePlayer( this.playerType ) ) {
			throw new DRMAgentException("Native player is in use, please use the DRMAgent#retrieveMediaPlayer(...) method instead",
					DRMError.INVALID_STATE);
		} else {
			// Already open content returns its URI again without a new open or a new handle.
			switch (contentState) {
				case OPEN:
				case OPEN_AND_DOWNLOADING:
					return getPlayableUri();
			}
			// On success the handle stays open for playback; each failure path below closes it
			// again.
			initializeHandles(true);
			try {
				ensureEntitlements();
				return openInternal(true);

			} catch (DRMAgentException e) {
				closeHandles(false);
				throw e;
			} catch (Exception e) {
				closeHandles(false);
				throw new DRMAgentException("Error while initializing media player: " + e.getMessage(),
					DRMError.MEDIA_PLAYER_PREPARATION_ERROR);
			}
		}
	}

	private URI openInternal(boolean initialize) {
		if( DRMAgentLogger.isLoggableD() ) {
			DRMAgentNativeBridge.printVersionInfo( null );
			// The debug dump reads the content set-up
			uri.toString();
			format.toString();
			scheme.toString();
			getVideoQualityLevels();
			getSelectedVideoQualityLevels();
			getAudioTracks();
			getSubtitleTracks();
			DRMAgentNativeBridge.printMiscellaneousInfo();
		}
		// sessionLock is reentrant, so callers that already hold it, such as retrieveMediaPlayer,
		// can call this on the same thread.
		acquireLock();
		try {
			// Native validation of format, URI, player engine, live and protection flags runs
			// before anything is changed.
			nativeValidateState(this.agent.getNativeHandle(), format.getInternalOrdinal(), uri.toString(),
					playerType.getNativeValue(), isLive(), isProtected());
			agent.registerHdmiReceiver();
			if( downloadAndPlay && ! AgentUtils.offlineMode ) {
				DownloadManagerImpl manager = (DownloadManagerImpl) agent.getDownloadManager();
				// Tells the download manager that playback of the enqueued download has started.
				manager.markPlaybackStarted(this.downloadAndPlayIdentifier);
			}
			// Native players only receive the URI; no content is set up in the native layer here.
			if( PlayerEngineType.isNativePlayer(playerType )) {
				if( initialize ) {
					nativePlayerUri = uri;
				}
				// Skip initialization phase
			} else {
				if( initialize ) {
					// Passes all headers, the format, the scheme ordinal, the URI and the session
					// ID, so sessionId must be set before this point.
					int ret = nativeSetContent(this.agent.getNativeHandle(), getNativeHandle(),
							headers.toArray(new DRMHeaderInfo[headers.size()]),
							format.getInternalOrdinal(), scheme.ordinal(), uri.toString(),
							sessionId.toString(), downloadAndPlay);
					// Three native errors get their own message; any other failure also reports
					// the native last error code.
					DRMError error = NativeErrorMapper.fromNativeCode(ret);
					if (error != DRMError.SUCCESS) {
						switch( error ) {

							case PLAYER_VERIFICATION_FAILED :
								throw new DRMAgentException("Player verification failed", error);
							case NOT_SUPPORTED :
								throw new DRMAgentException("Feature not supported", error);
							case RAD_PARSE_ERROR :
								throw new DRMAgentException("Error parsing RAD", error);
							default :
								int nrErr = DRMAgentNativeBridge.getLastError();
								throw new DRMAgentException("Error while initializing player: " + ret + "(" + nrErr + ")", error);
						}
					}
				}
			}

			// Example: download-and-play with initialize true gives OPEN_AND_DOWNLOADING, with
			// initialize false DOWNLOADING; without download-and-play it is OPEN either way.
			contentState = downloadAndPlay ? ( initialize ? DRMContentState.OPEN_AND_DOWNLOADING : DRMContentState.DOWNLOADING ) : DRMContentState.OPEN;
			if( ! initialize ) {
				// No other steps needed here
				return null;
			} else {
				// Session analytics are reported only for PlayReady content when analytics are
				// enabled and available.
				if (scheme == DRMScheme.PLAYREADY && !this.agent.isAnalyticsDisabled() && this.agent.getAnalytics() != null) {
					Map<String, String> playerInfo = new HashMap<String, String>();
					playerInfo.put( "DAAND_version", Version.AGENT_VERSION );
					playerInfo.put( "Player_type", AgentUtils.getPlayerEngineType().toString() );
					playerInfo.putAll(this.agent.getAnalyticsParameters());
					this.agent.getAnalytics().reportSessionInfo(playerInfo);
				}
				return getPlayableUri();
			}

		} catch( NativeLayerException e ) {
			// Native-layer failures are turned into a DRMAgentException carrying their DRMError.
			throw new DRMAgentException("Error occurred while opening content", e.getDRMError());
		} catch (DRMAgentException e) {
			throw e;
		} catch (Exception e) {
			throw new DRMAgentException("Error while opening content: " + e.getMessage(),
					DRMError.UNEXPECTED_CONTENT_ERROR, e);
		} finally {
			sessionLock.unlock();
		}
	}

	private void ensureEntitlements() {
		// Acquisition runs for protected content whose rights are on demand with a MediaDrm rights
		// handler present, or whose rights are neither VALID nor RIGHTS_ON_DEMAND. Example:
		// EXPIRED acquires, VALID skips, RIGHTS_ON_DEMAND without a rights handler skips.
		if( isProtected() && ((getDRMRights().getDRMRightsType() == DRMRightsType.RIGHTS_ON_DEMAND &&
				this.rightsHandler != null) || !(getDRMRights().getDRMRightsType() == DRMRightsType.VALID || getDRMRights().getDRMRightsType() == DRMRightsType.RIGHTS_ON_DEMAND) ) ) {
			// Acquire rights through the content's or the agent's entitlement delegate
			DRMAgentImpl agent = this.agent;
			// The content's own delegate takes precedence over the agent's; with neither, opening
			// fails with INVALID_STATE.
			EntitlementDelegate overridingDelegate = this.entitlementDelegate;
			if( overridingDelegate != null ) {
				PlayReadyLicenseAcquirer.acquireLicense(this, overridingDelegate);
			} else if (agent.getEntitlementDelegate() != null) {
				PlayReadyLicenseAcquirer.acquireLicense(this, agent.getEntitlementDelegate());
			} else {
				throw new DRMAgentException("No delegate available", DRMError.INVALID_STATE);
			}
		}
	}

	/**
	 * <p>Deletes the rights of this content, through the rights handler if one is set, otherwise through the native layer.</p>
	 */
	public final void deleteRights() {

		initializeHandles(true);
		try {
			// A MediaDrm rights handler deletes by closing its session; otherwise rights are
			// deleted natively for every header's handle.
			if (this.rightsHandler != null) {
				this.rightsHandler.closeSession();
			} else {
				for(DRMHeaderInfo info : headers ) {
					nativeDeleteRights(agent.getNativeHandle(), info.getNativeHandlePointer());
				}
			}
			// Cleared so the next getCachedDRMRights queries the rights again.
			cachedRights = null;
		} finally {
			closeHandles(false);
		}
	}

	@Override
	public final AudioTrack getAudioTrack() {
		return audioTrack;
	}

	public final void setAudioTrack(AudioTrack track) {
		setAudioTrack(track, DEFAULT_AUDIO_QUALITY_LEVEL);
	}

	public final void setAudioTrack(AudioTrack newTrack, AudioQualityLevel audioQualityLevel) {

		AgentUtils.checkNotNull("audioTrack", newTrack);
		AgentUtils.checkNotNull("audioQualityLevel", audioQualityLevel);
		// SINGLE_AUDIO_TRACK is a sentinel accepted only in download requests, never as a playback
		// selection.
		if( newTrack.equals(SINGLE_AUDIO_TRACK) ) {
			throw new DRMAgentException("Can not use DRMContent#SINGLE_AUDIO_TRACK", DRMError.INVALID_PARAMETER);
		}
		if( audioQualityLevel == DEFAULT_AUDIO_QUALITY_LEVEL ) {
			if( newTrack.getAudioQualityLevels().size() > 0 ) {
				// The first level is looked up; the default level is kept
				newTrack.getAudioQualityLevels().get( 0 );
			}
		}

		this.audioTrack = newTrack;
		this.audioQualityLevel = audioQualityLevel;
	}

	@Override
	public final List<AudioTrack> getAudioTracks() {
		// Streaming formats list the manifest's tracks; every other format reports the
		// single-track sentinel.
		switch( getDRMContentFormat() ) {
			case HTTP_LIVE_STREAMING :
			case SMOOTH_STREAMING :
			case PIFF :
			case MPEG_DASH :
				return manifest.getAudioTracks();
			default :
				// Use default
		}
		return Arrays.asList(SINGLE_AUDIO_TRACK);
	}

	@Override
	public final AudioQualityLevel getAudioQualityLevel() {
		return audioQualityLevel;
	}

	// Static and fair, so one lock orders handle and state work across all content instances,
	// granting waiting threads in arrival order.
	private static Lock sessionLock = new ReentrantLock(true);

	private static void acquireLock() {
		try {
			// Waits at most 30 seconds; a timeout or an interrupt becomes a DRMAgentException with
			// INVALID_STATE instead of blocking forever.
			if (!sessionLock.tryLock(30000, TimeUnit.MILLISECONDS)) {
				throw new DRMAgentException("Could not acquire lock after 30 seconds of waiting", DRMError.INVALID_STATE);
			}
		} catch (InterruptedException e) {
			throw new DRMAgentException("Error while acquiring lock, interrupted", DRMError.INVALID_STATE);
		}
	}

	@Override
	public final SubtitleTrack getSubtitleTrack() {
		// While an active subtitle manager exists the selection comes from the sideloaded manager;
		// otherwise the last track stored by setSubtitleTrack is returned.
		if( hasSubtitleManager() && subtitleManager.isActive()) {
			ensureSideloadedManager();
			sideloadedSubtitleManager.hasSideloadedSubtitleTracks();
			return sideloadedSubtitleManager.getSelectedTrack();
		}
		return subtitleTrack;
	}

	@Override
	public final List<SubtitleTrack> getSubtitleTracks() {
		if(hasSubtitleManager() && subtitleManager.isActive()) {
			// A copy is returned, so callers can change the list without touching the manager's
			// tracks.
			List<SubtitleTrack> tracks = subtitleManager.getActiveTracks();
			return new ArrayList<SubtitleTrack>(tracks);
		} else {
			// Return tracks from the manifest
			switch (getDRMContentFormat()) {
				// Without an active subtitle manager, streaming formats list the manifest's
				// subtitle tracks and other formats an empty list.
				case HTTP_LIVE_STREAMING :
				case SMOOTH_STREAMING :
				case PIFF :
				case MPEG_DASH :
					return manifest.getSubtitleTracks();
				default :
			}
		}
		return Collections.emptyList();
	}

	@Override
	public final void setSubtitleTrack( SubtitleTrack subtitleTrack) {
		AgentUtils.checkNotNull("subtitleTrack", subtitleTrack );
		// The field is always updated, even when no subtitle manager is active.
		this.subtitleTrack = subtitleTrack;
		if(hasSubtitleManager() && subtitleManager.isActive()) {
			ensureSideloadedManager();
			sideloadedSubtitleManager.setSelectedTrack(subtitleTrack);
			// A real track restarts the manager with the provider; NO_SUBTITLE_TRACK stops it.
			if (subtitleTrack != NO_SUBTITLE_TRACK) {
				subtitleManager.reset();
				if (subtitleTrackProvider == null) {
					// Created once and reused; it reads the current selection and playback
					// position on demand and sends subtitles to the media player only while one
					// exists.
					subtitleTrackProvider = new SubtitleManager.SubtitleTrackProvider() {
						@Override
						public SubtitleTrack getCurrentTrack() {
							return DRMContentImpl.this.getSubtitleTrack();
						}

						@Override
						public long getPosition() {
							return DRMContentImpl.this.getCurrentPosition();
						}

						@Override
						public void showSubtitle(Subtitle subtitle) {
							if(mediaPlayer != null) {
								mediaPlayer.dispatchSubtitle(subtitle);
							}
						}
					};
				}
				subtitleManager.setProvider(subtitleTrackProvider);
				subtitleManager.start();
			} else {
				subtitleManager.stop();
			}

		}
	}

	private boolean hasSubtitleManager() {
		return (subtitleManager != null);
	}

	private void ensureSubtitleManager() {
		if (subtitleManager == null) {
			subtitleManager = new SubtitleManager();
		}
	}

	// The sideloaded manager wraps the same subtitle manager, creating that first if needed, so
	// both see one set of tracks.
	private void ensureSideloadedManager() {
		if (sideloadedSubtitleManager == null) {
			ensureSubtitleManager();
			sideloadedSubtitleManager = new SideloadedSubtitleManagerImpl(subtitleManager);
		}
	}

	/**
	 * @return the subtitle manager interface used to manage subtitle track sideloading.
	 * @throws DRMAgentException if the content is playing with the {@link PlayerEngineType#NEXPLAYER} implementation.
	 */
	@Override
	public final SideloadedSubtitleManager getSideloadedSubtitleManager() {
		// The sideloaded subtitle manager is refused for the NEXPLAYER engine.
		if(this.playerType == PlayerEngineType.NEXPLAYER) {
			throw new DRMAgentException("Nexstreaming player in use, not possible to retrieve SideloadedSubtitleManager", DRMError.NOT_SUPPORTED);
		} else {
			ensureSideloadedManager();
			return sideloadedSubtitleManager;
		}
	}

	@Override
	public final String toString() {
		return "DRMContentImpl{" +
			"mDRMContentFormat=" + format +
			", mDRMScheme=" + scheme +
			", mUri=" + uri +
			", mUUID=" + sessionId +
			"} " + super.toString();
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof DRMContentImpl)) return false;

		DRMContentImpl that = (DRMContentImpl) o;

		// Equality uses format, scheme, session ID and URI, with null IDs and URIs equal only to
		// null; hashCode below uses the same four fields.
		if (format != that.format) return false;
		if (scheme != that.scheme) return false;
		if (sessionId != null ? !sessionId.equals(that.sessionId) : that.sessionId != null) return false;
		if (uri != null ? !uri.equals(that.uri) : that.uri != null) return false;

		return true;
	}

	@Override
	public final int hashCode() {
		int result = format != null ? format.hashCode() : 0;
		result = 31 * result + (scheme != null ? scheme.hashCode() : 0);
		result = 31 * result + (uri != null ? uri.hashCode() : 0);
		result = 31 * result + (sessionId != null ? sessionId.hashCode() : 0);
		return result;
	}

	private void initializeHandles(boolean rejectCleartext) {
		// Cleartext content opens no handle and does not raise openCount; callers pass true to
		// refuse it outright.
		if(scheme == DRMScheme.CLEARTEXT) {
			if(rejectCleartext) {
				throw new DRMAgentException("Content is not DRM protected, operation is not supported", DRMError.INVALID_STATE);
			}
			return;
		}
		acquireLock();
		try {
			// At least one header is needed, since getNativeHandle reads the first one.
			Assertions.checkArgument(headers.size() > 0);
			for( DRMHeaderInfo info : headers ) {
				long handle = 0;
				// Already bound headers are kept, so a repeated call only raises openCount.
				if( info.isBound()) {
					continue;
				} else {

					// Check if it needs to be initialized or already initialized through keyId predecessor
					handle = findBoundHandle(headers, info.keyId);
					// Headers whose key ID matches a bound header reuse its handle; only otherwise
					// is a new native handle initialized and counted.
					if( handle == 0 ) {
						// Nope, initialize
						byte[] headerData = info.headerData;
						activeHandleCount.incrementAndGet();
						handle = nativeInitializeFromBytes(this.agent.getNativeHandle(), headerData);
					}

					// A native handle of 0 or -1 means failure; the native last error then decides
					// the message.
					if (handle == 0 || handle == -1) {
						int lastError = DRMAgentNativeBridge.getLastError();
						if( lastError != -13 ) {
							throw new DRMAgentException("Could not open content: " + lastError, DRMError.INVALID_PARAMETER);
						}
						// Native error -13: the input could not be opened as protected content
						if( scheme != null ) {
							throw new DRMAgentException("Cannot initialize the content because the input file is not DRM protected", DRMError.INVALID_PARAMETER);
						}
					}
				}
				// The header is bound to its handle, which the closeHandles loop later unbinds for
				// every header sharing it.
				info.bind( handle );

				// The content ID read through the new handle fills in a missing key ID, so later
				// headers with that ID can share this handle.
				String contentId = nativeGetMetaData(agent.getNativeHandle(), handle, DRMMetaData.CONTENT_ID.ordinal() + 1);
				if( info.keyId == null ) {
					info.keyId = contentId;
				}
			}
			// Raised once per call, not per header. Example: two headers and two calls give
			// openCount 2 with each distinct handle initialized once.
			openCount++;
			contentState = DRMContentState.INITIALIZED;
		} finally {
			sessionLock.unlock();
		}
	}

	private static long findBoundHandle(List<DRMHeaderInfo> headers, String keyId) {
		// Check if bound to another handle
		if( keyId == null ) {
			return 0;
		}
		for( DRMHeaderInfo hd : headers ) {
			if( hd.keyId != null && hd.keyId.equals( keyId ) ) {
				if( hd.isBound() ) {
					return hd.getNativeHandlePointer();
				}
			}
		}
		return 0;
	}

	/**
	 * @return {@link com.obmelia.drmagent.DRMContentListener}.
	 */
	@Override
	public final DRMContentListener getDRMContentListener() {
		return contentListener;
	}

	/**
	 * Called with a native error code; maps it to a {@link DRMError} and handles it.
	 *
	 * @param error native error code
	 */
	public final void nativeSignalError(int error) {
		DRMError drmError;
		// Known native codes map to specific DRM errors; -8 becomes an HTTP I/O error for HTTP
		// URIs and a plain I/O error otherwise, and any other code becomes GENERAL_DRM_ERROR.
		switch (error) {
			case -22:
				drmError = DRMError.POLICY_CHECK_FAILURE;
				break;
			case -20:
				drmError = DRMError.UNTRUSTED_TIME;
				break;
			case -14:
				drmError = DRMError.NO_RIGHTS;
				break;
			case -8:
				drmError = AgentUtils.isHttpUri(uri) ? DRMError.IO_HTTP_ERROR : DRMError.IO_ERROR;
				break;
			default:
				drmError = DRMError.GENERAL_DRM_ERROR;
				break;
		}
		handleError( drmError );
	}

	private void postError(final DRMError error) {
		errorLock.lock();
		try {
			long curTime = System.currentTimeMillis();
			// Each repeat inside the window also moves the window's start. Example: with a 5
			// second setting, errors at 0 s and 3 s give one report, one at 7 s is still held back
			// because 7 minus 3 is under 5, and one at 13 s is reported.
			if (this.lastError != null && this.lastError == error) {
				// Same error again within the configured period is not reported
				if (curTime - this.lastErrorTime < agent.getDRMAgentConfiguration().getNumSecondsToIgnoreSameError() * 1000) {
					this.lastErrorTime = curTime;
					return;
				}
			}
			this.lastError = error;
			this.lastErrorTime = curTime;
		} finally {
			errorLock.unlock();
		}
		// The listener is read once outside the lock, so a listener set later does not receive
		// this error.
		final DRMContentListener listener = contentListener;
		if (listener != null) {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					listener.error(DRMContentImpl.this, error);
				}
			};
			mainHandler.post( runnable );
		}
		// The agent's callback listeners are told too, on the main thread.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				agent.notifyError(error, uri);
			}
		});
	}

	/**
	 * Delivers the error to the content listener; a missing rights error also triggers a rights request.
	 *
	 * @param error
	 */
	public final void handleError(final DRMError error) {
		switch (error) {

			// A missing-rights error is reported first and then starts a rights request when none
			// is pending.
			case NO_RIGHTS :

				postError(error);
				requestRightsIfNeeded();
				break;
			default :
				postError(error);
				break;
		}
	}

	// Synchronized on this content, so two NO_RIGHTS errors cannot both pass the pending check at
	// once.
	private synchronized void requestRightsIfNeeded() {
		boolean localPending = acquireRightsPending.get();
		if(localPending) {
			return;
		}
		EntitlementDelegate delegate = entitlementDelegate;
		if(delegate != null || agent.getEntitlementDelegate() != null) {
			// The agent is told that a silent acquisition starts before the request is submitted
			// without a callback.
			agent.notifySilentEntitlementAcquisitionInitiated(new AcquireLicenseRequest());
			Future<DRMError> acquireRightsFuture = acquireRightsAsync(null);
			// Only when the player engine is NEXPLAYER does this block, for at most 30 s. A timeout or
			// failure is only printed.
			if(AgentUtils.getPlayerEngineType() == PlayerEngineType.NEXPLAYER) {
				try {
					// Wait at most 30s for this operation
					acquireRightsFuture.get(30, TimeUnit.SECONDS);
				} catch (InterruptedException | TimeoutException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public final void setDRMContentListener(DRMContentListener listener) {
		contentListener = listener;
		// The key extension manager receives the listener only if it is already set at this point.
		if( keyExtensionManager != null ) {
			keyExtensionManager.setContentListener( listener );
		}
	}

	/**
	 * <p>Set the {@link EntitlementDelegate} used to acquire rights for this content; it is also handed to the key extension manager, if any.</p>
	 *
	 * @param entitlementDelegate Entitlement delegate, can be null.
	 */
	public final void setEntitlementDelegate(EntitlementDelegate entitlementDelegate) {
		this.entitlementDelegate = entitlementDelegate;
		if( keyExtensionManager != null ) {
			keyExtensionManager.setEntitlementDelegate( entitlementDelegate );
		}
	}

	/**
	 * <p>Limit the set of video quality levels that the content should use for adaptive bit rate streaming.</p>
	 *
	 * <p>By default all available video quality levels are selected. The levels can not be changed while the content is open.</p>
	 */
	public final void setVideoQualityLevels(List<VideoQualityLevel> levels) {
		// Duplicates are removed before any size or membership check.
		List<VideoQualityLevel> cleaned = VideoQualityLevelHelper.removeDuplicatesIfExist(levels);
		List<VideoQualityLevel> availableVideoQualityLevels = getVideoQualityLevels();
		AgentUtils.checkNotNull("videoQualityLevels", cleaned);
		// More levels than the content offers cannot all be valid.
		if (cleaned.size() > availableVideoQualityLevels.size()) {
			throw new DRMAgentException("Detected more video quality levels than available in the content (" +
					availableVideoQualityLevels.size() + " vs " + cleaned.size() + ")", DRMError.INVALID_PARAMETER);
		} else {
			switch (this.format) {
				case SMOOTH_STREAMING:
					// For Smooth Streaming a list holding only the audio-only level is accepted as
					// is; any other list falls through to the checks below.
					if (cleaned.size() == 1 && cleaned.get(0).equals(AUDIO_ONLY_VIDEO_QUALITY_LEVEL)) {
						// Keep it alone
						break;
					}
					// falls through
				default:
					// The audio-only level cannot be mixed with real video levels.
					for (VideoQualityLevel level : cleaned) {
						if (VideoQualityLevelHelper.isSameVideoQualityLevel(level, AUDIO_ONLY_VIDEO_QUALITY_LEVEL)) {

							throw new DRMAgentException("Detected audio-only quality level mixed with video quality levels",
									DRMError.INVALID_PARAMETER);
						}
					}
					// Each remaining level must match one the content offers.
					for (VideoQualityLevel level : cleaned) {
						boolean found = false;
						for (VideoQualityLevel candidate : availableVideoQualityLevels) {
							if (VideoQualityLevelHelper.isSameVideoQualityLevel(level, candidate)) {
								found = true;
								break;
							}
						}
						if (!found) {
							throw new DRMAgentException("Detected non-existent video quality level in list: " + level.mBitRate,
									DRMError.INVALID_PARAMETER);
						}
					}
					break;
			}
		}
		// The state check follows validation, so invalid levels are reported even for open
		// content.
		switch (contentState) {
			case OPEN:
			case OPEN_AND_DOWNLOADING:
				throw new DRMAgentException("DRM content is already open and video quality levels can not be set",
						DRMError.INVALID_STATE);
		}
		// Only HLS, DASH and Smooth Streaming store the selection, with audio-only refused for HLS
		// and DASH; other formats validate but keep nothing.
		switch (getDRMContentFormat()) {
			case HTTP_LIVE_STREAMING:
			case MPEG_DASH:
				if(NativePlayerFactory.containsAudioOnly( cleaned )) {
					throw new DRMAgentException("Audio only is not supported by HTTP Live Streaming", DRMError.NOT_SUPPORTED);
				} else {
					this.selectedVideoQualityLevels = new ArrayList<VideoQualityLevel>(cleaned);
				}
				break;
			case SMOOTH_STREAMING:
				this.selectedVideoQualityLevels = new ArrayList<VideoQualityLevel>(cleaned);
				break;
			default:
				break;
		}
	}

	/**
	 * Retrieve list of video quality levels available for the given DRM content
	 *
	 * @return List of video quality levels supported.
	 */
	public final List<VideoQualityLevel> getVideoQualityLevels() {
		// Streaming formats read the manifest; other formats get a new mutable list holding the
		// single-level sentinel.
		switch (getDRMContentFormat()) {
			case HTTP_LIVE_STREAMING:
			case SMOOTH_STREAMING:
			case MPEG_DASH:
				return manifest.getVideoQualityLevels();
			default:
				return new ArrayList<VideoQualityLevel>(Arrays.asList(SINGLE_VIDEO_QUALITY_LEVEL));
		}
	}

	@Override
	public final List<VideoQualityLevel> getSelectedVideoQualityLevels() {
		// With no selection made, all available levels become the selection; a copy is returned so
		// callers cannot change it.
		if(selectedVideoQualityLevels == null) {
			selectedVideoQualityLevels = new ArrayList<VideoQualityLevel>( getVideoQualityLevels());
		}
		return new ArrayList<VideoQualityLevel>(selectedVideoQualityLevels);
	}

	final long getCurrentPosition() {
		long currentPosition = 0;
		try {

			// Waits at most 5 seconds for the player lock; the position stays 0 if the lock times
			// out or no player is playing.
			if(playerLock.tryLock(5000, TimeUnit.MILLISECONDS)) {
				try {
					if (mediaPlayer != null && mediaPlayer.isPlaying() ) {
						currentPosition = mediaPlayer.getCurrentPosition();
					}

				} finally {
					playerLock.unlock();
				}
			}
		} catch (Exception e) {
			// Position stays 0 on failure
		}
		return currentPosition;
	}

	/**
	 * Check if the given DRM content has any known video quality level.
	 *
	 * @return true if at least one video quality level is known, false otherwise
	 */
	public final boolean hasMultipleVideoQualityLevels() {
		List<VideoQualityLevel> availableVideoQualityLevels = getVideoQualityLevels();
		return availableVideoQualityLevels != null && !availableVideoQualityLevels.isEmpty();
	}

	public final boolean isLive() {
		// Only streaming formats ask the manifest; PIFF and all other formats count as not live.
		switch( getDRMContentFormat() ) {
			case HTTP_LIVE_STREAMING :
			case SMOOTH_STREAMING :
			case MPEG_DASH:
				return manifest.isLive();
		}
		return false;
	}

	public final boolean isProtected() {
		return getDRMScheme() != DRMScheme.CLEARTEXT;
	}

	// Returns the native handle for the header bytes; initializeHandles treats 0 and -1 as
	// failure.
	private native long nativeInitializeFromBytes(long nativeClassPointer, byte[] data);

	private native int nativeUninitialize( long nativeClassPointer, long nativeHandlePointer);

	// The return code is mapped through NativeErrorMapper by openInternal.
	private native int nativeSetContent( long nativeClassPointer, long nativeHandlePointer, DRMHeaderInfo[] drmHeaders, int drmContentType, int transportType, String uri,
			String uuid, boolean dAndPMode );

	private native int nativeDeleteRights(long nativeClassPointer, long nativeHandlePointer);

	private native String nativeGetMetaData(long nativeClassPointer, long nativeHandlePointer, int
		metadataFieldID);

	// Fills the passed constraint's fields and returns 0 on success.
	private native int nativeGetConstraint(long nativeClassPointer, long nativeHandlePointer, int
			permission, DRMConstraint inoutConstraint);

	private native byte[] nativeGenerateLicenseChallenge(long nativeClassPointer, long nativeHandlePointer, String licenseAcquisitionUrl, int metadataFieldID);

	private native void nativeValidateState( long nativeClassPointer, int drmContentType,
											 String uri, int playerType, boolean isLive, boolean protectedContent );

	private native int nativeVerifyDownloadFeature(long nativeClassPointer, int drmContentType);

	public final void addListener(SessionListener listener) {
		// A null listener fails the argument check.
		Assertions.checkArgument(listener != null);

		listeners.add(listener);
	}

	public final void releaseMediaPlayer() {
		// Same lock order as retrieveMediaPlayer: sessionLock first, then playerLock.
		acquireLock();
		playerLock.lock();
		try {
			closeHandles( false ); // Make sure to undo the initialization handle
			// The player is dropped only once the handles are closed; while other opens are still
			// counted it is kept.
			if(openCount == 0) {
				mediaPlayer = null;
			}
		} finally {
			playerLock.unlock();
			sessionLock.unlock();
		}
	}

	public final void notifySessionEnded() {
		// Held while listeners detach, so detaching cannot interleave with creating or releasing
		// the player.
		playerLock.lock();
		try {
			for (SessionListener listener : listeners) {
				listener.onDetach();
			}
		} finally {
			playerLock.unlock();
		}
	}

	public final DRMAgentImpl getAgent() {
		return this.agent;
	}

	@Override
	public final void setDownloadEventListener(DownloadManager.DownloadEventListener downloadEventListener) {
		this.downloadEventListener = downloadEventListener;
	}

	@Override
	public final DownloadManager.DownloadEventListener getDownloadEventListener() {
		return downloadEventListener;
	}

	@Override
	public final MediaManifest getMediaManifest() {
		return manifest;
	}

	public final void setManifest(ContentManifest manifest) {
		this.manifest = manifest;
	}

	@Override
	public final void setMediaManifestUpdateListener(MediaManifest.MediaManifestUpdateListener mediaManifestUpdateListener) {
		this.manifestUpdateListener = mediaManifestUpdateListener;
	}

	public final MediaManifest.MediaManifestUpdateListener getManifestUpdateListener() {
		return this.manifestUpdateListener;
	}

	/**
	 * <p>Acquire rights on a background thread; the callback, if any, is invoked on the main thread.</p>
	 */
	@Override
	public final Future<DRMError> acquireRightsAsync(final AcquireRightsCallback callback) {
		// Each call gets its own worker thread, which ends after the task. The listener is captured
		// now for the failure path, while the success path reads it again inside the task.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		// The listener is read again inside the task for the normal paths.
		final DRMContentListener listenerAtStart = this.contentListener;
		Future<DRMError> result = executor.submit(new Callable<DRMError>() {
			@Override
			public DRMError call() throws Exception {
				// Unprotected content succeeds at once, with no listener notifications and without
				// touching the pending flag.
				if( ! isProtected() ) {
					if( callback != null ) {
						mainHandler.post(new AcquireRightsCallbackRunnable(DRMContentImpl.this,callback,DRMError.SUCCESS));
					}
					return DRMError.SUCCESS;
				}
				try {
					DRMContentListener listener = DRMContentImpl.this.contentListener;
					// Initiation is reported even when another acquisition is already pending.
					notifyAcquisitionInitiated(listener);

					// Only one acquisition per content runs at a time; the flag is cleared in
					// finally, so a failure does not leave it set.
					if( DRMContentImpl.this.acquireRightsPending.compareAndSet(false,true)) {

						try {
							// The content's delegate takes precedence over the agent's.
							EntitlementDelegate delegate = DRMContentImpl.this.entitlementDelegate != null
									? DRMContentImpl.this.entitlementDelegate : agent.getEntitlementDelegate();
							if (delegate == null) {
								throw new DRMAgentException("No delegate available", DRMError.INVALID_STATE);
							}
							DRMError error = PlayReadyLicenseAcquirer.acquireLicense(DRMContentImpl.this, delegate);
							// Rights changed, so the cached rights are dropped and the next read
							// queries them again.
							cachedRights = null;

							if( callback != null ) {
								mainHandler.post(new AcquireRightsCallbackRunnable(DRMContentImpl.this,callback,error));
							}
							notifyAcquisitionCompleted(listener, error);

							return error;
						} finally {
							acquireRightsPending.set(false);
						}
					} else {
						// A second caller during a running acquisition gets this error without
						// acquiring anything.
						DRMError error = DRMError.VALIDATE_ENTITLEMENT_OPERATION_ALREADY_PENDING;

						if( callback != null ) {
							mainHandler.post(new AcquireRightsCallbackRunnable(DRMContentImpl.this,callback,error ));
						}
						notifyAcquisitionCompleted(listener, error);

						return error;
					}
				} catch( DRMAgentException e ) {
					// A DRMAgentException is turned into its DRMError; other exceptions escape
					// call and reach the caller as an ExecutionException from Future.get.
					DRMError error = e.getDRMError();
					if( callback != null ) {
						mainHandler.post(new AcquireRightsCallbackRunnable(DRMContentImpl.this,callback,error));
					}
					notifyAcquisitionCompleted(listenerAtStart, error);

					return error;
				}
			}
		} );
		// shutdown lets the submitted task finish, after which the worker thread ends.
		executor.shutdown();
		return result;
	}

	public final void notifyAcquisitionCompleted(final DRMContentListener listenerAtStart, final DRMError error) {
		// Nothing is posted when there is no listener.
		if( listenerAtStart != null ) {
			mainHandler.post(new Runnable(){
				@Override
				public void run() {
					listenerAtStart.licenseAcquisitionCompleted(DRMContentImpl.this, error);
				}
			});
		}
	}

	public final void notifyAcquisitionInitiated(final DRMContentListener listenerAtStart) {
		if( listenerAtStart != null ) {
			mainHandler.post(new Runnable(){
				@Override
				public void run() {
					listenerAtStart.licenseAcquisitionInitiated(DRMContentImpl.this);
				}
			});
		}
	}
	@Override
	public final boolean isAquireRightsPending() {
		// Reports the flag set while acquireRightsAsync is acquiring.
		return acquireRightsPending.get();
	}

	// Filled in by nativeGetConstraint; getDRMRights reads only the rights status and the two
	// dates.
	private static class DRMConstraint {

		/**
		 * Native return value of rights status
		 */
		private int nativeRightsStatus = -1;

		/**
		 * Rights status derived from {@link #nativeRightsStatus}.
		 */
		private DRMRightsType rightsStatus = DRMRightsType.UNKNOWN;

		/**
		 * Rights count, -1 if undefined.
		 */
		private long count = -1;

		/**
		 * Rights start date in milliseconds from Epoch, -1 if undefined.
		 */
		private long startDate = -1;

		/**
		 * Rights end date in milliseconds from Epoch, -1 if undefined.
		 */
		private long endDate = -1;

		/**
		 * Rights interval, -1 if undefined.
		 */
		private long interval = -1;

		/**
		 * Set {@link #rightsStatus} based on the native right status value.
		 */
		private void setRightsStatus() {
			// Values outside 1 to 6, including the -1 default when the native layer leaves it
			// untouched, give UNKNOWN.
			switch (this.nativeRightsStatus) {
				case 1:
					rightsStatus = DRMRightsType.NO_RIGHTS;
					break;
				case 2:
					rightsStatus = DRMRightsType.VALID;
					break;
				case 3:
					rightsStatus = DRMRightsType.RIGHTS_IN_FUTURE;
					break;
				case 4:
					rightsStatus = DRMRightsType.EXPIRED;
					break;
				case 5:
					rightsStatus = DRMRightsType.UNTRUSTED_TIME;
					break;
				case 6:
					rightsStatus = DRMRightsType.RIGHTS_ON_DEMAND;
					break;
				case -1:
				default:
					rightsStatus = DRMRightsType.UNKNOWN;
					break;
			}
		}

	}

	// onRelease is called by release before the handles close; onDetach is called by
	// notifySessionEnded under the player lock.
	public interface SessionListener {

		void onRelease();

		void onDetach();
	}

	// Passed to the download manager when download-and-play is enabled; it forwards each event to
	// the listeners on the main thread, reading them when the runnable runs and swallowing their
	// exceptions.
	private final class DownloadEventForwarder implements DownloadProgressListener {

		@Override
		public void started(final int bandWidth, final int audio, final int subtitle) {

			mainHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (downloadEventListener != null) {
								downloadEventListener.started(DRMContentImpl.this, bandWidth, audio, subtitle);
							}
						} catch (Exception e) {
							// Listener failures are not propagated
						}
					}
				});
		}

		@Override
		public void segmentDownloaded(final int fileType, final int bandWidth, final int totalFiles, final int downloadedFiles) {

			mainHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (downloadEventListener != null) {
								downloadEventListener.segmentDownloaded(DRMContentImpl.this, fileType, bandWidth, totalFiles, downloadedFiles);
							}
						} catch (Exception e) {
							// Listener failures are not propagated
						}
					}
				});
		}

		@Override
		public void error(final DRMError error) {

			mainHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							// Download errors go to both the content listener and the download
							// event listener.
							if (contentListener != null) {
								contentListener.error(DRMContentImpl.this, error);
							}
							if (downloadEventListener != null) {
								downloadEventListener.error(DRMContentImpl.this, error);
							}
						} catch (Exception e) {
							// Listener failures are not propagated
						}
					}
				});
		}

		@Override
		public void complete(final int nrBitRates, final int duration) {

			//Update the downloading content to closed.
			if (contentState == DRMContentState.DOWNLOADING) {
				contentState = DRMContentState.CLOSED;
			}

			mainHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (downloadEventListener != null) {
								downloadEventListener.complete(DRMContentImpl.this, nrBitRates, duration);
							}
						} catch (Exception e) {
							// Listener failures are not propagated
						}
					}
				});
		}

		@Override
		public void stopped(final int state, final int previousState, final int reason) {

			//Update the downloading content to closed.
			if (contentState == DRMContentState.DOWNLOADING) {
				// As with complete, only a plain DOWNLOADING state becomes CLOSED, before
				// listeners are notified.
				contentState = DRMContentState.CLOSED;
			}

			mainHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (downloadEventListener != null) {
								downloadEventListener.stopped(DRMContentImpl.this, state, previousState, reason);
							}
						} catch (Exception e) {
							// Listener failures are not propagated
						}
					}
				});
		}
	}


}
