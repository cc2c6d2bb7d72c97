/*
 * Builds a DRMContent off the UI thread from the PlaybackInfo carried in the loader's argument
 * Bundle. The nested callbacks class creates this loader in onCreateLoader. Its onLoadFinished
 * hands the result to a DRMContentLoaderListener, and that result is null when any step of loading
 * threw. The PlaybackInfo is read once, in the constructor, so the Bundle must hold it under
 * Constants.INTENT_EXTRA_CONTENT_PLAYBACK_INFO before the loader is created.
 */
package com.obmelia.drm.android.reference.loaders;

import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.util.Log;

import com.obmelia.drm.android.reference.Constants;
import com.obmelia.drm.android.reference.DRMAgentDelegate;
import com.obmelia.drm.android.reference.activities.PlaybackInfo;
import com.obmelia.drmagent.DRMContent;

/**
 * <p>
 * {@link DRMContent} instance provider class.
 * Responsible to provide the Activity with a valid {@link DRMContent} instance
 * without blocking the UI Thread.
 * </p>
 * 
 */
public class DRMContentAsyncTaskLoader extends AsyncTaskLoader<DRMContent> {

    public static final String TAG = DRMContentAsyncTaskLoader.class.getSimpleName();

    /**
     * Identifier for this loader. Nothing in this file checks it, because onCreateLoader ignores
     * its id argument.
     */
    public static final int ID = 1;

    private PlaybackInfo mPlaybackInfo;

    /**
     * <p>
     * Constructor.
     */
    public DRMContentAsyncTaskLoader(final Context context,
            final Bundle args) {

        super(context);

        // If the key is absent, mPlaybackInfo stays null and loadInBackground fails with a
        // NullPointerException, which it catches and turns into a null result.
        mPlaybackInfo = (PlaybackInfo) args
                .get(Constants.INTENT_EXTRA_CONTENT_PLAYBACK_INFO);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.content.AsyncTaskLoader#loadInBackground()
     */
    @Override
    public DRMContent loadInBackground() {
        DRMContent drmContent = null;

        // Every Exception, including one caused by a null PlaybackInfo, is caught below, so this
        // method returns a value instead of throwing and the loader always delivers a result.
        try {
            Log.d(TAG, "Loading DRM content instance");

            // Create a DRMContent instance
            drmContent = DRMAgentDelegate.getDRMContent(
                    getContext(),
                    mPlaybackInfo.mContentLocation,
                    mPlaybackInfo.mDRMContentFormat,
                    mPlaybackInfo.mDRMScheme);

            // Set the Custom Data
            drmContent.setCustomData(mPlaybackInfo.mCustomData);

            // Set the License Acquisition URL
            drmContent.setLicenseAcquisitionURL(
                    mPlaybackInfo.mLicenseAcquisitionURL != null ?
                    mPlaybackInfo.mLicenseAcquisitionURL.toString() : null
                    );

            Log.d(TAG, "DRM content instance loaded");
        } catch (final Exception e) {
            Log.e(TAG, "Error while loading descriptor: " + e.getMessage(), e);
            // An instance created before a later setter failed is discarded here, so the listener
            // receives null rather than a partly configured object.
            drmContent = null;
        }

        return drmContent;
    }

    /**
     * Loader callbacks that create a {@link DRMContentAsyncTaskLoader} and pass
     * the loaded {@link DRMContent} to a listener.
     * 
     */
    public static class DRMContentLoaderCallbacks implements LoaderManager.LoaderCallbacks<DRMContent> {

        private Context mContext;

        private final DRMContentLoaderListener mDRMContentLoaderListener;

        /**
         * <p>
         * Constructor.
         */
        public DRMContentLoaderCallbacks(final Context context,
                final DRMContentLoaderListener drmContentLoaderListener) {

            this.mContext = context;
            mDRMContentLoaderListener = drmContentLoaderListener;
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.app.LoaderManager.LoaderCallbacks#onCreateLoader(int,
         * android.os.Bundle)
         */
        @Override
        public Loader<DRMContent> onCreateLoader(final int id, final Bundle args) {
            // Whatever id is passed, this always creates a new DRMContentAsyncTaskLoader bound to
            // the given Bundle.
            return new DRMContentAsyncTaskLoader(mContext, args);
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * android.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.content
         * .Loader, java.lang.Object)
         */
        @Override
        public void onLoadFinished(final Loader<DRMContent> loader,
                final DRMContent drmContent) {

            // The value is forwarded as is, so the listener must treat null as a failed load.
            mDRMContentLoaderListener.onDRMContentInstanceCreated(drmContent);
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * android.app.LoaderManager.LoaderCallbacks#onLoaderReset(android.content
         * .Loader)
         */
        @Override
        public void onLoaderReset(final Loader<DRMContent> loader) {
        }
    }
}
