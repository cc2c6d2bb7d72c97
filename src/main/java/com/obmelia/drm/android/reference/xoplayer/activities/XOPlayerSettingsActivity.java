package com.obmelia.drm.android.reference.xoplayer.activities;

import com.obmelia.drm.android.reference.xoplayer.R;

/**
 * Settings activity for the XO player, using the native settings layout.
 */
public class XOPlayerSettingsActivity extends SharedSettingsActivity
{
    /**
     * TAG for logging purposes.
     */
    private static final String TAG = "ExoplayerSettingsActivity";

    @Override
    protected String getRemoteContentLocation()
    {
        // Fixed remote location handed to the base settings activity.
        return "http://downloads.example/content/CDESCS/CDESC_DAAND_EXO.zip";
    }

    @Override
    protected int getContentView()
    {
        return R.layout.native_settings;
    }

    /**
     * The native settings layout needs no extra setup here.
     */
    @Override
    protected void createActivity()
    {
    }
}
