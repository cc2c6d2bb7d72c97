package com.obmelia.drm.android.reference.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.obmelia.drm.android.reference.Assertions;
import com.obmelia.drm.android.reference.Constants;
import com.obmelia.drm.android.reference.DRMAgentDelegate;
import com.obmelia.drm.android.reference.Tools;
import com.obmelia.drm.android.reference.loaders.DRMContentAsyncTaskLoader;
import com.obmelia.drm.android.reference.loaders.DRMContentLoaderListener;
import com.obmelia.drm.android.reference.services.DownloadService;
import com.obmelia.drm.android.reference.xoplayer.R;
import com.obmelia.drmagent.DRMAgent;
import com.obmelia.drmagent.DRMContent;
import com.obmelia.drmagent.DRMContentState;

/**
 * An abstract {@link android.app.Activity} which deals with the DRMAgent
 * initialization and also provide basic DRMContent instance handling.
 * 
 * <p>Basically, this Activity is aware of the following resources:
 * <ul>
 * <li>The DRMAgent singleton.</li>
 * <li>The DRMContent instance associated to the activity (if provided).</li>
 * <li>The PlaybackInfo information (if provided).</li>
 * </ul>
 * 
 */
public abstract class AbstractDRMActivity extends Activity implements DRMContentLoaderListener {

    /**
     * Used as the log tag by this class and by the anonymous dialog and service callbacks.
     */
    public static String TAG = AbstractDRMActivity.class.getSimpleName();
    private PlaybackInfo mPlaybackInfo;
    private DRMContent mDRMContent;
    private DRMAgent mDRMAgent;

    /**
     * Progress dialogs
     */
    protected ProgressDialog mLoadingDialog;

    /**
     * Only callable after onCreate has built the dialog, which happens only when the intent
     * carries playback info.
     */
    protected void dismissLoadingDialog() {
        if (mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    /**
     * Has the same precondition as dismissLoadingDialog; the text changes only while the dialog is
     * showing.
     */
    protected void setLoadingDialogText(String text) {
        if (mLoadingDialog.isShowing()) {
            mLoadingDialog.setMessage(text);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize the DRMAgent instance
        try {
            // If initialization fails, the error is shown and the activity finishes. The return
            // skips the content loader and the download service binding.
            mDRMAgent = DRMAgentDelegate.initialize(this);
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Initialize the DRMContent instance via its appropriate loader
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mPlaybackInfo = (PlaybackInfo) bundle.get(Constants.INTENT_EXTRA_CONTENT_PLAYBACK_INFO);
            // Content is loaded only when playback info is present and no content is held yet.
            if (mPlaybackInfo != null && mDRMContent == null) {
                // we are here ONLY if an activity needs to access to a DRMContent object (very
                // usual in playback)

                // show the simple loading dialog...
                mLoadingDialog = Tools.createSimpleProgressDialog(this, getText(R.string.dialog_title),
                        getText(R.string.dialog_text_loading));
                // Cancelling the loading dialog finishes the whole activity rather than just
                // hiding the dialog.
                mLoadingDialog.setCancelable(true);
                mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Log.d(TAG, "Cancel for loading dialog specified... should finish ...");
                        finish();
                    }
                });
                mLoadingDialog.show();

                // create and start the loader which will handle DRMContent creation
                Loader<DRMContent> loader =
                        getLoaderManager().initLoader(DRMContentAsyncTaskLoader.ID, bundle, new DRMContentAsyncTaskLoader.DRMContentLoaderCallbacks(
                                this, this));
                // initLoader may return an existing loader for id 1. forceLoad starts a fresh load
                // in either case.
                loader.forceLoad();
            }
        }

        // The binding is requested once per creation. BIND_AUTO_CREATE starts the service if it is
        // not running.
        if (!mDownloadServiceBound) {
            Intent intent = new Intent(this, DownloadService.class);
            mDownloadServiceBindRequested = bindService(intent, mConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The cached agent is fetched again if it is missing or no longer initialized.
        if (mDRMAgent == null || (mDRMAgent != null && !mDRMAgent.isInitialized())) {
            mDRMAgent = DRMAgentDelegate.getDRMAgentInstance(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A binding that was requested is released, whether or not the connection is connected
        // now.
        if (mDownloadServiceBindRequested) {
            unbindService(mConnection);
        }

        // Content is released only once. The field is cleared only when this release happens.
        if (mDRMContent != null) { 
            if ( mDRMContent.getDRMContentState() != DRMContentState.RELEASED ) {
                mDRMContent.release();
                mDRMContent = null;
            }
        }

        // Uninitialize the DRM Agent
        DRMAgentDelegate.uninitialize();
    }

    /**
     * @return a handle to the DRM agent singleton
     */
    protected final DRMAgent getDRMAgent() {
        if (mDRMAgent == null || (mDRMAgent != null && !mDRMAgent.isInitialized())) {
            mDRMAgent = DRMAgentDelegate.getDRMAgentInstance(this);
        }
        return mDRMAgent;
    }

    @Override
    public final void onDRMContentInstanceCreated(DRMContent drmContent) {
        // The content is stored before the hook runs, so subclasses may call getDRMContent inside
        // it.
        mDRMContent = drmContent;
        onDRMContentInstanceCreatedInternal(drmContent);
    }

    protected void onDRMContentInstanceCreatedInternal(DRMContent drmContent) {
        // to be implemented by subclasses if needed that have a custom logic that should be applied to the DRMContent
    }

    /**
     * @return the currently loaded {@link PlaybackInfo}, or <code>null</code> if not loaded
     */
    protected PlaybackInfo getPlaybackInfo() {
        return mPlaybackInfo;
    }

    /**
     * 
     * @return the currently loaded {@link DRMContent}; it is asserted to be non-null
     * 
     */
    protected final DRMContent getDRMContent() {
        // Fails when the loader has not yet delivered content. Callers must wait for
        // onDRMContentInstanceCreated.
        Assertions.checkNotNull(mDRMContent, "No DRM instance available, check your logic");
        return mDRMContent;
    }
    
    /**
     * If one subclass is interested by the download service connect event, this will be called
     */
    protected void downloadServiceConnected() {
        // To be implemented by subclasses
    }
    
    /**
     * If one subclass is interested by the download service disconnect event, this will be called
     */
    protected void downloadServiceDisconnected() {
        // To be implemented by subclasses
    }
    
    /**
     * These are written only by the connection callbacks below.
     */
    DownloadService mDownloadService;
    boolean mDownloadServiceBound = false;

    /**
     * Set when bindService accepted the binding, so onDestroy unbinds it.
     */
    private boolean mDownloadServiceBindRequested = false;

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {            
            Log.d(TAG, "Download service connected");

            // The cast requires DownloadService to return its local DownloadServiceBinder.
            DownloadService.DownloadServiceBinder binder = (DownloadService.DownloadServiceBinder) service;
            mDownloadService = binder.getService();
            // The flag is set before the hook runs, so subclasses see the bound state.
            mDownloadServiceBound = true;
            downloadServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.d(TAG, "Download service disconnected");
            // The service reference is dropped so it cannot be used after the connection is lost.
            mDownloadServiceBound = false;
            mDownloadService = null;
            downloadServiceDisconnected();
        }
    };


}
