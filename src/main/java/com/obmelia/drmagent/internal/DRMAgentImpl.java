/*
 * Holds the process-wide DRM agent: getInstance builds and initializes an instance from a
 * configuration and keeps it as the shared instance until uninitialize clears it. Initialization
 * validates activation data, PKI and device properties, writes the configuration into static
 * AgentUtils fields, installs the PKI and obtains the native handle that later entitlement and
 * domain calls pass to DRMAgentNativeBridge. getDRMContent reads and parses the manifest of each
 * supported format to collect PlayReady headers before it builds a content object. Domain join and
 * leave send native challenges through the application's PlayReady entitlement delegate and
 * install the reply.
 */
package com.obmelia.drmagent.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Pair;

import com.obmelia.drmagent.DRMAgent;
import com.obmelia.drmagent.DRMAgentConfiguration;
import com.obmelia.drmagent.AbstractDRMCallbackListener;
import com.obmelia.drmagent.AcquireLicenseRequest;
import com.obmelia.drmagent.DRMAgentException;
import com.obmelia.drmagent.DRMCallbackListener;
import com.obmelia.drmagent.DRMContent;
import com.obmelia.drmagent.DRMContentFormat;
import com.obmelia.drmagent.DRMError;
import com.obmelia.drmagent.DRMScheme;
import com.obmelia.drmagent.DomainInformation;
import com.obmelia.drmagent.HDMIControl;
import com.obmelia.drmagent.InstallEntitlementRequest;
import com.obmelia.drmagent.InstallEntitlementResponse;
import com.obmelia.drmagent.JoinDomainRequest;
import com.obmelia.drmagent.PKIType;
import com.obmelia.drmagent.SecureDeviceResult;
import com.obmelia.drmagent.download.DownloadManager;
import com.obmelia.drmagent.entitlements.EntitlementDelegate;
import com.obmelia.drmagent.entitlements.EntitlementRequest;
import com.obmelia.drmagent.entitlements.EntitlementResponse;
import com.obmelia.drmagent.entitlements.PlayReadyEntitlementDelegate;
import com.obmelia.drmagent.exceptions.MediaDescriptorParseException;
import com.obmelia.drmagent.internal.bridge.NativeBridge;
import com.obmelia.drmagent.internal.dash.DashManifest;
import com.obmelia.drmagent.internal.download.DownloadManagerImpl;
import com.obmelia.drmagent.internal.http.HttpClient;
import com.obmelia.drmagent.internal.keyextensions.KeyExtensionManager;
import com.obmelia.drmagent.internal.keyextensions.KeyExtensionInformation;
import com.obmelia.drmagent.internal.keyextensions.KeyExtensionParser;
import com.obmelia.drmagent.internal.logging.DRMAgentLogger;
import com.obmelia.drmagent.internal.nativeplayer.mp4.MP4Manifest;
import com.obmelia.drmagent.internal.nativeplayer.mp4.MP4NativeBridge;
import com.obmelia.drmagent.internal.nativeplayer.smoothstreaming.SmoothStreamingManifest;
import com.obmelia.drmagent.internal.subtitle.ContentManifest;
import com.obmelia.drmagent.internal.subtitle.hls.HlsPlaylist2;
import com.obmelia.drmagent.internal.subtitle.manifest.MediaManifest2;
import com.obmelia.drmagent.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implementation of {@link DRMAgent}: one initialized instance per process.
 */
public final class DRMAgentImpl implements DRMAgent {

	/**
	 * Receives the session information of opened PlayReady content.
	 */
	public interface Analytics {
		void reportSessionInfo(Map<String, String> sessionInfo);
	}

	/**
	 * Output of {@link DRMAgentNativeBridge#setAVOutputState(int, boolean)} that HDMI control applies to.
	 */
	private static final int HDMI_OUTPUT = 1;

	/**
	 * Read and replaced only under the class lock, through the static synchronized getInstance and
	 * the synchronized block in uninitialize.
	 */
	private static DRMAgentImpl instance;

	private final Context context;
	private final DRMAgentConfiguration configuration;
	/**
	 * Native agent handle from the native initializer; zero before initialization and after
	 * uninitialize.
	 */
	private long nativeHandle;
	/**
	 * Zero means not yet resolved; getNativeSetupHandle fills it on demand and uninitialize frees
	 * it only when non-zero.
	 */
	private long nativeSetupHandle;
	/**
	 * Set only after the native initializer returns, so an initialization that throws leaves
	 * checkInitialized refusing every call.
	 */
	private boolean initialized;
	private EntitlementDelegate entitlementDelegate;
	/**
	 * registerHdmiReceiver does nothing while this is null, and a registered receiver reads its
	 * current value on each plug event.
	 */
	private HDMIControl hdmiControl;
	private BroadcastReceiver hdmiReceiver;
	private DownloadManagerImpl downloadManager;
	private Analytics analytics;
	/**
	 * Handed out as is by getAnalyticsParameters, so every caller shares and can change this one
	 * map.
	 */
	private final Map<String, String> analyticsParameters = new HashMap<String, String>();
	/**
	 * Copy-on-write so the notify methods can iterate while listeners are added or removed without
	 * a ConcurrentModificationException.
	 */
	private final CopyOnWriteArrayList<DRMCallbackListener> callbackListeners = new CopyOnWriteArrayList<DRMCallbackListener>();

	/**
	 * Returns the initialized agent, initializing a new one when none is initialized.
	 */
	public static synchronized DRMAgentImpl getInstance(Context context, DRMAgentConfiguration configuration) {
		AgentUtils.checkNotNull("context", context);
		AgentUtils.checkNotNull("configuration", configuration);
		// An initialized shared agent is returned as is and the given configuration is ignored; a
		// shared agent that was uninitialized, or none at all, leads to a fresh one.
		if (instance != null && instance.isInitialized()) {
			return instance;
		}
		// The application context is kept, since the agent outlives any single caller through the
		// static field.
		DRMAgentImpl agent = new DRMAgentImpl(context.getApplicationContext(), configuration);
		try {
			agent.initialize();
		} catch (DRMAgentException e) {
			// Logged and rethrown before instance is assigned, so a failed attempt leaves the
			// previous shared agent in place.
			DRMAgentLogger.e("Initialization refused: {} ({})", e.getMessage(), e.getDRMError());
			throw e;
		}
		instance = agent;
		return agent;
	}

	/**
	 * Does no work itself; initialize must run before the agent is usable, as getInstance does.
	 */
	DRMAgentImpl(Context context, DRMAgentConfiguration configuration) {
		this.context = context;
		this.configuration = configuration;
	}

	/**
	 * The runtime activation data is checked first, then the PKI is installed and the native agent
	 * initialized with the activation data.
	 */
	void initialize() {
		byte[] runtimeActivationData = configuration.getRuntimeActivationData();
		try {
			// A NullPointerException or IndexOutOfBoundsException from the validator becomes
			// RAD_PARSE_ERROR; any other exception it throws passes through unchanged.
			Utils.VALIDATE_RAD(runtimeActivationData);
		} catch (NullPointerException | IndexOutOfBoundsException e) {
			// No data, or too little to hold the RAD signature
			throw new DRMAgentException("No runtime activation data available", DRMError.RAD_PARSE_ERROR, e);
		}
		List<Pair<PKIType, InputStream>> pkiInformation = configuration.getPKIInformation();
		Utils.VALIDATE_PKI(pkiInformation);
		AgentUtils.validateDeviceProperties(configuration.getDeviceProperties());

		// The static AgentUtils state is written only after all three validations pass but before
		// PKI install and native initialization, so a failure in those leaves it set from this
		// configuration.
		AgentUtils.configuration = configuration;
		AgentUtils.connectionHelper = configuration.getHttpConnectionHelper();
		AgentUtils.offlineMode = configuration.isOfflineMode();
		AgentUtils.playerEngineType = getPlayerType();
		AgentUtils.nativeBridge = new NativeBridge();

		// Each PKI pair is installed in list order, and all of them before the native initializer
		// runs.
		for (Pair<PKIType, InputStream> pki : pkiInformation) {
			DRMAgentNativeBridge.installPKI(context, pki.first, pki.second);
		}
		// Trusted-time state is read once here and passed to the native initializer with the
		// activation data and log level.
		boolean timeTrusted = DRMAgentNativeBridge.isTimeTrusted(context);
		nativeHandle = DRMAgentNativeBridge.initialize(context, runtimeActivationData,
				configuration.getLogLevel(), timeTrusted);
		initialized = true;
	}

	private PlayerEngineType getPlayerType() {
		String mediaPlayer = configuration.getMediaPlayer();
		// A null player name selects the default engine; any other name must match a
		// PlayerEngineType constant exactly, or valueOf throws IllegalArgumentException, so a
		// lower-case spelling fails.
		return mediaPlayer == null ? PlayerEngineType.NEXPLAYER : PlayerEngineType.valueOf(mediaPlayer);
	}

	@Override
	public synchronized void uninitialize() {
		// A second call returns at once.
		if (!initialized) {
			return;
		}
		// Cleared first so checkInitialized rejects new calls while teardown runs.
		initialized = false;
		// The HDMI receiver goes before native teardown, so no plug event reaches setAVOutputState
		// after the native layer is released.
		unregisterHdmiReceiver();
		if (nativeSetupHandle != 0) {
			DRMAgentNativeBridge.free(nativeSetupHandle);
			nativeSetupHandle = 0;
		}
		DRMAgentNativeBridge.uninitialize(nativeHandle);
		nativeHandle = 0;
		DRMAgentNativeBridge.release();
		// Class lock matches getInstance; the identity check keeps an older instance's teardown
		// from clearing a newer shared agent.
		synchronized (DRMAgentImpl.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}

	private void checkInitialized() {
		if (!initialized) {
			throw new DRMAgentException("DRM Agent is not initialized", DRMError.INVALID_STATE);
		}
	}

	public long getNativeHandle() {
		return nativeHandle;
	}

	/**
	 * @return the native context handle used by the segment conversion, resolved on first use.
	 */
	public synchronized long getNativeSetupHandle() {
		// Resolved under the instance lock so concurrent callers get one handle; if resolution
		// yields zero, the next call tries again.
		if (nativeSetupHandle == 0) {
			nativeSetupHandle = DRMAgentNativeBridge.nativeResolveDaandContextHandle();
		}
		return nativeSetupHandle;
	}

	@Override
	public DRMAgentConfiguration getDRMAgentConfiguration() {
		return configuration;
	}

	@Override
	public synchronized DownloadManager getDownloadManager() {
		checkInitialized();
		// Built on the first call and reused by every later one.
		if (downloadManager == null) {
			downloadManager = new DownloadManagerImpl(this);
		}
		return downloadManager;
	}

	@Override
	public void setEntitlementDelegate(EntitlementDelegate entitlementDelegate) {
		// Stored without a check; joinDomain and leaveDomain need a PlayReadyEntitlementDelegate
		// here and otherwise throw INVALID_STATE.
		this.entitlementDelegate = entitlementDelegate;
	}

	@Override
	public EntitlementDelegate getEntitlementDelegate() {
		return entitlementDelegate;
	}

	@Override
	public DRMContent getDRMContent(URI uri, DRMContentFormat drmContentFormat, DRMScheme drmScheme) {
		checkInitialized();
		AgentUtils.checkNotNull("uri", uri);
		AgentUtils.checkNotNull("drmContentFormat", drmContentFormat);
		AgentUtils.checkNotNull("drmScheme", drmScheme);
		List<DRMHeaderInfo> headers = new ArrayList<DRMHeaderInfo>();
		ContentManifest manifest = null;
		try {
			// The HLS playlist is parsed here; PlayReady headers are read only for protected
			// content, and the parsed playlist becomes the content's manifest.
			if (drmContentFormat == DRMContentFormat.HTTP_LIVE_STREAMING) {
				HlsPlaylist2 playlist = new HlsPlaylist2(uri.toURL());
				playlist.parseWithoutListener();
				if (drmScheme != DRMScheme.CLEARTEXT) {
					headers.addAll(readPlayReadyHeaders(playlist));
				}
				manifest = new MediaManifest2(playlist);
			} else if (drmContentFormat == DRMContentFormat.SMOOTH_STREAMING || drmContentFormat == DRMContentFormat.MPEG_DASH) {
				// The whole manifest is read first and parsed from memory; a parser IOException
				// becomes MediaDescriptorParseException, while a read failure falls to the outer
				// handler.
				byte[] data = readManifest(uri);
				try {
					if (drmContentFormat == DRMContentFormat.SMOOTH_STREAMING) {
						SmoothStreamingManifest smoothStreamingManifest = SmoothStreamingManifest.parse(uri.toURL(), new ByteArrayInputStream(data));
						addHeader(headers, drmScheme, smoothStreamingManifest.getProtectionHeader());
						manifest = smoothStreamingManifest;
					} else {
						DashManifest dashManifest = DashManifest.parse(new ByteArrayInputStream(data));
						addHeader(headers, drmScheme, dashManifest.getProtectionHeader());
						manifest = dashManifest;
					}
				} catch (IOException e) {
					throw new MediaDescriptorParseException(e.getMessage(), uri.toURL());
				}
			} else if (drmContentFormat == DRMContentFormat.PIFF) {
				// PIFF manifests come from the native MP4 bridge, which also supplies the
				// protection header.
				MP4Manifest mp4Manifest = MP4NativeBridge.createManifest(uri, drmContentFormat, false, MP4NativeBridge.cachingEnabled);
				addHeader(headers, drmScheme, mp4Manifest.getProtectionHeader());
				manifest = mp4Manifest;
			} else if (drmScheme != DRMScheme.CLEARTEXT) {
				throw new DRMAgentException("No DRM header source for " + drmContentFormat, DRMError.NOT_SUPPORTED);
			}
		} catch (DRMAgentException e) {
			throw e;
		} catch (Exception e) {
			throw new DRMAgentException("Error while retrieving content: " + e.getMessage(),
					AgentUtils.isHttpUri(uri) ? DRMError.IO_HTTP_ERROR : DRMError.IO_ERROR, e);
		}
		// Protected content needs at least one header; for example a DASH manifest whose
		// getProtectionHeader returns null leaves the list empty and ends here, and the manifest
		// is closed since no content will own it.
		if (drmScheme != DRMScheme.CLEARTEXT && headers.isEmpty()) {
			// a PIFF manifest holds a native context
			if (manifest != null) {
				manifest.close();
			}
			throw new DRMAgentException("No DRM header found in content: " + uri, DRMError.INVALID_PARAMETER);
		}
		// Each content gets a fresh random session id and the engine type set at initialization;
		// only HLS content gets a key extension manager.
		DRMContentImpl content = new DRMContentImpl(uri, drmScheme, drmContentFormat, headers);
		content.setAgent(this);
		content.setPlayerType(AgentUtils.getPlayerEngineType());
		content.setSessionID(UUID.randomUUID());
		content.setManifest(manifest);
		if (drmContentFormat == DRMContentFormat.HTTP_LIVE_STREAMING) {
			content.setKeyExtensionManager(new KeyExtensionManager(content));
		}
		return content;
	}

	/**
	 * Reads a manifest through the agent's HTTP client, or from the URI's file.
	 */
	public static byte[] readManifest(URI uri) throws IOException {
		// A non-HTTP URI is read through its own URL stream, closed by try-with-resources; an HTTP
		// one goes through HttpClient as a GET and only the response body is kept.
		if (!AgentUtils.isHttpUri(uri)) {
			try (InputStream in = uri.toURL().openStream()) {
				return DRMAgentNativeBridge.readBytes(in);
			}
		}
		return HttpClient.execute(new HttpClient.Request(null, HttpClient.HttpMethod.GET, uri.toURL(), 0, null), null).body;
	}

	private static void addHeader(List<DRMHeaderInfo> headers, DRMScheme drmScheme, byte[] header) {
		// Skips null headers, and skips everything for cleartext, so cleartext content never
		// collects headers.
		if (drmScheme != DRMScheme.CLEARTEXT && header != null) {
			headers.add(new DRMHeaderInfo(header));
		}
	}

	/**
	 * Collects the PlayReady headers of the playlist and, for a master playlist, of its first variant.
	 */
	private static List<DRMHeaderInfo> readPlayReadyHeaders(HlsPlaylist2 playlist) throws Exception {
		// One parser gathers key tags from the master playlist and its first variant, so headers
		// from both end up in a single getKeyInfos list.
		KeyExtensionParser parser = new KeyExtensionParser();
		parseKeyTags(parser, playlist);
		if (playlist.hasVariants()) {
			// Only the first variant is read; headers that appear only in other variants are not
			// collected.
			HlsPlaylist2 variant = playlist.getVariants().get(0);
			// A variant already parsed is not parsed again.
			if (!variant.isParsed()) {
				variant.parseWithoutListener();
			}
			parseKeyTags(parser, variant);
		}
		List<DRMHeaderInfo> headers = new ArrayList<DRMHeaderInfo>();
		for (KeyExtensionInformation info : parser.getKeyInfos()) {
			if (info.mDRMHeader != null) {
				headers.add(new DRMHeaderInfo(info.mDRMHeader));
			}
		}
		return headers;
	}

	private static void parseKeyTags(KeyExtensionParser parser, HlsPlaylist2 playlist) {
		// A playlist with no text contributes no headers.
		if (playlist.playlistText == null) {
			return;
		}
		// The playlist source is registered with the parser before any of its tag lines.
		parser.addUrl(playlist.getSource(), 0);
		// Splits on LF or CRLF; only lines starting with the PlayReady header tag are parsed,
		// trimmed of trailing whitespace.
		for (String line : playlist.playlistText.split("\r?\n")) {
			if (line.startsWith("#EXT-X-PLAYREADYHEADER")) {
				parser.parseLine(line.trim());
			}
		}
	}

	/**
	 * Strips a leading byte order mark, which would otherwise hide the playlist header.
	 */
	public static String preprocessPlaylist(String playlistText, URL mediaUrl) {
		if (playlistText != null && playlistText.startsWith("\uFEFF")) {
			return playlistText.substring(1);
		}
		return playlistText;
	}

	@Override
	public InstallEntitlementResponse installEntitlement(InstallEntitlementRequest installEntitlementRequest) {
		checkInitialized();
		AgentUtils.checkNotNull("installEntitlementRequest", installEntitlementRequest);
		// The whole entitlement is read into memory because the native install takes the byte
		// count along with a stream over the same bytes.
		byte[] data = DRMAgentNativeBridge.readBytes(installEntitlementRequest.getInstallEntitlementData());
		return DRMAgentNativeBridge.installLicense(nativeHandle, new ByteArrayInputStream(data), data.length,
				installEntitlementRequest.getInstallEntitlementRequestType(),
				installEntitlementRequest.getCustomData());
	}

	/**
	 * Generates the join challenge from the request data, sends it through the PlayReady entitlement
	 * delegate and installs the domain controller's response.
	 */
	@Override
	public boolean joinDomain(JoinDomainRequest joinDomainRequest) {
		checkInitialized();
		AgentUtils.checkNotNull("joinDomainRequest", joinDomainRequest);
		if (!(entitlementDelegate instanceof PlayReadyEntitlementDelegate)) {
			throw new DRMAgentException("No PlayReady entitlement delegate available", DRMError.INVALID_STATE);
		}
		byte[] data = joinDomainRequest.getData();
		// The native challenge is built from the request data and custom data; its URL and bytes
		// become the request the delegate sends.
		GenerateJoinDomainChallengeResponse challenge = DRMAgentNativeBridge.generateJoinDomainChallenge(nativeHandle,
				new ByteArrayInputStream(data), data.length, joinDomainRequest.getCustomData(), null);
		EntitlementResponse response = new EntitlementResponse();
		DRMError status = ((PlayReadyEntitlementDelegate) entitlementDelegate).joinDomain(
				new EntitlementRequest(challenge.url, challenge.challenge), response);
		// A delegate failure returns false with nothing installed; failures thrown during install
		// propagate instead.
		if (status != DRMError.SUCCESS) {
			return false;
		}
		// Only a SUCCESS response type counts, so for example LICENSE_ACKNOWLEDGEMENT_REQUESTED
		// yields false.
		InstallEntitlementResponse installResponse = installEntitlement(new InstallEntitlementRequest(
				InstallEntitlementRequest.InstallEntitlementRequestType.PR_JOIN_DOMAIN_RESPONSE,
				response.getEntitlementResponseData()));
		return installResponse.getInstallEntitlementResponseType() == InstallEntitlementResponse.InstallEntitlementResponseType.SUCCESS;
	}

	/**
	 * Generates the leave challenge for the domain, sends it through the PlayReady entitlement
	 * delegate and installs the domain controller's response.
	 */
	@Override
	public boolean leaveDomain(DomainInformation domainInformation) {
		checkInitialized();
		AgentUtils.checkNotNull("domainInformation", domainInformation);
		if (!(entitlementDelegate instanceof PlayReadyEntitlementDelegate)) {
			throw new DRMAgentException("No PlayReady entitlement delegate available", DRMError.INVALID_STATE);
		}
		// The leave challenge is built natively from the domain id and certificate alone, with no
		// custom data.
		GenerateLeaveDomainChallengeResponse challenge = DRMAgentNativeBridge.generateLeaveDomainChallenge(nativeHandle,
				domainInformation.domainId, domainInformation.domainCertificate);
		EntitlementResponse response = new EntitlementResponse();
		DRMError status = ((PlayReadyEntitlementDelegate) entitlementDelegate).leaveDomain(
				new EntitlementRequest(challenge.url, challenge.challenge), response);
		// As in joinDomain, a delegate failure returns false before anything is installed.
		if (status != DRMError.SUCCESS) {
			return false;
		}
		InstallEntitlementResponse installResponse = installEntitlement(new InstallEntitlementRequest(
				InstallEntitlementRequest.InstallEntitlementRequestType.PR_LEAVE_DOMAIN_RESPONSE,
				response.getEntitlementResponseData()));
		return installResponse.getInstallEntitlementResponseType() == InstallEntitlementResponse.InstallEntitlementResponseType.SUCCESS;
	}

	@Override
	public SecureDeviceResult performSecureDeviceCheck() {
		checkInitialized();
		// The native layer is asked first whether the check may run; the check itself then needs
		// only the context.
		DRMAgentNativeBridge.ensureCanPerformSecureDeviceCheck(nativeHandle, context);
		return DRMAgentNativeBridge.performSecureDeviceCheck(context);
	}

	@Override
	public void addDRMCallbackListener(DRMCallbackListener listener) {
		AgentUtils.checkNotNull("listener", listener);
		// addIfAbsent keeps a listener from being registered twice, so it hears each event once.
		callbackListeners.addIfAbsent(listener);
	}

	@Override
	public void removeDRMCallbackListener(DRMCallbackListener listener) {
		// Removing a listener that is not registered does nothing.
		callbackListeners.remove(listener);
	}

	/**
	 * Tells the listeners that a content started a silent licence acquisition.
	 */
	void notifySilentEntitlementAcquisitionInitiated(AcquireLicenseRequest request) {
		// Runs on the caller's thread over a snapshot of the listeners; an exception from one
		// listener stops delivery to the rest.
		for (DRMCallbackListener listener : callbackListeners) {
			listener.silentEntitlementAcquisitionInitiated(request);
		}
	}

	/**
	 * Tells the listeners that extend {@link AbstractDRMCallbackListener} the DRM error of a content.
	 */
	void notifyError(DRMError error, URI contentUri) {
		for (DRMCallbackListener listener : callbackListeners) {
			// Only subclasses of AbstractDRMCallbackListener get error reports, through that
			// class's errorReceived.
			if (listener instanceof AbstractDRMCallbackListener) {
				((AbstractDRMCallbackListener) listener).errorReceived(error, contentUri);
			}
		}
	}

	@Override
	public void setHDMIControl(HDMIControl hdmiControl) {
		AgentUtils.checkNotNull("hdmiControl", hdmiControl);
		// A receiver already registered picks up the new value at its next plug event.
		this.hdmiControl = hdmiControl;
	}

	/**
	 * Listens to HDMI plug events while content is open and applies the HDMI control to the output.
	 */
	synchronized void registerHdmiReceiver() {
		// At most one receiver is registered, and none until an HDMI control has been set.
		if (hdmiReceiver != null || hdmiControl == null) {
			return;
		}
		hdmiReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context receiverContext, Intent intent) {
				// The state extra defaults to false when absent, so only plug-in events act and
				// unplug does nothing.
				boolean plugged = intent.getBooleanExtra("state", false);
				// Local copy so the null check and the use see the same value.
				HDMIControl control = hdmiControl;
				if (plugged && control != null) {
					// The output gets the control's enabled flag, for example HDMI_DISABLED turns
					// it off.
					DRMAgentNativeBridge.setAVOutputState(HDMI_OUTPUT, control.isOutputEnabled());
				}
			}
		};
		context.registerReceiver(hdmiReceiver, new IntentFilter("android.intent.action.HDMI_PLUGGED"));
	}

	synchronized void unregisterHdmiReceiver() {
		// Clearing the field makes repeated calls do nothing and lets registerHdmiReceiver
		// register a new receiver later.
		if (hdmiReceiver != null) {
			context.unregisterReceiver(hdmiReceiver);
			hdmiReceiver = null;
		}
	}

	boolean isAnalyticsDisabled() {
		// Analytics count as disabled exactly while no Analytics receiver is held.
		return analytics == null;
	}

	Analytics getAnalytics() {
		return analytics;
	}

	/**
	 * Returns the live map, not a copy.
	 */
	Map<String, String> getAnalyticsParameters() {
		return analyticsParameters;
	}
}
