package com.obmelia.drm.android.reference;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Pair;

import com.obmelia.drm.android.reference.tools.DRMLogProvider;
import com.obmelia.drmagent.DRMAgent;
import com.obmelia.drmagent.DRMAgentConfiguration;
import com.obmelia.drmagent.DRMAgentException;
import com.obmelia.drmagent.DRMAgentVersionInfo;
import com.obmelia.drmagent.DRMCallbackListener;
import com.obmelia.drmagent.DRMContent;
import com.obmelia.drmagent.DRMContentFormat;
import com.obmelia.drmagent.DRMScheme;
import com.obmelia.drmagent.HDMIControl;
import com.obmelia.drmagent.PKIType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Static facade over the DRM Agent singleton. Every component that needs the agent (activities,
 * download service, loaders) goes through this class, which builds the agent configuration from the
 * application preferences and counts the initialize/uninitialize pairs, so the agent is only
 * uninitialized when its last user lets it go.
 */
public class DRMAgentDelegate {

	private static final String TAG = "DRMAgentDelegate";

	/**
	 * Raw resource ids of the PlayReady model key and certificate, assigned by the application.
	 */
	public interface CertificateProvider {
		public int getPRPrivateKey();

		public int getPRCertificate();
	}

	/**
	 * Told when the agent is uninitialized, so holders of the instance drop it.
	 */
	public interface DRMAgentLifecycleListener {
		public void destroyed();
	}

	public static CertificateProvider sCertificateProvider;

	private static DRMAgent sDRMAgent;
	private static int sReferenceCount = 0;
	private static String sSelectedMediaPlayer;
	private static int sRuntimeActivationDataResourceId;
	private static boolean sOfflineMode = false;

	private static final List<DRMAgentLifecycleListener> sLifecycleListeners = new CopyOnWriteArrayList<DRMAgentLifecycleListener>();
	private static final List<DRMCallbackListener> sDRMCallbackListeners = new CopyOnWriteArrayList<DRMCallbackListener>();

	private static HDMIBroadcastReceiver sHDMIBroadcastReceiver;

	private DRMAgentDelegate() {
	}

	/**
	 * The version of the agent API; needs no initialized agent.
	 */
	public static DRMAgentVersionInfo getDRMAgentVersionInfo() {
		return DRMAgent.DRMAgentFactory.getDRMVersion();
	}

	/**
	 * Name of the player engine handed to the agent configuration, e.g. "EXOPLAYER".
	 */
	public static void setSelectedMediaPlayer(String mediaPlayer) {
		sSelectedMediaPlayer = mediaPlayer;
	}

	/**
	 * Raw resource id of the runtime activation data; 0 when the resource does not exist. The data
	 * is read each time the agent is initialized.
	 */
	public static void setRuntimeActivationData(int rawResourceId) {
		sRuntimeActivationDataResourceId = rawResourceId;
	}

	/**
	 * Initializes the agent if needed and takes one reference on it; each successful call must be
	 * paired with {@link #uninitialize()}.
	 *
	 * @throws DRMAgentException when the agent refuses the initialization (e.g. no valid activation
	 *             data)
	 */
	public static synchronized DRMAgent initialize(Context context) throws DRMAgentException {
		DRMAgent drmAgent = getDRMAgentInstance(context);
		sReferenceCount++;
		return drmAgent;
	}

	/**
	 * Returns the initialized agent, initializing it first when there is none. Takes no reference.
	 *
	 * @throws DRMAgentException when the agent refuses the initialization
	 */
	public static synchronized DRMAgent getDRMAgentInstance(Context context) throws DRMAgentException {
		if (sDRMAgent == null || !sDRMAgent.isInitialized()) {
			Log.d(TAG, "Initializing the DRM Agent");
			DRMAgentConfiguration configuration = createConfiguration(context);
			DRMAgent.DRMAgentFactory.setLogCallback(DRMLogProvider.getInstance(), configuration.getLogLevel());
			sDRMAgent = DRMAgent.DRMAgentFactory.getInstance(context.getApplicationContext(), configuration);
			for (DRMCallbackListener listener : sDRMCallbackListeners) {
				sDRMAgent.addDRMCallbackListener(listener);
			}
		}
		return sDRMAgent;
	}

	/**
	 * Drops one reference; the last one uninitializes the agent after telling the lifecycle
	 * listeners. Without a reference (an initialization that failed) nothing happens.
	 */
	public static synchronized void uninitialize() {
		if (sReferenceCount == 0) {
			return;
		}
		sReferenceCount--;
		if (sReferenceCount == 0 && sDRMAgent != null) {
			for (DRMAgentLifecycleListener listener : sLifecycleListeners) {
				listener.destroyed();
			}
			if (sDRMAgent.isInitialized()) {
				sDRMAgent.uninitialize();
			}
			sDRMAgent = null;
		}
	}

	public static DRMContent getDRMContent(Context context, URI uri, DRMContentFormat drmContentFormat, DRMScheme drmScheme)
			throws DRMAgentException {
		return getDRMAgentInstance(context).getDRMContent(uri, drmContentFormat, drmScheme);
	}

	/**
	 * Applies to the running agent at once and to every later initialization.
	 */
	public static synchronized void setOfflineMode(boolean offlineMode) {
		sOfflineMode = offlineMode;
		if (sDRMAgent != null && sDRMAgent.isInitialized()) {
			sDRMAgent.getDRMAgentConfiguration().setOfflineMode(offlineMode);
		}
	}

	public static void addDRMAgentLifecycleListener(DRMAgentLifecycleListener listener) {
		sLifecycleListeners.add(listener);
	}

	public static void removeDRMAgentLifecycleListener(DRMAgentLifecycleListener listener) {
		sLifecycleListeners.remove(listener);
	}

	/**
	 * The listener is handed to the running agent and to every agent initialized later.
	 */
	public static synchronized void addDRMCallbackListener(DRMCallbackListener listener) {
		sDRMCallbackListeners.add(listener);
		if (sDRMAgent != null) {
			sDRMAgent.addDRMCallbackListener(listener);
		}
	}

	public static synchronized void removeDRMCallbackListener(DRMCallbackListener listener) {
		sDRMCallbackListeners.remove(listener);
		if (sDRMAgent != null) {
			sDRMAgent.removeDRMCallbackListener(listener);
		}
	}

	/**
	 * Listens to HDMI plug events for as long as a screen plays; on a plug the HDMI control of the
	 * preferences is applied to the agent.
	 */
	public static synchronized void addHDMIBroadcastReceiver(Context context) {
		if (sHDMIBroadcastReceiver == null) {
			sHDMIBroadcastReceiver = new HDMIBroadcastReceiver();
			context.getApplicationContext().registerReceiver(sHDMIBroadcastReceiver,
					new IntentFilter(HDMIBroadcastReceiver.ACTION_HDMI_PLUGGED));
		}
	}

	public static synchronized void removeHDMIBroadcastReceiver(Context context) {
		if (sHDMIBroadcastReceiver != null) {
			context.getApplicationContext().unregisterReceiver(sHDMIBroadcastReceiver);
			sHDMIBroadcastReceiver = null;
		}
	}

	private static class HDMIBroadcastReceiver extends BroadcastReceiver {
		static final String ACTION_HDMI_PLUGGED = "android.intent.action.HDMI_PLUGGED";

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean plugged = intent.getBooleanExtra("state", false);
			Log.d(TAG, "HDMI " + (plugged ? "plugged" : "unplugged"));
			synchronized (DRMAgentDelegate.class) {
				if (plugged && sDRMAgent != null && sDRMAgent.isInitialized()) {
					SharedPreferences preferences = context.getSharedPreferences(Constants.PREFERENCES_FILENAME, Context.MODE_PRIVATE);
					sDRMAgent.setHDMIControl(HDMIControl.values()[preferences.getInt(Constants.PREFERENCES_HDMI_SETTING, 0)]);
				}
			}
		}
	}

	/**
	 * The configuration: user agent, the preferences that concern the agent, the offline mode, the
	 * player engine, the activation data and the PKI of the certificate provider.
	 */
	private static DRMAgentConfiguration createConfiguration(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(Constants.PREFERENCES_FILENAME, Context.MODE_PRIVATE);

		DRMAgentConfiguration configuration = new DRMAgentConfiguration();
		configuration.setUserAgent(Constants.CONFIGURATION_DRM_AGENT_USER_STRING);
		configuration.setHttpsTrustAllSSLCertificates(preferences.getBoolean(Constants.PREFERENCES_HTTPS_CLIENT_TRUST_ALL_CERTS, false));
		configuration.setUseHeadlessHLS(preferences.getBoolean(Constants.PREFERENCES_USE_HEADLESS_HLS, false));
		configuration.setOfflineMode(sOfflineMode);
		configuration.setMediaPlayer(sSelectedMediaPlayer);

		if (sRuntimeActivationDataResourceId != 0) {
			try {
				configuration.setRuntimeActivationData(readRawResource(context, sRuntimeActivationDataResourceId));
			} catch (IOException e) {
				Log.e(TAG, "Error reading the runtime activation data: " + e.getMessage(), e);
			}
		} else {
			Log.w(TAG, "No runtime activation data resource");
		}

		List<Pair<PKIType, InputStream>> pkiInformation = new ArrayList<Pair<PKIType, InputStream>>();
		if (sCertificateProvider != null && sCertificateProvider.getPRPrivateKey() != 0 && sCertificateProvider.getPRCertificate() != 0) {
			pkiInformation.add(new Pair<PKIType, InputStream>(PKIType.PLAYREADY_MODEL_PRIVATE_KEY,
					context.getResources().openRawResource(sCertificateProvider.getPRPrivateKey())));
			pkiInformation.add(new Pair<PKIType, InputStream>(PKIType.PLAYREADY_MODEL_CERTIFICATE,
					context.getResources().openRawResource(sCertificateProvider.getPRCertificate())));
		}
		configuration.setPKIInformation(pkiInformation);

		return configuration;
	}

	private static byte[] readRawResource(Context context, int resourceId) throws IOException {
		InputStream inputStream = context.getResources().openRawResource(resourceId);
		try {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			Tools.copyStream(inputStream, outputStream);
			return outputStream.toByteArray();
		} finally {
			inputStream.close();
		}
	}
}
