/*
 * Bridges choosing a content and playing it. onCreate reads the PlaybackInfo extra and initializes
 * the DRM agent on the main thread. A worker thread then creates the DRMContent and acquires
 * rights when the content is protected and its rights are neither VALID nor RIGHTS_ON_DEMAND. The
 * outcome is posted back to the UI thread, which either releases the content and starts the player
 * for a result, or shows the DRM error dialog. mAgentInitialized pairs a successful initialize
 * with one uninitialize in onDestroy.
 */
package com.obmelia.drm.android.reference.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import com.obmelia.drm.android.reference.Constants;
import com.obmelia.drm.android.reference.DRMAgentDelegate;
import com.obmelia.drm.android.reference.DRMFusionAgentReferenceApplication;
import com.obmelia.drm.android.reference.Tools;
import com.obmelia.drm.android.reference.entitlements.CallbackEnabledSamplePlayReadyEntitlementDelegate;
import com.obmelia.drm.android.reference.xoplayer.R;
import com.obmelia.drmagent.DRMAgentException;
import com.obmelia.drmagent.DRMContent;
import com.obmelia.drmagent.DRMError;
import com.obmelia.drmagent.DRMRights;

/**
 * Licence acquisition screen: initializes the agent, acquires the licence of the content of the
 * {@link PlaybackInfo} when it has none, then starts the player screen for a result. A player that
 * returns result code 2 carries a "DRM_ERROR", shown in the DRM error dialog; so is any error of
 * the agent here. Leaving the dialog closes the screen.
 */
public class LicenseAcquisitionActivity extends Activity implements CallbackEnabledSamplePlayReadyEntitlementDelegate.Callback {

	private static final String TAG = "LicenseAcquisitionActivity";

	/**
	 * Matched in onActivityResult; results carrying any other request code are ignored.
	 */
	private static final int REQUEST_CODE_PLAY = 1;
	/**
	 * Result code of a player that stopped on a DRM error, with the error under {@link #EXTRA_DRM_ERROR}.
	 */
	public static final int RESULT_DRM_ERROR = 2;
	/**
	 * Extra key of a serializable DRMError in the player's result intent, read when the result
	 * code is RESULT_DRM_ERROR and the data is non-null.
	 */
	public static final String EXTRA_DRM_ERROR = "DRM_ERROR";

	/**
	 * Set only after initialize succeeds, so onDestroy uninitializes the agent just when this
	 * screen initialized it; the early returns in onCreate leave it false.
	 */
	private boolean mAgentInitialized = false;
	private PlaybackInfo mPlaybackInfo;
	/**
	 * Written by the worker thread, then released and nulled by startPlayback or onDestroy.
	 */
	private DRMContent mDRMContent;
	private TextView mStatusText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frame);
		mStatusText = (TextView) findViewById(R.id.text);

		// Without this extra nothing can be loaded, so the dialog shows INVALID_PARAMETER and
		// neither the agent nor the worker thread is started.
		mPlaybackInfo = (PlaybackInfo) getIntent().getSerializableExtra(Constants.INTENT_EXTRA_CONTENT_PLAYBACK_INFO);
		if (mPlaybackInfo == null) {
			Log.e(TAG, "No playback info");
			showDRMError(DRMError.INVALID_PARAMETER);
			return;
		}
		setTitle(mPlaybackInfo.mTitle);

		try {
			// Runs on the main thread before the worker starts; on failure the error dialog is
			// shown and no acquisition is attempted.
			DRMAgentDelegate.initialize(this);
			mAgentInitialized = true;
		} catch (DRMAgentException e) {
			Log.e(TAG, "DRM Agent initialization failed: " + e.getMessage(), e);
			showDRMError(e.getDRMError());
			return;
		}

		mStatusText.setText(getText(R.string.dialog_text_loading));
		// Acquisition blocks on a future, so it runs on its own thread, named by TAG, instead of
		// the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				acquireLicense();
			}
		}, TAG).start();
	}

	/**
	 * Runs off the main thread: creates the content and, when it is protected and holds no valid
	 * rights, acquires them through the URL rewriting entitlement delegate.
	 */
	private void acquireLicense() {
		DRMError drmError;
		try {
			mDRMContent = DRMAgentDelegate.getDRMContent(this, mPlaybackInfo.mContentLocation, mPlaybackInfo.mDRMContentFormat,
					mPlaybackInfo.mDRMScheme);
			mDRMContent.setCustomData(mPlaybackInfo.mCustomData);
			// Unprotected content, or content already holding VALID or RIGHTS_ON_DEMAND rights,
			// skips acquisition and counts as SUCCESS.
			if (mDRMContent.isProtected() && !hasValidRights(mDRMContent.getDRMRights())) {
				// The delegate gets this activity as its Callback, whose actionInitiated and
				// actionCompleted update the status text, and is given the main Looper.
				mDRMContent.setEntitlementDelegate(new CallbackEnabledSamplePlayReadyEntitlementDelegate(this,
						mPlaybackInfo.mLicenseAcquisitionURL, this, Looper.getMainLooper()));
				// get() blocks this worker thread until the asynchronous acquisition finishes and
				// yields its DRMError; the callback itself only logs.
				drmError = mDRMContent.acquireRightsAsync(new DRMContent.AcquireRightsCallback() {
					@Override
					public void acquireRightsComplete(DRMError error) {
						Log.d(TAG, "Rights acquisition complete: " + error);
					}
				}).get();
			} else {
				drmError = DRMError.SUCCESS;
			}
		} catch (DRMAgentException e) {
			Log.e(TAG, "Licence acquisition failed: " + e.getMessage(), e);
			drmError = e.getDRMError();
		} catch (Exception e) {
			Log.e(TAG, "Licence acquisition failed: " + e.getMessage(), e);
			drmError = DRMError.GENERAL_DRM_ERROR;
		}

		final DRMError result = drmError;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The user may have left while acquisition ran; a finishing activity neither
				// starts the player nor opens a dialog.
				if (isFinishing()) {
					return;
				}
				if (result == DRMError.SUCCESS) {
					startPlayback();
				} else {
					showDRMError(result);
				}
			}
		});
	}

	private static boolean hasValidRights(DRMRights rights) {
		// Null rights count as not valid, so acquisition is attempted for them.
		return rights != null && (rights.getDRMRightsType() == DRMRights.DRMRightsType.VALID
				|| rights.getDRMRightsType() == DRMRights.DRMRightsType.RIGHTS_ON_DEMAND);
	}

	private void startPlayback() {
		// The player loads its own content instance from the same playback info.
		releaseContent();
		mStatusText.setText(getText(R.string.dialog_text_starting_video));
		Intent intent = new Intent(this, DRMFusionAgentReferenceApplication.sPlayMediaActivityClass);
		// Copies every extra of this screen's intent, the PlaybackInfo included, so the player can
		// build its own content.
		intent.putExtras(getIntent());
		startActivityForResult(intent, REQUEST_CODE_PLAY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_CODE_PLAY) {
			return;
		}
		// Any other result, such as the player ending normally or being cancelled, finishes this
		// screen and returns to its caller.
		if (resultCode == RESULT_DRM_ERROR && data != null) {
			DRMError drmError = (DRMError) data.getSerializableExtra(EXTRA_DRM_ERROR);
			Log.w(TAG, "Playback stopped with " + drmError);
			showDRMError(drmError);
		} else {
			finish();
		}
	}

	private void showDRMError(DRMError drmError) {
		// String.valueOf turns a null error into the text "null" instead of throwing.
		mStatusText.setText(String.valueOf(drmError));
		Tools.showDRMErrorDialog(this, drmError, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
	}

	@Override
	public void actionInitiated(Action action, DRMContent content) {
		if (action == Action.ACQUIRE_LICENSE) {
			mStatusText.setText(getText(R.string.dialog_text_requesting_license));
		} else if (action == Action.ACKNOWLEDGE_LICENSE) {
			mStatusText.setText(getText(R.string.dialog_text_acknowledging_license));
		}
	}

	@Override
	public void actionCompleted(Action action, DRMContent content, DRMError drmError) {
		// A failed acquisition leaves the status text unchanged; the error reaches the user
		// through the result posted at the end of acquireLicense.
		if (action == Action.ACQUIRE_LICENSE && drmError == DRMError.SUCCESS) {
			mStatusText.setText(getText(R.string.dialog_text_license_retrieved));
		}
	}

	private void releaseContent() {
		if (mDRMContent != null) {
			mDRMContent.release();
			mDRMContent = null;
		}
	}

	@Override
	protected void onDestroy() {
		// releaseContent nulls the field, so content already released by startPlayback is not
		// released a second time here.
		releaseContent();
		if (mAgentInitialized) {
			DRMAgentDelegate.uninitialize();
			mAgentInitialized = false;
		}
		super.onDestroy();
	}
}
