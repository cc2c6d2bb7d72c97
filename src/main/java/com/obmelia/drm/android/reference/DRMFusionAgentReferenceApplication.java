package com.obmelia.drm.android.reference;

import android.app.Application;
import android.content.Intent;
import android.os.StrictMode;

import com.obmelia.drm.android.reference.activities.AddURLActivity;
import com.obmelia.drm.android.reference.activities.HomeActivity;
import com.obmelia.drm.android.reference.services.DownloadService;

/**
 * Main Application class for the DRMAgentAndroidReference
 */
public abstract class DRMFusionAgentReferenceApplication extends Application {
	/**
	 * An abstract Application base. Subclasses fill in these static class references and flags,
	 * and the certificate provider, before onCreate runs. onCreate hands the provider to
	 * DRMAgentDelegate, starts DownloadService, and turns on StrictMode if requested.
	 */
	public static Class sPlayMediaActivityClass;
	public static Class sSettingsClass;
	public static Class sAddURLActivityClass = AddURLActivity.class;
	public static Class sHomeActivityClass = HomeActivity.class;
	public static String sMiscVersionInfo = "";
	public static boolean sUsesNativePlayer = false;
	public static boolean sSupportOldAndroidVersions = false;
	public static boolean sSupportBackgroundDownloadAndPlay = false;
	public static boolean sEnableStrictMode = false;
	public static boolean sSupportsAudioOnlySmoothStreaming = true;
	
	/**
	 * Despite its "s" prefix this is an instance field. It is copied into the static delegate only
	 * once, in onCreate, so a subclass must assign it before then.
	 */
	public DRMAgentDelegate.CertificateProvider sCertificateProvider;

	private String TAG = "DRMFusionAgentReferenceApplication";

	@Override
	public void onCreate() {
		DRMAgentDelegate.sCertificateProvider = sCertificateProvider;
		Intent i = new Intent(getBaseContext(), DownloadService.class);
		startService(i);

		if (sEnableStrictMode) {
			// penaltyDeath makes any network access on the thread that runs onCreate end the
			// process. The VM policy only logs leaked closables and registrations.
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectNetwork().penaltyLog().penaltyDialog().penaltyDeath().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedClosableObjects().detectLeakedRegistrationObjects().penaltyLog().build());
		}

		super.onCreate();
	}
}
