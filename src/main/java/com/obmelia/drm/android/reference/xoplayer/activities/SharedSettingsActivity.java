package com.obmelia.drm.android.reference.xoplayer.activities;

import android.os.Bundle;

import com.obmelia.drm.android.reference.activities.SettingsActivity;

/**
 * Base settings activity that sets its layout before the settings activity is created.
 */
public abstract class SharedSettingsActivity extends SettingsActivity
{
    /**
     * TAG for logging purposes.
     */
    private static final String TAG = "SharedSettingsActivity";

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // The layout is set before the base onCreate, and createActivity runs only after the base
        // activity has been created.
        setContentView(getContentView());

        super.onCreate(savedInstanceState);

        createActivity();
    }

    /**
     * Create method specifying screen layout.
     * 
     * @return ContentView resource id
     */
    protected abstract int getContentView();

    /**
     * Create Activity.
     */
    protected abstract void createActivity();
}
