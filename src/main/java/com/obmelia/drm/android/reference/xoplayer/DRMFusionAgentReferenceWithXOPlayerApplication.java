/*
 * Configures the shared reference application for the XO player. It picks the settings and
 * playback activities, the native player, strict mode, the EXOPLAYER media player, runtime
 * activation data, version text and a certificate provider, and it turns off background download
 * and play.
 */
package com.obmelia.drm.android.reference.xoplayer;

import com.obmelia.drm.android.reference.DRMAgentDelegate;
import com.obmelia.drm.android.reference.DRMFusionAgentReferenceApplication;
import com.obmelia.drm.android.reference.xoplayer.activities.XOPlayMediaActivity;
import com.obmelia.drm.android.reference.xoplayer.activities.XOPlayerSettingsActivity;

public class DRMFusionAgentReferenceWithXOPlayerApplication extends DRMFusionAgentReferenceApplication
{
    private String TAG = "DRMFusionAgentReferenceWithXOApplication";

    @Override
    public void onCreate()
    {
        sSettingsClass = XOPlayerSettingsActivity.class;
        sPlayMediaActivityClass = XOPlayMediaActivity.class;
        sUsesNativePlayer = true;
        sEnableStrictMode = true;

        DRMAgentDelegate.setSelectedMediaPlayer("EXOPLAYER");

        // Runtime activation data is read from the raw "drmagent" resource.
        DRMAgentDelegate.setRuntimeActivationData(getApplicationContext().getResources()
                .getIdentifier("drmagent", "raw", getApplicationContext().getPackageName()));

        sSupportBackgroundDownloadAndPlay = false;

        // Appended to the version details the application shows, starting on a new line.
        sMiscVersionInfo = "\nXO Player Version: " + VersionPlayer.XO_PLAYER_VERSION;

        // Supplies the raw resource ids of the private key and certificate.
        sCertificateProvider = new DRMAgentDelegate.CertificateProvider()
        {
            @Override
            public int getPRPrivateKey()
            {
                // getIdentifier returns 0 when no raw resource has this name, so the provider then
                // hands back 0.
                return getApplicationContext().getResources().getIdentifier("pr_privatekey", "raw",
                        getApplicationContext().getPackageName());
            }

            @Override
            public int getPRCertificate()
            {
                return getApplicationContext().getResources().getIdentifier("pr_certificate", "raw",
                        getApplicationContext().getPackageName());
            }

            @Override
            public String toString()
            {
                return TAG;
            }
        };

        // Called last, after every static field above is assigned, so the base onCreate works with
        // the XO player values.
        super.onCreate();
    }
}
