/*
 * Connects the Java side of the DRM agent with its JNI library: it loads the shared library once
 * per process, starts and stops the native agent, and wraps native calls for licenses, PKI,
 * domains, secure-device checks and output control, turning failing native results into
 * DRMAgentException. In the other direction it exposes static callbacks that native code invokes:
 * an HTTP executor that applies per-thread URL overrides, follows redirects and answers from
 * CacheStore, hooks for HLS playlists and key information, cache read and write hooks keyed by
 * content identifier and URL, and log forwarding. Process-wide state lives in static fields
 * (loaded libraries, PKI flag, RAD and core agent info, shakedown timestamp), while the caching
 * switches and the request context are thread-local and only affect callbacks running on the
 * thread that set them. Response bodies travel in ByteBuffers taken from a shared object pool, and
 * initialize must run before printMiscellaneousInfo reads the info holders.
 */
package com.obmelia.drmagent.internal;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.obmelia.dasland.Dasland;
import com.obmelia.dasland.SecureDeviceResult2;
import com.obmelia.drmagent.DRMAgent;
import com.obmelia.drmagent.DRMAgentException;
import com.obmelia.drmagent.DRMAgentVersionInfo;
import com.obmelia.drmagent.DRMContent;
import com.obmelia.drmagent.DRMContentFormat;
import com.obmelia.drmagent.DRMError;
import com.obmelia.drmagent.DRMLogLevel;
import com.obmelia.drmagent.DomainInformation;
import com.obmelia.drmagent.HTTPConnectionHelper.RequestType;
import com.obmelia.drmagent.InstallEntitlementRequest;
import com.obmelia.drmagent.InstallEntitlementResponse;
import com.obmelia.drmagent.PKIType;
import com.obmelia.drmagent.SecureDeviceResult;
import com.obmelia.drmagent.internal.cache.CacheStore;
import com.obmelia.drmagent.internal.cache.CachedResponse;
import com.obmelia.drmagent.internal.http.client.HttpRequest;
import com.obmelia.drmagent.internal.http.core.HttpMethod;
import com.obmelia.drmagent.internal.keyextensions.KeyExtensionManager;
import com.obmelia.drmagent.internal.logging.DRMAgentLogger;
import com.obmelia.drmagent.internal.pool.ObjectPool;
import com.obmelia.drmagent.internal.subtitle.manifest.MediaManifest2;
import com.obmelia.drmagent.internal.subtitle.hls.HlsPlaylist2;
import com.obmelia.drmagent.internal.subtitle.hls.HlsTrackType;
import com.obmelia.drmagent.internal.subtitle.hls.PlaylistWriter;
import com.obmelia.drmagent.internal.utils.AgentConfigUtils;
import com.obmelia.drmagent.internal.utils.Assertions;
import com.obmelia.drmagent.internal.utils.StreamUtils;
import com.obmelia.drmagent.utils.AudioTrackHelper;
import com.obmelia.drmagent.utils.Base64;
import com.obmelia.drmagent.utils.SubtitleTrackHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Exchanger;
import java.util.concurrent.TimeUnit;

/**
 * Bridge between the native code in the DRM Agent and the Java code.
 */
public class DRMAgentNativeBridge {

	/**
	 * Last memory snapshot handed to printVersionInfo; a null argument there keeps this value, and
	 * release clears it.
	 */
	private static ActivityManager.MemoryInfo memoryInfo;
	/**
	 * Created by every initialize call and passed to nativeInitializeAgent, then read by
	 * printMiscellaneousInfo; it is null before initialize and again after release.
	 */
	private static RADInfo radInfo;
	/**
	 * Same lifecycle as radInfo: replaced on each initialize, cleared by release, read only by
	 * printMiscellaneousInfo.
	 */
	private static CoreAgentInfo coreAgentInfo;

	/**
	 * Holds the override url and the redirect urls of a request
	 */
	public static final class RequestContext {
		/**
		 * When non-null, nativeMakeHttpRequestCallback sends the request here, or to the most
		 * recent redirect, instead of to the URL the native layer asked for.
		 */
		public String overrideUrl;
		public String requestUrl;

		/**
		 * Locations from 301, 302, 303 and 307 responses, appended in the order they were
		 * followed; the callback only adds entries, so the last element is always the newest
		 * redirect.
		 */
		public List<String> redirectUrls = new ArrayList<String>(3);

		public final boolean hasRedirects() {
			return redirectUrls.size() > 0;
		}
	}

	/**
	 * Result object returned to native code by the HTTP callback; success fills it, and failure
	 * clears body and headers and signals the cause through mJNIError.
	 */
	public static class HttpRequestCallbackResponse {
		/**
		 * Pooled buffer flipped for reading, with position 0 and limit equal to the body length;
		 * null when there is no body or the request failed.
		 */
		public ByteBuffer mResponseBodyByteBuffer;
		/**
		 * Header block of Name: value lines separated by CRLF, in the form built by readHeaders.
		 */
		public String mResponseHeaders;
		/**
		 * 0 on success; the callback sets -49 for HTTP errors, -52 for offline mode and -44 for
		 * every other failure.
		 */
		public int mJNIError = 0;
		/**
		 * Stays -1 until a response is read or served from cache; a not-found failure sets it to
		 * 404.
		 */
		public int mResponseCode = -1;
		/**
		 * Count of valid bytes in the body buffer; 0 whenever there is no body.
		 */
		public int mResponseBodyLength = 0;
	}

	/**
	 * Named integer constants 1 through 9, with codes holding them in ascending order.
	 */
	public static final class StatusCodes {
		public static final int CODE_1 = 1;
		public static final int CODE_2 = 2;
		public static final int CODE_3 = 3;
		public static final int CODE_4 = 4;
		public static final int CODE_5 = 5;
		public static final int CODE_6 = 6;
		public static final int CODE_7 = 7;
		public static final int CODE_8 = 8;
		public static final int CODE_9 = 9;

		private static final int[] codes = new int[] { CODE_1, CODE_2, CODE_3, CODE_4, CODE_5,
				CODE_6, CODE_7, CODE_8, CODE_9 };

		protected StatusCodes() {
		}
	};

	private static boolean initialized = false;

	/**
	 * Set by installPKI after a successful native load and passed to nativeInitializeAgent;
	 * uninitialize and release reset it, so PKI installed before a re-initialization is only
	 * reported again after another installPKI.
	 */
	private static boolean pkiInstalled = false;

	/**
	 * Per-thread switch, false by default, that lets nativeMakeHttpRequestCallback read from and
	 * write to CacheStore; only the value of the thread running the callback matters.
	 */
	static ThreadLocal<Boolean> httpCachingEnabled = new ThreadLocal<Boolean>() {
		@Override
		protected final Boolean initialValue() {
			return Boolean.FALSE;
		}
	};

	/**
	 * Second per-thread switch with the same effect in the callback: caching is on when either
	 * this flag or httpCachingEnabled is true.
	 */
	static ThreadLocal<Boolean> inMemoryCachingEnabled = new ThreadLocal<Boolean>() {
		@Override
		protected final Boolean initialValue() {
			return Boolean.FALSE;
		};
	};

	/**
	 * Each thread gets its own context on first use; a fresh one has no override URL, so requests
	 * go to the URL the native layer passes.
	 */
	static ThreadLocal<RequestContext> requestContext = new ThreadLocal<RequestContext>() {
		@Override
		protected final RequestContext initialValue() {
			return new RequestContext();
		}
	};

	/** Time of the previous shake down test */
	private static long lastShakedownMillis;

	/**
	 * Library file names that loaded successfully; read and written only inside the synchronized
	 * loadAgentLibrary methods, so the plain HashMap is guarded by the class lock, and entries are
	 * never removed, not even by release.
	 */
	private static Map<String, Boolean> loadedLibraries = new HashMap<String, Boolean>();

	/**
	 * Resets the static agent info and flags without calling native code; loadedLibraries is
	 * untouched, so a later loadAgentLibrary still returns early.
	 */
	public static void release() {
		memoryInfo = null;
		radInfo = null;
		coreAgentInfo = null;
		pkiInstalled = false;
		initialized = false;
	}

	/**
	 * Any exception from the native call is rethrown as a DRMAgentException with IO_ERROR and the
	 * original as cause.
	 */
	public static DomainInformation[] domainsGetInfo(final long handle) {
		try {
			return nativeDomainsGetInfo(handle);
		} catch (Exception e) {
			throw new DRMAgentException("Error while retrieving domains info: " + e.getMessage(),
					DRMError.IO_ERROR, e);
		}
	}

	public static GenerateLeaveDomainChallengeResponse generateLeaveDomainChallenge(
			final long handle, final String domainIdB64, final String domainCertB64)
			throws DRMAgentException {
		// Both Base64 arguments are decoded before the native call, so malformed input fails the
		// same way as a native error: a DRMAgentException with IO_ERROR.
		try {
			return nativeGenerateLeaveDomainChallenge(handle, Base64.decode(domainIdB64),
					Base64.decode(domainCertB64));
		} catch (Exception e) {
			throw new DRMAgentException("Error while retrieving leaveDomain challenge: "
					+ e.getMessage(), DRMError.IO_ERROR, e);
		}
	}

	public static GenerateJoinDomainChallengeResponse generateJoinDomainChallenge(
			final long handle, final InputStream domainAccountID, final int revision,
			final String serviceID, final String accountID) throws DRMAgentException {
		// Passes the account stream and identifiers through unchanged; any exception becomes an
		// IO_ERROR DRMAgentException carrying the original message and cause.
		try {
			return nativeGenerateJoinDomainChallenge(handle, domainAccountID, revision, serviceID,
					accountID);
		} catch (Exception e) {
			throw new DRMAgentException("Error while retrieving joinDomain challenge: "
					+ e.getMessage(), DRMError.IO_ERROR, e);
		}
	}

	public static UUID getPlayReadyDeviceID() {
		// UUID.nameUUIDFromBytes builds a name-based type 3 UUID from the native bytes, so the
		// same device bytes always give the same UUID.
		return UUID.nameUUIDFromBytes(nativeGetPlayReadyDeviceID());
	}

	public static void databaseStoreReset(final Context context) throws DRMAgentException {
		// A null context skips library loading, so the library must already be loaded; only a -1
		// result counts as failure.
		if (context != null) {
			loadAgentLibrary(context);
		}

		if (nativeDatabaseStoreReset() == -1) {
			throw new DRMAgentException("nativeDatabaseStoreReset() failed", DRMError.IO_ERROR);
		}
	}

	public static void ensureCanPerformSecureDeviceCheck(final long handle, final Context context)
			throws DRMAgentException {
		loadAgentLibrary(context);
		// The native result goes through NativeErrorMapper; any result other than SUCCESS throws,
		// with NOT_SUPPORTED and RAD_PARSE_ERROR getting their own messages and every other code a
		// generic one.
		final DRMError error = NativeErrorMapper.fromNativeCode(nativeVerifyRootDetectionSupportFeature(handle));
		if (error != DRMError.SUCCESS) {
			switch (error) {
				case NOT_SUPPORTED:
					throw new DRMAgentException("Root-check not supported", error);

				case RAD_PARSE_ERROR:
					throw new DRMAgentException("Error parsing RAD", error);

				default:
					throw new DRMAgentException("Unexpected error", error);
			}
		}
	}

	public static SecureDeviceResult performSecureDeviceCheck(final Context context)
			throws DRMAgentException {
		final SecureDeviceResult secureDeviceResult = new SecureDeviceResult();
		try {
			final Dasland dasland = new Dasland(context);
			final SecureDeviceResult2 dasDeviceCheckResult = dasland.getSecurityState();

			// Copies the six check flags into the public result type; the two blacklist lists are
			// always empty, and the safety status is set only for SECURE or INSECURE and otherwise
			// keeps the field's default.
			secureDeviceResult.mPropertyCheckFailed = dasDeviceCheckResult.propertyCheckFailed;
			secureDeviceResult.mFileSystemCheckFailed = dasDeviceCheckResult.fileSystemCheckFailed;
			secureDeviceResult.mExecutableCheckFailed = dasDeviceCheckResult.executableCheckFailed;
			secureDeviceResult.mDirectoryPermissionCheckFailed = dasDeviceCheckResult.directoryPermissionCheckFailed;
			secureDeviceResult.mPackagesAndApksCheckFailed = dasDeviceCheckResult.packagesAndApksCheckFailed;
			secureDeviceResult.mMemoryCheckFailed = dasDeviceCheckResult.memoryCheckFailed;

			secureDeviceResult.mBlackListedJavaPackages = Collections.<String> emptyList();
			secureDeviceResult.mBlackListedInstalledApplications = Collections.<String> emptyList();

			if (dasDeviceCheckResult.safetyNetCheckStatus == SecureDeviceResult2.SafetyNetCheckStatus.SECURE) {
				secureDeviceResult.mSafetyNetCheckStatus = SecureDeviceResult.SafetyNetCheckResult.SECURE;
			} else if (dasDeviceCheckResult.safetyNetCheckStatus == SecureDeviceResult2.SafetyNetCheckStatus.INSECURE) {
				secureDeviceResult.mSafetyNetCheckStatus = SecureDeviceResult.SafetyNetCheckResult.INSECURE;
			}

			// The detailed report is fetched only when isSecureDevice() returns false, so a secure
			// device gets a null report.
			secureDeviceResult.mRootCheckReport = !secureDeviceResult.isSecureDevice() ? dasland
					.getReport() : null;

			{
				String msg = "Returning secure device result: " + secureDeviceResult;
			}
			return secureDeviceResult;
		} catch (Exception e) {
			// Every exception from the checks becomes GENERAL_DRM_ERROR, with its message kept in
			// the text.
			throw new DRMAgentException("Unexpected error: " + e.getMessage(),
					DRMError.GENERAL_DRM_ERROR);
		}
	}

	/**
	 * Verify if Android's system time can be trusted
	 * 
	 * @return true if system time can be trusted, false if not
	 */
	public static boolean isTimeTrusted(Context context) {
		// As in databaseStoreReset, a null context skips library loading; any non-zero native
		// result counts as trusted.
		if (context != null) {
			loadAgentLibrary(context);
		}

		return nativeIsTimeTrusted() != 0;
	}

	/**
	 * Sets the state of an audio or video output.
	 */
	public static void setAVOutputState(int stateBitMask, boolean enabled)
			throws DRMAgentException {
		// the native layer uses 0-based values
		stateBitMask = stateBitMask - 1;

		// Example: a caller mask of 1 reaches native code as 0. A -1 result is the only failure
		// and raises IO_ERROR.
		if (nativeSetAVOutputState(stateBitMask, enabled) == -1) {
			throw new DRMAgentException("nativeSetAVOutputState() failed", DRMError.IO_ERROR);
		}
	}

	public static void databaseStoreCleanup() throws DRMAgentException {
		final int result = nativeDatabaseStoreCleanup();
		// Only -1 counts as failure; any other result, negative or not, returns normally.
		if (result == -1) {
			throw new DRMAgentException("nativeDatabaseStoreCleanup() failed: " + result,
					DRMError.IO_ERROR);
		}
	}

	/**
	 * Initializes the DRM Agent.
	 * 
	 * @param applicationContext The context to use when initializing the DRM Agent.
	 * @param logLevel The log level to set.
	 * @throws DRMAgentException if initialization fails.
	 */
	public static long initialize(final Context applicationContext, final byte[] config,
			final DRMLogLevel logLevel, final boolean timeTrusted) throws DRMAgentException {

		DRMAgentLogger.setLogLevel(logLevel);

		// Must come before every native call below; it does nothing when one of the agent
		// libraries is already loaded.
		loadAgentLibrary(applicationContext);

		// Resolve where to store any data
		String dataPath = AgentUtils.resolveDataDirectory(applicationContext);

		// - If we have not installed any PKI yet, then we should already have ones in Field >
		// validate that they are there
		final boolean pkiAvailable = pkiInstalled | validatePlayReadyHdsFile(dataPath);
		{
			String available = "PKI availability: " + (pkiAvailable ? "present" : "not present");
		}
		{
			String id = "Package ID: " + applicationContext.getPackageName();
		}

		// - Extract RAD and CoreAgent information: Initial values
		radInfo = new RADInfo();
		// Fresh info holders are handed to the native initializer on every call;
		// printMiscellaneousInfo reads them afterwards.
		coreAgentInfo = new CoreAgentInfo();

		// Resolve native library location
		String nativeLibraryPath = "/system/lib/";
		// If the application library directory cannot be resolved, the system library path set
		// above is kept.
		try {
			nativeLibraryPath = AgentUtils.resolveNativeLibraryDirectory(applicationContext);
		} catch (Exception ignored) {
			// Ignore exception here, we will simply use default
		}

		// The config is built from the data directory and the time-trust flag, serialized for the
		// native call, and removed by cleanupAgentConfig only after initialization succeeded,
		// because every failure path below throws first.
		final AgentConfigUtils.AgentConfig agentConfig = AgentConfigUtils
				.createAgentConfig(applicationContext, dataPath, timeTrusted);
		final String strAgentConfig = AgentConfigUtils.toConfigString(agentConfig);

		{
			String manufacturer = "Manufacturer: " + Build.MANUFACTURER;
		}
		// Try initializing
		long handle = 0;
		try {
			// Argument order must match nativeInitializeAgent: data directory, library directory,
			// manufacturer, config string, package name, context, log level ordinal, raw config
			// bytes, PKI flag and the two info holders.
			handle = nativeInitializeAgent(dataPath, nativeLibraryPath, Build.MANUFACTURER,
					strAgentConfig, applicationContext.getPackageName(), applicationContext,
					logLevel.ordinal(), config, pkiInstalled, radInfo, coreAgentInfo);
		} catch (final NativeLayerException e) {
			{
				String msg = "Error initializing agent: " + e.getMessage();
			}

			// Five known native errors are rethrown with fixed messages and their own code; any
			// other keeps the mapped code and adds the original native code to the message, where
			// handle is still 0.
			switch (e.getDRMError()) {
				case RAD_PARSE_ERROR:
					throw new DRMAgentException("Error parsing RAD", DRMError.RAD_PARSE_ERROR);

				case API_USAGE_EXPIRED:
					throw new DRMAgentException("API usage expired", DRMError.API_USAGE_EXPIRED);

				case DEVICE_NOT_TIED:
					throw new DRMAgentException("Device not tied", DRMError.DEVICE_NOT_TIED);

				case DRM_DATABASE_KEY_MISMATCH:
					throw new DRMAgentException("Could not unlock DRM store",
							DRMError.DRM_DATABASE_KEY_MISMATCH);

				case OS_NOT_SUPPORTED:
					throw new DRMAgentException("Operating system not supported",
							DRMError.OS_NOT_SUPPORTED);

				default:
					throw new DRMAgentException("Failed to initialize the DRM Agent: "
							+ handle + "(" + e.getDRMError() + "/" + e.getOriginalNativeError()
							+ ")", e.getDRMError());

			}
		}

		AgentConfigUtils.cleanupAgentConfig(applicationContext, agentConfig);

		// Return handle
		return handle;
	}

	private static boolean validatePlayReadyHdsFile(final String dataPath) {
		// PKI counts as present when this file exists in the data directory and is readable;
		// initialize combines it with a non-short-circuit OR, so the check runs even when
		// pkiInstalled is already true.
		File f = new File(dataPath, "playready.hds");
		return f.exists() && f.canRead();
	}

	/**
	 * Loads the native library, calls to this method consecutively will have no effect on the
	 * library loading.
	 * 
	 * @param applicationContext
	 */
	private static synchronized void loadAgentLibrary(final Context applicationContext) {
		// The _mf library is tried first and the plain one only if the first cannot be loaded;
		// with softFail false a failure to load either one throws.
		loadAgentLibrary(applicationContext, false, "libdrmagent_downloadable_jni_mf.so",
				"libdrmagent_downloadable_jni.so");
	}

	/**
	 * Returns early when any of the given names loaded before. Otherwise the names are tried in
	 * order, each from the resolved library directory, then /system/lib/, then System.loadLibrary,
	 * stopping at the first success and recording that name. softFail only suppresses the
	 * diagnostic messages; when no name loads, NATIVE_LIBRARY_LOAD_ERROR is thrown either way.
	 */
	public static synchronized void loadAgentLibrary(final Context applicationContext,
			final boolean softFail, final String... libraryNames) {
		for (final String library : libraryNames) {
			final Boolean loaded = loadedLibraries.get(library);
			if (loaded != null && loaded.booleanValue()) {
				{
					String msg = "DRM Agent native library: " + library + " already loaded";
				}
				return;
			}
		}

		String nativeLibDir;
		try {
			nativeLibDir = AgentUtils.resolveNativeLibraryDirectory(applicationContext);
		} catch (Exception e) {
			if (!softFail) {
				{
					String msg = "Error loading native library directory: + " + e.getMessage();
				}
			}
			nativeLibDir = "/system/lib/";
		}
		boolean loaded = false;
		for (final String library : libraryNames) {
			File libraryFile = new File(nativeLibDir, library);
			// A name missing from the directory is skipped at once, so the /system/lib/ and
			// short-name fallbacks below apply only to a file that exists but failed to load.
			if (!libraryFile.exists()) {
				{
					String msg = "Attempt to load DRM agent native library from "
							+ libraryFile.getAbsolutePath() + " failed, file does not exist";
				}
				continue;
			}
			{
				String msg = "Attempting to load DRM agent native library from: "
						+ libraryFile.getAbsolutePath();
			}
			try {
				loadLibraryAtPath(libraryFile);
				loaded = true;

			} catch (Throwable t) {
				if (!softFail) {
					{
						String msg = "Error loading library: " + t.getMessage();
					}
				}
			}

			if (!loaded) {
				File libraryFileDefault = new File("/system/lib/" + library);
				try {
					loadLibraryAtPath(libraryFileDefault);
					loaded = true;

				} catch (Throwable t) {
					if (!softFail) {
						{
							String msg = "Error loading library: " + t.getMessage();
						}
						{
							String msg = "Attempt to load native library from System.loadLibrary(\""
									+ library.substring(3, library.length() - 3) + "\")";
						}
					}
					// substring(3, length - 3) strips three characters at each end, turning
					// libfoo.so into foo, the bare name that System.loadLibrary takes.
					try {
						// attempt to load the library by its short name
						{
							System.loadLibrary(library.substring(3, library.length() - 3));
						}
						loaded = true;

					} catch (Throwable t2) {
						if (!softFail) {
							{
								String msg = "Could not load native library: " + t2.getMessage();
							}
						}
					}
				}
			}

			// Only the name that actually loaded is recorded, so the early return above matches
			// whichever variant is in use.
			if (loaded) {
				loadedLibraries.put(library, Boolean.TRUE);
				{
					String msg = "DRM agent native library successfully loaded: " + library;
				}
				break;

			}
		}

		if (!loaded) {
			throw new DRMAgentException("Could not load native library",
					DRMError.NATIVE_LIBRARY_LOAD_ERROR);
		}
	}

	private static void loadLibraryAtPath(final File agentLibraryLocation) {
		// Existence and readability are checked first so those cases report IO_FILE_NOT_FOUND or
		// IO_FILE_ACCESS_DENIED instead of a link error.
		if (!agentLibraryLocation.exists()) {
			throw new DRMAgentException("Native library not found: " + agentLibraryLocation,
					DRMError.IO_FILE_NOT_FOUND);
		}

		if (!agentLibraryLocation.canRead()) {
			throw new DRMAgentException("Native library can not be read: " + agentLibraryLocation,
					DRMError.IO_FILE_ACCESS_DENIED);
		}

		try {
			final StringBuilder sb = new StringBuilder();
			sb.append("Loading DRM agent native library from: ").append(
					agentLibraryLocation.getAbsolutePath());

			System.load(agentLibraryLocation.getAbsolutePath());

			sb.setLength(0);
			sb.append("DRM agent native library successfully loaded from: ").append(
					agentLibraryLocation.getAbsolutePath());

		} catch (Error e) {

			final StringBuilder sb = new StringBuilder();
			sb.append("Error occurred while loading native library: ").append(e.getMessage());

			// System.load reports problems as Errors such as UnsatisfiedLinkError; they are
			// converted to NATIVE_LIBRARY_LOAD_ERROR with the Error kept as cause.
			throw new DRMAgentException("Error occurred while loading native library: "
					+ e.getMessage(), DRMError.NATIVE_LIBRARY_LOAD_ERROR, e);
		}
	}

	/**
	 * De-initializes the DRM agent.
	 * 
	 * @param handle
	 *            Handle which was received on initializing the DRM Agent.
	 */
	public static void uninitialize(final long handle) {
		nativeUninitializeAgent(handle);
		// Only the PKI flag is reset here; the info holders stay until release, and the
		// loaded-library record is never cleared.
		pkiInstalled = false;
	}

	/**
	 * Installs a DRM license.
	 * 
	 * @param drmLicense
	 *            Data to install.
	 * @return the install entitlement response
	 */
	public static InstallEntitlementResponse installLicense(final long handle,
			final InputStream drmLicense, final int revision,
			final InstallEntitlementRequest.InstallEntitlementRequestType requestType,
			final String customData) throws DRMAgentException {

		// The holder goes to the native call, and its responseData and responseType are read once
		// the call has succeeded.
		NativeInstallLicenseResponseHolder responseHolder = new NativeInstallLicenseResponseHolder();

		{
			StringBuilder msg = new StringBuilder();
			msg.append("Calling nativeInstallDrmData() with EntitlementRequestType: ").append(
					requestType.name());
			msg.append(" (ordinal: ").append(requestType.getInternalOrdinal());
			msg.append(", custom data: ").append(customData);
		}
		// Arguments by position: handle, license stream, revision, request-type ordinal, custom
		// data, configured join-domain friendly name, result holder.
		final int response = nativeInstallDrmData(handle, drmLicense, revision,
				requestType.getInternalOrdinal(), customData,
				AgentUtils.configuration.getJoinDomainFriendlyName(), responseHolder);

		// 0, -11 and -12 all count as success. Other codes map as follows: -50 and -45 to
		// entitlement processing, -44 to network, -49 to HTTP, anything else to a general DRM
		// error; for example -44 throws with IO_NETWORK_ERROR.
		if (response != 0 && response != -11 && response != -12) {
			DRMError drmError = DRMError.GENERAL_DRM_ERROR;

			switch (response) {
				case -50:
				case -45:
					drmError = DRMError.ENTITLEMENT_PROCESSING_ERROR;
					break;

				case -44:
					drmError = DRMError.IO_NETWORK_ERROR;
					break;

				case -49:
					drmError = DRMError.IO_HTTP_ERROR;
					break;

				default:
					break;
			}
			throw new DRMAgentException("Error installing entitlement: " + response, drmError);
		}

		// Each successful install triggers the rate-limited shakedown check, and its result is not
		// consulted.
		systemShakedown();

		InstallEntitlementResponse installResponse = new InstallEntitlementResponse();
		installResponse.setInstallEntitlementResponseBuffer(responseHolder.responseData);
		installResponse.setInstallEntitlementResponseType(InstallEntitlementResponse.InstallEntitlementResponseType
				.valueOf(responseHolder.responseType));

		return installResponse;
	}

	/**
	 * Installs PKI data.
	 */
	public static void installPKI(final Context applicationContext, final PKIType pkiType,
			final InputStream anchorData) {
		// The data directory is resolved and the library loaded before the anchor bytes are read
		// and handed to native code.
		String dataPath = AgentUtils.resolveDataDirectory(applicationContext);
		loadAgentLibrary(applicationContext);

		try {
			// The whole stream is buffered and closed before the native call; only a -1 result
			// counts as rejection.
			final byte[] buffer = readBytes(anchorData);
			anchorData.close();

			final int response = nativeLoadPkiCredentials(buffer, buffer.length,
					pkiType.getInternalOrdinal(), dataPath);

			if (response == -1) {
				throw new DRMAgentException("Error installing PKI: " + response,
						DRMError.PKI_INSTALLATION_INVALID_DATA);
			}

		} catch (DRMAgentException e) {
			// DRMAgentException passes through unchanged, so the -1 case and read failures keep
			// their codes; any other exception becomes PKI_INSTALLATION_INVALID_DATA.
			throw e;
		} catch (Exception e) {
			throw new DRMAgentException("Error installing PKI: " + e.getMessage(),
					DRMError.PKI_INSTALLATION_INVALID_DATA);
		}

		// - Set PKI installation status for active agent instances
		DRMAgentNativeBridge.pkiInstalled = true;
	}

	/**
	 * Runs the native shakedown check, at most once every 10 seconds.
	 * 
	 * @return true if the check was run and succeeded.
	 */
	public static boolean systemShakedown() {

		// A false result means either that the check failed or that it was skipped because it ran
		// too recently.
		boolean success = false;

		final long currentMillis = System.currentTimeMillis();
		// lastShakedownMillis starts at 0, so the first call always runs the check. Example: a
		// call at t runs it, a call at t + 5000 ms returns false without running it, and a call at
		// t + 10001 ms runs it again.
		if (currentMillis - lastShakedownMillis > 1000 * 10) {
			lastShakedownMillis = currentMillis;

			final int response = nativeShakedown();
			success = response == 0;

			String result = "System agent shakedown test: "
					+ (success ? "ok" : "failed (" + response + ")");
		}

		return success;
	}

	public static byte[] readBytes(final InputStream inputStream) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Copies the entire stream into memory through StreamUtils; the stream is left open
			// for the caller to close.
			StreamUtils.copy(inputStream, bos, 0, 16192);
			return bos.toByteArray();
		} catch (InterruptedIOException e) {
			// The interrupt flag is set again before the interruption is reported as INTERRUPTED.
			Thread.currentThread().interrupt();
			throw new DRMAgentException("Interrupted while reading bytes", DRMError.INTERRUPTED);
		} catch (IOException e) {
			throw new DRMAgentException(e.getMessage(), DRMError.IO_ERROR, e);
		} catch (InterruptedException e) {
			throw new DRMAgentException("Interrupted while reading bytes", DRMError.INTERRUPTED, e);
		}
	}

	/**
	 * Resolves the last error discovered from the native layer.
	 * 
	 * @return error code of the last native layer error.
	 */
	public static int getLastError() {
		return nativeGetLastError();
	}

	/**
	 * This method is called from the native code to perform the HTTP requests as necessary.
	 */
	public static Object nativeMakeHttpRequestCallback(final String url, final String method,
			final String headers, final int nativeRequestType, final byte[] postData) {
		// Resolves the target URL from the thread's RequestContext, locks the cache entry for URL,
		// method and headers, then either serves the cached response or runs the request over
		// HttpURLConnection and may store the result. DRMAgentException never reaches native code
		// from here: failures come back as a response with the body cleared and mJNIError set.
		String fullUrl = url;
		HttpRequestCallbackResponse mResponse = new HttpRequestCallbackResponse();
		// HttpMethod.valueOf and the request-type lookup run before the try block, so an unknown
		// method name propagates as an exception instead of an error code.
		HttpMethod httpMethod = HttpMethod.valueOf(method);
		RequestType requestType = RequestType.getRequestTypeByInteger(nativeRequestType);

		String msg;
		try {
			if (DRMAgentLogger.isLoggableV()) {
				msg = String.format(
						"HTTP request callback invoked: url=%s method=%s nativeRequestType=%d", url,
						method, nativeRequestType);
				{
					String msgHeaders = String.format("Request headers: %s", headers);
				}
			}

			// check if we have an url override and replace fullURL with this
			RequestContext rc = getNativeHTTPRequestContext();
			// Example with overrideUrl X: with no redirects recorded, any other URL is replaced by
			// X; after a redirect to Y, the URL becomes Y even when native code asked for X.
			boolean pmpRequest = rc.overrideUrl != null;
			if (pmpRequest) {
				if (rc.hasRedirects()) {
					// get the last element
					String lastRedirectUrl = rc.redirectUrls.get(rc.redirectUrls.size() - 1);
					if (!lastRedirectUrl.equals(fullUrl)) {
						fullUrl = lastRedirectUrl;
					}
				}
				else if (!rc.overrideUrl.equals(fullUrl)) {
					msg = "URL override in place, replacing " + fullUrl + " with "
							+ rc.overrideUrl;
					fullUrl = rc.overrideUrl;
				}
			}

			// Either per-thread flag enables both lookup and storage; with both false the cache is
			// bypassed, but its lock is still taken.
			boolean enableCaching = httpCachingEnabled.get() || inMemoryCachingEnabled.get();

			// The key is built from the resolved URL, not the native one, so overridden requests
			// share entries with direct requests to the same URL.
			final String cacheKey = CacheStore.createKey(fullUrl, method, headers);

			// Wait until the cache entry can be locked.
			while (!CacheStore.tryLock(cacheKey)) {
				Thread.sleep(100);
			}

			try {
				/*
				 * Check if the cache store is available for use, if the resource is already present
				 * we skip the call to nativeHttpRequest
				 */
				boolean skipNativeHTTPRequest = false;

				if (enableCaching && CacheStore.isCached(cacheKey)) {
					msg = "Previously cached request found, retriving from store: " + fullUrl;

					CachedResponse cachedResponse = CacheStore.get(cacheKey);
					if (cachedResponse != null) {
						int bytesRead = cachedResponse.getLength();
						// A zero-length cached body leaves the buffer null and length 0 while
						// headers and response code are still served.
						if (bytesRead > 0) {
							mResponse.mResponseBodyByteBuffer = acquireByteBufferFromPool(bytesRead);
							mResponse.mResponseBodyByteBuffer.clear();

							InputStream is = cachedResponse.getInputStream();
							try {
								StreamUtils.readIntoBuffer(is, bytesRead,
										mResponse.mResponseBodyByteBuffer);
							} finally {
								is.close();
							}

							// clear followed by flip leaves position 0 and limit bytesRead, ready
							// for native code to read.
							mResponse.mResponseBodyByteBuffer.flip();
							mResponse.mResponseBodyLength = bytesRead;
						}

						mResponse.mResponseHeaders = cachedResponse.headers;
						mResponse.mResponseCode = cachedResponse.responseCode;
						// A null entry from get falls through to a live request even though
						// isCached reported a hit.
						skipNativeHTTPRequest = true;
					}
				}

				// Live path: the offline check, URL rewriting, header assembly, proxy and
				// connection setup happen in that order before connect.
				if (!skipNativeHTTPRequest) {
					// No caching, or entry not previously available, execute request

					if (AgentUtils.offlineMode) {
						throw new DRMAgentException("In offline mode, can not download data",
								DRMError.IO_HTTP_OFFLINE_MODE_ERROR);
					}

					// Convert request URI to java.net.URL
					URL outboundURL = new URL(fullUrl);

					if (AgentUtils.connectionHelper != null) {
						outboundURL = AgentUtils.connectionHelper.rewriteURL(requestType,
								outboundURL);
					}

					// This request type is rejected as NOT_SUPPORTED, which the handler below
					// reports as -44.
					if (requestType == RequestType.PLAYREADY_LICENSE_ACQUISITION) {
						throw new DRMAgentException("Not handled by new code - should be re-implemented",
								DRMError.NOT_SUPPORTED);
					}

					HttpRequest httpRequest = new HttpRequest(outboundURL);
					final HashMap<String, List<String>> headersMap = new HashMap<String, List<String>>();
					// Headers from the connection helper go in first; headers parsed from the
					// native header string then replace any with the same name.
					httpRequest.requestProperties = headersMap;

					// - Add default headers, if any
					if (AgentUtils.connectionHelper != null) {
						AgentUtils.connectionHelper.addHeaders(requestType, outboundURL,
								headersMap);
					}

					// - Add restored headers, if any
					addHeaders(headersMap, AgentUtils.parseHeaders(headers));

					// - Add proxy, if any
					if (AgentUtils.proxy != null) {
						msg = "Proxy enabled, will add to outbound request: "
								+ AgentUtils.proxy;
						httpRequest.proxy = AgentUtils.proxy;
					}

					// The connection comes from AgentUtils.nativeBridge; CLOCK_SYNCH then gets
					// fixed XML content-type and accept-all headers.
					HttpURLConnection con = AgentUtils.nativeBridge.openConnection(httpMethod, httpRequest);

					if (requestType == RequestType.CLOCK_SYNCH) {
						con.addRequestProperty("Content-Type", "application/xml");
						con.addRequestProperty("Accept", "*/*");
					}

					if (AgentUtils.connectionHelper != null) {
						AgentUtils.connectionHelper.setupClient(con, outboundURL);
					}

					try {
						// Interruption is checked before connecting and again after the response
						// code, so a pending interrupt becomes -44 without the body being read.
						if (Thread.currentThread().isInterrupted()) {
							throw new InterruptedException("Thread interrupted before http request");
						}

						con.connect();

						int responseCode;
						switch (httpMethod) {
							case GET:
							case HEAD:
								// no additional processing
								break;

							case POST:
								// POST bodies are written after connect; a null postData makes the
								// write throw, which lands in the generic handler as -44.
								writeOutboundData(con, postData);
								break;

							default:
								throw new IllegalStateException("Unhandled HTTP request type: "
										+ method);
						}

						// - execute the http request and inspect the response code
						long startAt = System.currentTimeMillis();
						// getResponseCode blocks until the status line arrives; startAt times this
						// wait plus the body read.
						responseCode = con.getResponseCode();
						{
							String msg1 = "Response: " + responseCode + " (%d ms)";
							msg1 = String.format(msg1, System.currentTimeMillis() - startAt);
						}

						if (Thread.currentThread().isInterrupted()) {
							throw new InterruptedException("Thread interrupted during http request");
						}

						if (AgentUtils.connectionHelper != null) {
							AgentUtils.connectionHelper.processHeaders(requestType, outboundURL,
									con.getHeaderFields());
						}

						// handle the response code
						switch (responseCode) {
							// Only 200 and 206 produce a body; for HEAD the body stays null while
							// headers and code are still set.
							case 200: // ok
							case 206: // ok, partial content
								mResponse.mResponseCode = responseCode;
								mResponse.mResponseHeaders = readHeaders(con);

								// - read the response body
								switch (httpMethod) {
									case HEAD:
										// no response body, we're done, just continue
										break;

									case GET:
									case POST:
										// CLOCK_SYNCH reads until end of stream, and every other
										// request reads up to Content-Length, so a response
										// without that header gets an empty body unless it is
										// CLOCK_SYNCH.
										if (requestType == RequestType.CLOCK_SYNCH) {
											readResponseForSecureTime(con, mResponse);
										}
										else {
											readResponse(con, mResponse);
										}
										break;

									default:
										throw new IllegalStateException(
												"Unhandled HTTP request type: " + method);
								}

								String resultLog = "Retrieved %d bytes in %d ms ";
								Object[] argList = new Object[] {
										mResponse.mResponseBodyLength,
										System.currentTimeMillis() - startAt };
								resultLog = String.format(resultLog, argList);

								// Only successful responses are stored, with the buffer already
								// positioned for reading; failures are never cached.
								if (enableCaching) {
									// Store response in local cache
									CacheStore.put(CacheStore.createEntry(cacheKey, method,
											mResponse.mResponseCode, mResponse.mResponseHeaders,
											mResponse.mResponseBodyLength,
											mResponse.mResponseBodyByteBuffer));
								}
								break;

							// The Location value is recorded in the thread's context and the whole
							// callback runs again for it, while this call keeps its cache lock and
							// open connection until the nested call returns; with an override in
							// place, the recorded location becomes the nested call's target.
							case 307: // redirect, follow the location header
							case 301: // moved permanently
							case 302: // moved temporarily
							case 303: // see other
								final String location = con.getHeaderField("Location");

								rc.redirectUrls.add(location);

								return nativeMakeHttpRequestCallback(location, method, headers,
										nativeRequestType, postData);

							// 401 and 500 map to IO_HTTP_ERROR and 404 to its own code, and any
							// unlisted code such as 403 or 304 also maps to IO_HTTP_ERROR; all of
							// them end as -49.
							case 401: // unauthorized
							case 500: // server error
								throw new DRMAgentException(
										"Error occurred while executing HTTP callback: "
												+ responseCode, DRMError.IO_HTTP_ERROR);

							case 404: // not found
								throw new DRMAgentException(
										"Error occurred while executing HTTP callback: "
												+ responseCode, DRMError.IO_HTTP_ERROR_NOT_FOUND);

							default:
								throw new DRMAgentException("Unhandled response code: "
										+ responseCode, DRMError.IO_HTTP_ERROR);
						}

					} finally {
						// Closes the connection whether the body was read or an exception was
						// thrown.
						AgentUtils.closeQuietly(con, null);
					}
				}
			} finally {
				// Released on every exit path, including redirects and failures, so threads
				// polling in tryLock can go on.
				CacheStore.unlock(cacheKey);
			}

		} catch (DRMAgentException e) {
			// Any pooled buffer goes back to the pool before the field is nulled, so a failed read
			// does not keep a buffer.
			msg = "Error while performing outbound HTTP request: " + e.getMessage();

			// Ensure response contents are cleared, as we cannot predict where
			// things failed
			mResponse.mResponseHeaders = null;
			mResponse.mResponseBodyLength = 0;

			if (mResponse.mResponseBodyByteBuffer != null) {
				ObjectPool.getByteBufferObjectPool().releaseObject(mResponse.mResponseBodyByteBuffer);
			}
			mResponse.mResponseBodyByteBuffer = null;

			// Map exception to connection error
			switch (e.getDRMError()) {
				case IO_HTTP_ERROR_NOT_FOUND:
					mResponse.mResponseCode = 404;
					mResponse.mJNIError = -49;
					break;

				case IO_HTTP_ERROR:
					mResponse.mJNIError = -49;
					break;

				case IO_HTTP_OFFLINE_MODE_ERROR:
					mResponse.mJNIError = -52;
					break;

				default:
					// Unexpected error, report general network error
					mResponse.mJNIError = -44;
					break;
			}

			return mResponse;

		} catch (Exception e) {
			// Non-DRM failures such as a malformed URL, an interrupted wait or an unhandled method
			// all become -44 after the same buffer cleanup.
			msg = "Error while performing outbound HTTP request: " + e.getMessage();

			// Ensure response contents are cleared, as we cannot predict where
			// things failed
			mResponse.mResponseHeaders = null;

			if (mResponse.mResponseBodyByteBuffer != null) {
				ObjectPool.getByteBufferObjectPool().releaseObject(mResponse.mResponseBodyByteBuffer);
			}
			mResponse.mResponseBodyByteBuffer = null;

			mResponse.mResponseBodyLength = 0;

			mResponse.mJNIError = -44;
		}

		return mResponse;
	}

	private static void writeOutboundData(final HttpURLConnection connection,
			final byte[] dataToPost) throws IOException {
		// Writes the whole array, then flushes and closes the stream; if the write throws, closing
		// is left to the connection close in the caller.
		OutputStream os = new BufferedOutputStream(connection.getOutputStream());
		os.write(dataToPost);
		os.flush();
		os.close();
	}

	@SuppressWarnings("all")
	private static RequestType resolveRequestType(final String soapAction) {
		if (soapAction
				.contains("http://schemas.microsoft.com/DRM/2007/03/protocols/JoinDomain")) {
			return RequestType.PLAYREADY_JOIN_DOMAIN;
		}
		else if (soapAction
				.contains("http://schemas.microsoft.com/DRM/2007/03/protocols/AcknowledgeLicense")) {
			return RequestType.PLAYREADY_LICENSE_ACKNOWLEDGEMENT;
		}
		else if (soapAction
				.contains("http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense")) {
			return RequestType.PLAYREADY_LICENSE_ACQUISITION;
		}
		else if (soapAction
				.contains("http://schemas.microsoft.com/DRM/2007/03/protocols/LeaveDomain")) {
			return RequestType.PLAYREADY_LEAVE_DOMAIN;
		}
		else if (soapAction.contains("http://go.microsoft.com/fwlink/?LinkId=110086")) {
			return RequestType.PLAYREADY_REVOCATION_LIST_RETRIEVAL;
		}

		return RequestType.UNKNOWN;
	}

	private static void addHeaders(final Map<String, List<String>> headers,
			final List<String[]> headersToAdd) {
		// Each pair contributes only its value at index 1, as a one-element list that replaces any
		// earlier value for the same name. The Host test is a case-sensitive prefix check, so Host
		// and Hostname are dropped but host is kept.
		for (String[] keyValuePair : headersToAdd) {
			// skip a host declaration
			if (!keyValuePair[0].startsWith("Host")) {
				headers.put(keyValuePair[0], Arrays.asList(keyValuePair[1]));
			}
		}
	}

	private static String readHeaders(final HttpURLConnection con) {
		// Example: fields {null: [HTTP/1.1 200 OK], Content-Type: [text/xml, x]} give
		// Content-Type: text/xml followed by CRLF, and a name with no values gets two double
		// quotes as its value; order follows the connection's map.
		Map<String, List<String>> headers = con.getHeaderFields();

		// Process all found headers - Convert to key/value pairs this to be
		// consistent with native code
		StringBuilder headersAsKeyValue = new StringBuilder();
		for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
			// Skip the status line header which has a null key: "HTTP xxx blah"
			// - only take the first header, we won't use duplicate headers, no
			// headers support compound values
			if (entry.getKey() != null) {
				headersAsKeyValue.append(entry.getKey()).append(": ");

				if (entry.getValue() != null && !entry.getValue().isEmpty()) {
					headersAsKeyValue.append(entry.getValue().get(0));
				}
				else {
					headersAsKeyValue.append("\"\"");
				}

				headersAsKeyValue.append("\r\n");
			}
		}

		if (DRMAgentLogger.isLoggableV()) {
			{
				String msg = "Found headers: " + headersAsKeyValue.toString();
			}
		}
		return headersAsKeyValue.toString();
	}

	/**
	 * Reads the body to end of stream without relying on Content-Length, then copies it into a
	 * pooled buffer requested with exactly that byte count.
	 */
	private static void readResponseForSecureTime(final HttpURLConnection con,
			HttpRequestCallbackResponse mResponse) throws InterruptedException {

		con.getContentLength();
		mResponse.mResponseBodyByteBuffer = null;
		mResponse.mResponseBodyLength = 0;

		// Errors map as follows: InterruptedException passes through, InterruptedIOException sets
		// the interrupt flag again and becomes INTERRUPTED, other IOExceptions become
		// IO_HTTP_ERROR, and anything else becomes IO_ERROR.
		try {
			InputStream inputStream = con.getInputStream();

			try {
				// get the response data
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// The count returned by copy is narrowed to int and used both as the requested
				// buffer capacity and as the body length.
				int bytesRead = (int) StreamUtils.copy(new BufferedInputStream(inputStream), bos,
						0, 1024);

				final ByteBuffer byteBuffer = acquireByteBufferFromPool(bytesRead);
				mResponse.mResponseBodyByteBuffer = byteBuffer;

				byteBuffer.clear();
				byteBuffer.put(bos.toByteArray());
				byteBuffer.flip();

				mResponse.mResponseBodyLength = bytesRead;
				bos.close();

			} finally {
				// quietly close the connection
				AgentUtils.closeQuietly(con, inputStream);
			}
		} catch (InterruptedException e) {
			throw e;
		} catch (InterruptedIOException e) {
			Thread.currentThread().interrupt();
			{
				String msg = "Interrupted while reading data: " + e.getMessage();
			}
			throw new DRMAgentException("Interrupted while reading data: " + e.getMessage(),
					DRMError.INTERRUPTED);
		} catch (IOException e) {
			{
				String msg = "Error while reading data: " + e.getMessage();
			}
			throw new DRMAgentException("Error while reading data", DRMError.IO_HTTP_ERROR, e);
		} catch (Exception e) {
			{
				String msg = "Error while reading data: " + e.getMessage();
			}
			throw new DRMAgentException("Error while reading data", DRMError.IO_ERROR);
		}
	}

	/**
	 * Sizes the pooled buffer from Content-Length and reads up to that many bytes; with zero or
	 * unknown length, where getContentLength returns -1, the body stays null and length 0 and the
	 * stream is never opened.
	 */
	private static void readResponse(final HttpURLConnection con,
			final HttpRequestCallbackResponse mResponse) throws InterruptedException {

		final int contentLength = con.getContentLength();
		mResponse.mResponseBodyByteBuffer = null;
		mResponse.mResponseBodyLength = 0;
		if (contentLength > 0) {
			try {
				InputStream inputStream = con.getInputStream();
				try {
					final ByteBuffer byteBuffer = acquireByteBufferFromPool(contentLength);
					mResponse.mResponseBodyByteBuffer = byteBuffer;
					byteBuffer.clear();

					final long bytesRead = StreamUtils.readIntoBuffer(
							new BufferedInputStream(inputStream), contentLength, byteBuffer);
					byteBuffer.flip();

					// The body length is the count reported by readIntoBuffer, narrowed to int;
					// error handling matches readResponseForSecureTime.
					mResponse.mResponseBodyLength = (int) bytesRead;

				} finally {
					// quietly close the connection
					AgentUtils.closeQuietly(con, inputStream);
				}

			} catch (InterruptedException e) {
				throw e;
			} catch (InterruptedIOException e) {
				Thread.currentThread().interrupt();
				{
					String msg = "Interrupted while reading data: " + e.getMessage();
				}
				throw new DRMAgentException("Interrupted while reading data",
						DRMError.INTERRUPTED);
			} catch (IOException e) {
				{
					String msg = "Error while reading data: " + e.getMessage();
				}
				throw new DRMAgentException("Error while reading data", DRMError.IO_HTTP_ERROR, e);
			} catch (Exception e) {
				{
					String msg = "Error while reading data: " + e.getMessage();
				}
				throw new DRMAgentException("Error while reading data", DRMError.IO_ERROR);
			}
		}
	}

	/**
	 * Does nothing for non-HLS content. For HLS, the downloaded playlist and the content's live
	 * flag go to its KeyExtensionManager, and any exception is caught so nothing reaches the
	 * native caller.
	 */
	public static void nativePlaylistDownloadedCallback(final Object content, final String uuid,
			final String base, final String playlistUrl, final String playlistData) {

		final DRMContentImpl impl = (DRMContentImpl) content;

		if (impl.isHlsFlag()) {
			try {
				String infoMsg = String.format(
						"Playlist downloaded: uuid=%s baseURL=%s url=%s", uuid, base, playlistUrl);
				{
					String msg = String.format("Playlist downloaded: playlist=%s", playlistData);
				}

				final KeyExtensionManager manager = impl.getKeyExtensionManager();
				impl.isHlsFlag();
				manager.handlePlaylist(uuid, base, playlistUrl, playlistData, impl.isLive());
			} catch (Exception e) {
				{
					String msg = "Error while handling downloaded playlist: " + e.getMessage();
				}
			}
		}

	}

	/**
	 * Resolves the key target against the playlist location and fetches key information on a
	 * worker thread, waiting at most 20 seconds; returns null for non-HLS content, on timeout, on
	 * interruption, or when the worker fails.
	 */
	public static Object nativeRetriveKeyInformation(final Object content, final String uuid,
			final String base, final String playlistUrl, final String target) {

		final DRMContentImpl impl = (DRMContentImpl) content;

		if (impl.isHlsFlag()) {
			{
				String msg = "Retrieving key information: uuid=" + uuid + " baseURL=" + base
						+ " url=" + playlistUrl + " target=" + target;
			}

			URI tmp = null;
			if (target.startsWith("http://") || target.startsWith("https://")) {
				// Target is a full or absolute URL
				tmp = URI.create(target);
			}
			else {
				URI relativePlaylistUrl;
				if (!base.equals(playlistUrl)) {
					// The parent playlist was a child retrieved from a master
					// playlist
					relativePlaylistUrl = URI.create(URI.create(base).resolve(".")
							.toString() + playlistUrl);
				}
				else {
					// Playlist was the parent
					relativePlaylistUrl = URI.create(base);
				}

				final String relativeJoin = relativePlaylistUrl.resolve(".").toString() + target;

				tmp = URI.create(relativeJoin);
			}

			final URI targetUrl = tmp;
			// Both sides exchange with a 20 s limit: the caller offers null and receives the
			// worker's value, and the worker offers its result and discards what it gets back.
			final Exchanger<KeyExtensionManager.KeyInformation> exchanger = new Exchanger<KeyExtensionManager.KeyInformation>();

			// The key lookup runs on its own thread so the caller can give up after 20 s. On
			// failure the worker hands over null first, so the caller is released at once instead
			// of waiting out the timeout. The worker waits at most 20 s for a caller that gave up.
			new Thread(new Runnable() {
				@Override
				public final void run() {
					final KeyExtensionManager.KeyInformation keyInfo;
					try {
						keyInfo = impl.getKeyExtensionManager().getKeyInformation(
								targetUrl.toString());
					} catch (Throwable t) {
						Exception failure;
						try {
							// hand over an empty result before reporting the failure
							exchanger.exchange(null, 20, TimeUnit.SECONDS);
							// For an Exception, the rethrow lands in the catch below, so the
							// original failure is what gets logged; if the exchange itself timed
							// out or was interrupted, that exception is logged instead.
							throw t;
						} catch (Exception e) {
							failure = e;
						}
						{
							String msg = "Error occurred during key information retrieval: "
									+ failure.getMessage();
						}
						return;
					}
					try {
						exchanger.exchange(keyInfo, 20, TimeUnit.SECONDS);
					} catch (Exception e) {
						{
							String msg = "Error occurred during key information retrieval: "
									+ e.getMessage();
						}
					}
				}
			}).start();

			try {
				// A null here means the worker produced or handed over null, the 20 s limit
				// passed, or this thread was interrupted.
				return exchanger.exchange(null, 20, TimeUnit.SECONDS);
			} catch (Exception e) {
				{
					String msg = "Error occurred while waiting for key information: "
							+ e.getMessage();
				}
				return null;
			}
		}

		return null;
	}

	/**
	 * Serves cached data to native code. For HLS playlists it either writes a new top-level
	 * playlist from the user's download request or returns a cached child playlist; for everything
	 * else it returns the cached entry for the URL and byte offset, waiting about 10 s if another
	 * thread holds that entry's lock. Any exception yields null.
	 */
	public static byte[] nativeHttpRetrieveCachedData(final Object content, final String uuid,
			final String mediaURL, final long startPos, final long endPos) {

		byte[] result = null;

		try {
			final URI url = URI.create(mediaURL);
			final DRMContentImpl impl = (DRMContentImpl) content;

			// Playlist handling needs both the HLS format and a URL path ending in m3u8; a query
			// string does not interfere because only the path is tested.
			if (impl.getDRMContentFormat() == DRMContentFormat.HTTP_LIVE_STREAMING
					&& url.getPath().endsWith("m3u8")) {

				// We are retrieving a playlist
				final MediaManifest2 mediaManifest = (MediaManifest2) impl.getMediaManifest();
				final HlsPlaylist2 levelPlaylist = mediaManifest.getPlaylist();

				// uuid equal to mediaURL marks the top-level request; when the manifest playlist
				// is not a variant, a playlist is written containing only the tracks the user
				// chose.
				if (uuid.equals(mediaURL) && !levelPlaylist.variant) {
					// We are retrieving a Video playlist, generate playlist
					// based on what was downloaded by the user
					final DRMContent.DownloadAndPlayRequest downloadRequest = impl
							.getDownloadAndPlayRequest();

					PlaylistWriter playlistWriter = new PlaylistWriter();
					playlistWriter.init(url.toURL(), 1000);
					playlistWriter.setVersion(4);

					List<HlsPlaylist2> renditions = levelPlaylist.getRenditions();

					// One HlsPlaylist2 carries every entry, and its tagLine is set again before
					// each add.
					HlsPlaylist2 entryPlaylist = new HlsPlaylist2(levelPlaylist.getSource(),
							levelPlaylist.playlistText);

					// Sub title tracks
					for (final DRMContent.SubtitleTrack track : downloadRequest.mSubtitleTracks) {
						// For each chosen subtitle track the first matching subtitle rendition is
						// added under group subs; a chosen track with no match adds nothing.
						for (final HlsPlaylist2 subTrack : renditions) {
							if (subTrack.getMediaType() == HlsTrackType.SUBTITLES
									&& SubtitleTrackHelper.isSame(subTrack.getSubtitleTrack(), track)) {
								entryPlaylist.tagLine = rewritePlayListTag(subTrack, "SUBTITLES",
										"subs");
								playlistWriter.addMedia(entryPlaylist);
								break;
							}
						}
					}

					// Audio tracks
					for (final DRMContent.AudioTrack track : downloadRequest.mAudioTracks) {
						// Same matching for audio: the first matching audio rendition per chosen
						// track is added under group audio.
						for (final HlsPlaylist2 audioTrack : renditions) {
							if (audioTrack.getMediaType() == HlsTrackType.AUDIO
									&& AudioTrackHelper.isSame(audioTrack.getAudioTrack(), track)) {
								entryPlaylist.tagLine = rewritePlayListTag(audioTrack, "AUDIO",
										"audio");
								playlistWriter.addMedia(entryPlaylist);
								break;
							}
						}
					}

					// Top-level video playlist
					{
						// Example: bandwidth 800000, one chosen audio track, no subtitles and a
						// remaining RESOLUTION attribute give
						// #EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=800000,AUDIO="audio",RESOLUTION=<stored
						// value>. The group ids subs and audio match those written by
						// rewritePlayListTag, which links the stream to its renditions.
						final HlsPlaylist2 qualityLevel = levelPlaylist
								.findVariant(downloadRequest.mVideoQualityLevel);
						final Map<String, HlsPlaylist2.Attribute> attrs = qualityLevel
								.getAttributes();
						final StringBuilder newTagLine = new StringBuilder(
								"#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=");
						newTagLine.append(qualityLevel.getBandwidth());

						if (!downloadRequest.mSubtitleTracks.isEmpty()) {
							newTagLine.append(",SUBTITLES=\"subs\"");
						}
						if (!downloadRequest.mAudioTracks.isEmpty()) {
							newTagLine.append(",AUDIO=\"audio\"");
						}

						// Group, selection and rendition-reference attributes are left out because
						// the group links were written above; every other attribute is copied with
						// its stored value in map order.
						for (Iterator<Map.Entry<String, HlsPlaylist2.Attribute>> iterator = attrs
								.entrySet().iterator(); iterator.hasNext();) {
							Map.Entry<String, HlsPlaylist2.Attribute> entry = iterator.next();
							if ("GROUP-ID".equals(entry.getKey())) {
								continue;
							}
							else if ("AUTOSELECT".equals(entry.getKey())) {
								continue;
							}
							else if ("DEFAULT".equals(entry.getKey())) {
								continue;
							}
							else if ("SUBTITLES".equals(entry.getKey())) {
								continue;
							}
							else if ("AUDIO".equals(entry.getKey())) {
								continue;
							}
							newTagLine.append(',');
							newTagLine.append(entry.getKey());
							newTagLine.append('=');
							newTagLine.append(entry.getValue().value);
						}

						entryPlaylist.tagLine = newTagLine.toString();
						entryPlaylist.setUriString(qualityLevel.getUriString());

						// Export to data stream
						playlistWriter.addStream(entryPlaylist);
					}

					result = playlistWriter.toByteArray();

					Assertions.checkArgument(result != null);
					Assertions.checkArgument(result.length > 0);

					if (DRMAgentLogger.isLoggableV()) {
						{
							String msg = "NEX-Playlist: " + new String(result);
						}
					}

					return result;
				}
				else {
					// We are retrieving child playlist
					final String cacheDifferentiator = createDifferentiator(impl, uuid, mediaURL);
					final String cacheKey = CacheStore.createKey(uuid, cacheDifferentiator, null);

					CachedResponse cr = CacheStore.get(cacheKey);
					if (cr != null) {
						result = cr.getBytes();

						{
							String msg = "NEX-Playlist-Content: value=" + url;
						}
						// return
						return result;
					}
				}
			}

			{
				String msg = "NEX-Key-Request uri=" + url + " uuid=" + uuid + " startPos="
						+ startPos + " endPos=" + endPos;
			}

			final String cacheDifferentiator = createDifferentiator(impl, uuid, mediaURL);
			final String cacheKey;
			// Ranged requests get the start offset appended, so differentiator U with startPos
			// 4096 gives U@4096, while -1 means the whole resource.
			if (startPos != -1) {
				cacheKey = CacheStore.createKey(uuid, cacheDifferentiator + "@" + startPos, null);
			}
			else {
				cacheKey = CacheStore.createKey(uuid, cacheDifferentiator, null);
			}

			// A successful tryLock means no fetch is in progress, so the lock is dropped at once
			// and the cache read below goes ahead without waiting.
			if (CacheStore.tryLock(cacheKey)) {
				// Nobody else is retrieving this entry, release the lock again
				CacheStore.unlock(cacheKey);

			}
			else {
				// The entry is being retrieved elsewhere, wait for it to become available
				boolean available = false;
				// Polls every 200 ms, testing the counter after each sleep, so the loop gives up
				// after 51 sleeps, about 10.2 s, with counter ending at -1.
				int counter = 50;
				while (!available) {
					try {
						Thread.sleep(200);
						available = CacheStore.isCached(cacheKey);
					} catch (InterruptedException e) {
						String msg = "Interrupted while waiting for cached entry" + e.getMessage();
						// The rethrown interruption reaches the outer handler, which returns null.
						throw e;
					}

					if (available || counter-- <= 0) {
						break;
					}
				}

				String msg = "Content is no" + (available ? "w" : "t")
						+ " cached after waiting for %d ms. ";
				msg = String.format(msg, 10000 - (counter * 200));

				if (!available) {
					CacheStore.isCached(cacheKey);
				}
			}

			// Read whether or not the wait succeeded; a missing entry gives null.
			final CachedResponse cr = CacheStore.get(cacheKey);
			if (cr != null) {
				result = cr.getBytes();

				{
					String msg = "NEX-Chunk-Content: value=" + url;
				}
			}
			else {
				{
					String msg = "NEX-Chunk-Content: value=" + url;
				}
			}

		} catch (Exception e) {
			{
				String msg = "Error while attempting to retrieve cached data: " + e.getMessage();
			}
			return null;
		}
		return result;
	}

	/**
	 * Builds an EXT-X-MEDIA tag with the given TYPE and GROUP-ID, followed by the rendition's
	 * other attributes in map order, leaving out the original GROUP-ID, TYPE, DEFAULT and
	 * AUTOSELECT. Example: type AUDIO, group audio and attributes NAME and LANGUAGE give
	 * #EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="audio",NAME=<value>,LANGUAGE=<value>.
	 */
	private static String rewritePlayListTag(final HlsPlaylist2 playlist, final String type,
			final String groupId) {
		final Map<String, HlsPlaylist2.Attribute> attributes = playlist.getAttributes();
		final StringBuilder sb = new StringBuilder();

		sb.append("#EXT-X-MEDIA:TYPE=").append(type).append(",GROUP-ID=\"").append(groupId)
				.append("\"");

		for (Iterator<Map.Entry<String, HlsPlaylist2.Attribute>> iterator = attributes.entrySet()
				.iterator(); iterator.hasNext();) {
			final Map.Entry<String, HlsPlaylist2.Attribute> entry = iterator.next();

			if ("GROUP-ID".equals(entry.getKey())) {
				continue;
			}
			else if ("AUTOSELECT".equals(entry.getKey())) {
				continue;
			}
			else if ("DEFAULT".equals(entry.getKey())) {
				continue;
			}
			else if ("TYPE".equals(entry.getKey())) {
				continue;
			}

			sb.append(',');
			sb.append(entry.getKey());
			sb.append('=');
			sb.append(entry.getValue().value);
		}

		return sb.toString();
	}

	private static String createDifferentiator(final DRMContentImpl impl, final String uuid,
			final String mediaURL) {
		String result;
		final String mediaURLLowerCase = mediaURL.toLowerCase();

		if (uuid.equals(mediaURL)) {
			// Likely a format which is not segmented, or a playlist
			if (mediaURLLowerCase.contains(".ism/manifest")) {
				result = "MEDIA-DESCRIPTOR";
			}
			else {
				// No cache
				result = null;
			}
		}
		else {
			// Should only be necessary to handle content formats that are not
			// segemnted
			if (impl != null && impl.getDRMContentFormat() == DRMContentFormat.HTTP_LIVE_STREAMING) {
				result = mediaURL;
			}
			else if (mediaURLLowerCase.contains(".m3u8")) {
				result = mediaURL;
			}
			else if (mediaURLLowerCase.contains(".ts")) {
				result = mediaURL;
			}
			else if (mediaURLLowerCase.contains(".aac")) {
				result = mediaURL;
			}
			else if (mediaURLLowerCase.contains(".webvtt")) {
				result = mediaURL;
			}
			else if (mediaURLLowerCase.contains(".vtt")) {
				result = mediaURL;
			}
			else {
				result = "GET: " + mediaURL;
			}
		}

		return result;
	}

	/**
	 * Stores the bytes under a key built from base and the differentiator, without any byte
	 * offset, as a 200 response with an empty method and null headers; exceptions are caught, and
	 * the return value is always null.
	 */
	public static String nativeHttpStoreCachedData(final String base, final String mediaURL,
			final long startPos, final long endPos, final long byteCount, final byte[] bytes) {

		try {
			{
				String msg = "NEX-Key-Store uri=" + mediaURL + " uuid=" + base + " startPos="
						+ startPos + " endPos=" + endPos + " byteCount=" + byteCount
						+ " length=" + bytes.length;
			}
			String cacheDifferentiator = createDifferentiator(null, base, mediaURL);
			String cacheKey = CacheStore.createKey(base, cacheDifferentiator, null);

			CacheStore.put(CacheStore.createEntryFromBytes(cacheKey, "", 200, null, bytes.length,
					bytes));

		} catch (Exception e) {

			{
				String msg = "Error while attempting to retrieve cached data: " + e.getMessage();
			}
		}

		return null;
	}

	/**
	 * Builds diagnostic strings only when verbose logging is enabled; it changes no state and
	 * catches any exception.
	 */
	public static void nativeReportDownload(final String url, final String badUrl,
			final int state, final int errorCode, final String headers,
			final long contentLength, final int bytesDownloaded, final int bytesToDownload, final long triesCount,
			final int allowSwitchToReuseConnection) {
		try {

			if (DRMAgentLogger.isLoggableV()) {
				{
					String msg1 = "dlprog: url: " + url;
				}
				{
					String msg1 = "dlprog: badURL: " + badUrl;
				}
				{
					String msg1 = "dlprog: state: " + state;
				}
				{
					String msg1 = "dlprog: errorCode: " + errorCode;
				}
				{
					String msg1 = "dlprog: headers: " + headers;
				}
				{
					String msg1 = "dlprog: contlen: " + contentLength;
				}
				{
					String msg1 = "dlprog: triesCount: " + triesCount;
				}
				{
					String msg1 = "dlprog: bytes_downloaded: " + bytesDownloaded;
				}
				{
					String msg1 = "dlprog: bytes_to_download: " + bytesToDownload;
				}
				{
					String msg1 = "dlprog: bytes_switchReuseConn: " + allowSwitchToReuseConnection;
				}
			}

		} catch (Exception e) {
			{
				String msg = "Error while creating download event: " + e.getMessage();
			}
		}
	}

	/**
	 * Sets the HTTP request context associated with the current executing thread.
	 * 
	 * @param context
	 *            HTTP request context associated with the current executing thread.
	 * 
	 * @see DRMAgentNativeBridge#nativeMakeHttpRequestCallback
	 */
	public static void setNativeHTTPRequestContext(RequestContext context) {
		// Installing a new context also drops any recorded redirects, since the callback only ever
		// appends to the list of the context currently installed.
		requestContext.set(context);
	}

	/**
	 * Returns the HTTP request context associated with the current executing thread.
	 * 
	 * @return HTTP request context associated with the current executing thread.
	 */
	public static RequestContext getNativeHTTPRequestContext() {
		// On a thread's first use this returns a newly created context, so it is non-null unless
		// null was set explicitly.
		return requestContext.get();
	}

	/**
	 * Enables HTTP caching for this thread.
	 */
	public static void enableHTTPCachingForThread() {
		httpCachingEnabled.set(Boolean.TRUE);
	}

	/**
	 * Disables HTTP caching for this thread.
	 */
	public static void disableHTTPCachingForThread() {
		httpCachingEnabled.set(Boolean.FALSE);
	}

	/**
	 * memoryInfo must have been supplied by this or an earlier call, because the memory lines
	 * below read its fields.
	 */
	public static void printVersionInfo(final ActivityManager.MemoryInfo memInfo) {
		if (memInfo != null) {
			DRMAgentNativeBridge.memoryInfo = memInfo;
		}

		final DRMAgentVersionInfo version = DRMAgent.DRMAgentFactory.getDRMVersion();

		String cpuinfo = readCPUInfo();
		String cpumodelinfo;
		{
			// The model name field is preferred, with Processor as the fallback.
			cpumodelinfo = getCPUInfoField(cpuinfo, "model name");
			if (cpumodelinfo == null) {
				cpumodelinfo = getCPUInfoField(cpuinfo, "Processor");
			}

			if (getCPUInfoField(cpuinfo, "vendor_id") == null) {
				getCPUInfoField(cpuinfo, "Hardware");
			}
		}
		{
			String drmapi = "||     API Version:          v" + version.getAPIVersion()
					+ " built on " + version.getAPIBuildDate();
		}
		{
			String deviceinfo = "||     Platform Information: " + android.os.Build.MODEL + "/"
					+ android.os.Build.PRODUCT + "/" + android.os.Build.VERSION.SDK_INT + "/"
					+ android.os.Build.MANUFACTURER;
		}
		{
			String osinfo = "||     OS Information:       " + android.os.Build.VERSION.RELEASE
					+ " (" + Build.VERSION.SDK_INT + ") - " + System.getProperty("os.name") + "/"
					+ System.getProperty("os.version") + "/" + System.getProperty("os.arch");
		}
		{
			String memory = AgentUtils.formatByteSize(DRMAgentNativeBridge.memoryInfo.availMem)
					+ "/" + getTotalMemoryAvailable(DRMAgentNativeBridge.memoryInfo);
		}
		{
			String memoryThreshold = AgentUtils.formatByteSize(DRMAgentNativeBridge.memoryInfo.threshold)
					+ "/" + (DRMAgentNativeBridge.memoryInfo.lowMemory ? "yes" : "no");
		}
	}

	/**
	 * Requires a prior initialize, since it reads radInfo and coreAgentInfo; a value of -1 in
	 * generationDate or type marks that field as absent and skips its line.
	 */
	public static void printMiscellaneousInfo() {
		{
			String coreagent = "||     CoreAgent Version:    " + coreAgentInfo.getVersion();
		}
		{
			final String coreagentbuilddate = "||     CoreAgent Build Date: "
					+ coreAgentInfo.getBuildDate();
		}
		{
			if (radInfo.generationDate != -1) {
				final String radgenerationdate = "||     RAD Generation Date:  "
						+ radInfo.getGenerationDate();
			}
		}
		{
			final String radexpirationdate = "||     RAD Expiration Date:  "
					+ radInfo.getExpirationDate();
		}
		{
			if (radInfo.type != -1) {
				final String radtype = "||     RAD Type:             " + radInfo.type;
			}
		}
	}

	/**
	 * totalMem exists only from API 16, so older platforms report Not Available and the field is
	 * read in a separate method.
	 */
	private static String getTotalMemoryAvailable(final ActivityManager.MemoryInfo memInfo) {
		if (Build.VERSION.SDK_INT < 16) {
			return "Not Available";
		}
		else {
			return getTotalMemoryCompatV16(memInfo);
		}
	}

	private static String getTotalMemoryCompatV16(final ActivityManager.MemoryInfo memInfo) {
		// API 16+
		return AgentUtils.formatByteSize(memInfo.totalMem);
	}

	/**
	 * Returns the whole file with every line ending in a newline, or an empty string when the file
	 * is missing; a read error keeps what was read so far, while an interrupted read raises
	 * INTERRUPTED.
	 */
	private static String readCPUInfo() {
		String cpuinfo = "";
		if (new File("/proc/cpuinfo").exists()) {
			try {
				BufferedReader br = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
				try {
					String aLine;
					while ((aLine = br.readLine()) != null) {
						cpuinfo += aLine + "\n";
					}
				} finally {
					br.close();
				}
			} catch (InterruptedIOException e) {
				Thread.currentThread().interrupt();
				{
					String msg = "Interrupted while extracting CPU information: " + e.getMessage();
				}
				throw new DRMAgentException(
						"Interrupted while extracting CPU information: " + e.getMessage(),
						DRMError.INTERRUPTED);
			} catch (IOException e) {
				{
					String msg = "Error while extracting CPU information: " + e.getMessage();
				}
			}
		}
		return cpuinfo;
	}

	/**
	 * Searches for the field followed by tab, colon and space anywhere, then for newline, field,
	 * colon and space, and returns the rest of that line or null; for example the line model
	 * name<TAB>: X1 yields X1. Finding the line end relies on readCPUInfo ending every line with a
	 * newline.
	 */
	private static String getCPUInfoField(String cpuinfo, final String field) {
		final String key = field + "\t: ";
		int startIndex = cpuinfo.indexOf(key);
		if (startIndex < 0) {
			final String key2 = "\n" + field + ": ";
			startIndex = cpuinfo.indexOf(key2);
			if (startIndex < 0) {
				return null;
			}
			startIndex += key2.length();
		}
		else {
			startIndex += key.length();
		}
		int line_end_pos = cpuinfo.indexOf("\n", startIndex);
		return cpuinfo.substring(startIndex, line_end_pos);
	}

	/**
	 * Enables in-memory HTTP caching for this thread.
	 */
	public static void enableInMemoryHTTPCachingForThread() {
		inMemoryCachingEnabled.set(Boolean.TRUE);
	}

	/**
	 * Disables in-memory HTTP caching for this thread.
	 */
	public static void disableInMemoryHTTPCachingForThread() {
		inMemoryCachingEnabled.set(Boolean.FALSE);
	}

	/**
	 * Enable or disable native logging.
	 * 
	 * @param enable
	 *            enable native logging if true, disable if false.
	 */
	public static void enableNativeLogging(final boolean enable) {
		nativeEnableNativeLogging(enable);
	}

	/**
	 * This method is called from the native code to store native log events.
	 * 
	 * @param level
	 *            The log level of the event.
	 * @param tag
	 *            The TAG or facility of the log event which created this event.
	 * @param message
	 *            The message of the log event.
	 */
	public static void storeNativeLogEvent(final int level, final String tag, final String message) {
		AgentUtils.logNativeEvent(level, tag, message);
	}

	/**
	 * Counterpart of acquireByteBufferFromPool; the callback's failure paths return their buffers
	 * through the same pool.
	 */
	public static void returnByteBufferToPool(final ByteBuffer byteBuffer) {
		ObjectPool.getByteBufferObjectPool().releaseObject(byteBuffer);
	}

	/**
	 * The capacity is boxed as the pool's acquisition key; every caller here clears the buffer
	 * before writing into it.
	 */
	public static ByteBuffer acquireByteBufferFromPool(final int requiredCapacity) {
		return ObjectPool.getByteBufferObjectPool().acquireObject(Integer.valueOf(requiredCapacity));
	}

	public static native ByteBuffer createByteBuffer(int sizeInBytes);

	public static native void releaseByteBuffer(ByteBuffer byteBuffer);

	/**
	 * Resolves a DAAND context handle.
	 * 
	 * @return a DAAND context handle
	 */
	public static native long nativeResolveDaandContextHandle();

	public static native void free(long context);

	private static native int nativeIsTimeTrusted();

	private static native int nativeDatabaseStoreCleanup();

	private static native int nativeDatabaseStoreReset();

	private static native byte[] nativeGetPlayReadyDeviceID();

	private static native DomainInformation[] nativeDomainsGetInfo(final long handle);

	private static native GenerateJoinDomainChallengeResponse nativeGenerateJoinDomainChallenge(
			final long handle, final InputStream domainAccountID, final int revision,
			final String serviceID, final String accountID);

	private static native GenerateLeaveDomainChallengeResponse nativeGenerateLeaveDomainChallenge(
			final long handle, final byte[] domainID, final byte[] domainCert);

	private static native int nativeVerifyRootDetectionSupportFeature(final long handle);

	private static native int nativeShakedown();

	private static native int nativeEnableNativeLogging(final boolean enable);

	/**
	 * Positions must match the call in initialize: the third slot receives the device manufacturer
	 * and the sixth the application context.
	 */
	private static native long nativeInitializeAgent(String localStatePath,
			String applicationPath, String jniLibraryVersion, String configData,
			String applicationId, Context javaHttpHandle, int logLevel, byte[] syncData,
			boolean pkiTrusted, RADInfo decodedRADInfo, CoreAgentInfo agentInfo);

	private static native int nativeUninitializeAgent(long handle);

	private static native int nativeLoadPkiCredentials(final byte[] data, final int len,
			final int mode, final String basePath);

	/**
	 * installLicense supplies, in order, the handle, license stream, revision, request-type
	 * ordinal, custom data, join-domain friendly name and response holder.
	 */
	private static native int nativeInstallDrmData(final long handle, final InputStream drmData,
			final int drmDataSize, final int requestType, final String requestKey,
			final String customData, NativeInstallLicenseResponseHolder holder);

	/**
	 * Get details about the last error encountered by the native layer.
	 * 
	 * @return integer value of the last native error
	 */
	private static native int nativeGetLastError();

	/**
	 * Receives the zero-based output value computed by setAVOutputState.
	 */
	private static native int nativeSetAVOutputState(final int outputType, final boolean flag);
}
