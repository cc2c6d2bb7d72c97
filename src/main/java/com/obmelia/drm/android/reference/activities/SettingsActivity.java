/*
 * Settings screen whose values live in the private SharedPreferences file named by
 * Constants.PREFERENCES_FILENAME. onCreate binds each check box, number field and spinner present
 * in the layout to its key and writes every change back with commit. It also binds
 * DownloadService, whose connection sets mDownloadService for the restore and cancel buttons.
 * Opening the cached media screen initializes the DRM agent once. onDestroy dismisses the progress
 * dialog, unbinds the service and uninitializes the agent if this screen initialized it.
 */
package com.obmelia.drm.android.reference.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.obmelia.drm.android.reference.Constants;
import com.obmelia.drm.android.reference.ContentHandler;
import com.obmelia.drm.android.reference.DRMAgentDelegate;
import com.obmelia.drm.android.reference.Tools;
import com.obmelia.drm.android.reference.services.DownloadService;
import com.obmelia.drm.android.reference.xoplayer.R;
import com.obmelia.drmagent.DRMAgentException;

/**
 * Settings screen. Subclasses set the layout before this onCreate runs. Each preference view found
 * in the layout is bound to its preference; the buttons restore the default content, open the
 * cached media management, and cancel all downloads.
 */
public abstract class SettingsActivity extends Activity {

	private static final String TAG = "SettingsActivity";

	/**
	 * Shared by all the bind methods, which read it for initial values, so it is loaded before any
	 * of them runs.
	 */
	private SharedPreferences mPreferences;
	/**
	 * Null until the service connects and again after a disconnect; every user checks it first.
	 */
	private DownloadService mDownloadService;
	/**
	 * Makes manageCachedMedia initialize the agent at most once and makes onDestroy uninitialize
	 * it only after a successful initialize.
	 */
	private boolean mAgentInitialized = false;
	/**
	 * Non-null only while a restore is running.
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * @return the URL of the zip of default content descriptors
	 */
	protected abstract String getRemoteContentLocation();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPreferences = getSharedPreferences(Constants.PREFERENCES_FILENAME, Context.MODE_PRIVATE);

		bindCheckBox(R.id.https_client_trust_all_certs, Constants.PREFERENCES_HTTPS_CLIENT_TRUST_ALL_CERTS);
		bindCheckBox(R.id.use_headless_hls, Constants.PREFERENCES_USE_HEADLESS_HLS);
		bindCheckBox(R.id.show_advanced_options, Constants.PREFERENCES_SHOW_ADVANCED_OPTIONS);
		bindCheckBox(R.id.show_timestamp_in_live_streams, Constants.PREFERENCES_SHOW_TIMESTAMP_IN_LIVE_STREAMS);
		bindCheckBox(R.id.ask_for_license_acknowledgement_for_licenses, Constants.PREFERENCES_FORCE_ACKNOWLEDGEMENT_LICENSE_FOR_CONTENT);
		bindCheckBox(R.id.force_timebased_license_for_content, Constants.PREFERENCES_FORCE_TIMEBASED_LICENSE_FOR_CONTENT);
		// Number fields start from 0 when the key has never been stored.
		bindNumber(R.id.timebased_license_value, Constants.PREFERENCES_TIMEBASED_LICENSE_NUM_MINUTES);
		bindCheckBox(R.id.force_interval_license_for_content, Constants.PREFERENCES_FORCE_INTERVAL_LICENSE_FOR_CONTENT);
		bindNumber(R.id.interval_license_value, Constants.PREFERENCES_INTERVAL_LICENSE_NUM_SECONDS);
		bindCheckBox(R.id.force_opl_license_for_content, Constants.PREFERENCES_FORCE_OPL_LICENSE_FOR_CONTENT);
		bindNumber(R.id.opl_license_value, Constants.PREFERENCES_OPL_LICENSE_LEVEL);
		bindCheckBox(R.id.resume_play_from_last_known_time, Constants.PREFERENCES_RESUME_PLAY_FROM_LAST_KNOWN_TIME);
		// Stores the spinner's item position, not its text.
		bindSpinner(R.id.hdmiControlSpinner, Constants.PREFERENCES_HDMI_SETTING);

		bindButton(R.id.button_restore_content, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				restoreContent();
			}
		});
		bindButton(R.id.button_manage_cached_media, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				manageCachedMedia();
			}
		});
		bindButton(R.id.button_cancel_all_downloads, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Binding is asynchronous, so a click before the connection finds no service; the
				// toast is shown either way.
				if (mDownloadService != null) {
					mDownloadService.cancelAllPendingDownloads();
				}
				Toast.makeText(SettingsActivity.this, getText(R.string.cancel_all_downloads), Toast.LENGTH_SHORT).show();
			}
		});
		// Paired with unbindService in onDestroy.
		bindService(new Intent(this, DownloadService.class), mConnection, BIND_AUTO_CREATE);
	}

	private void bindCheckBox(int id, final String key) {
		CheckBox checkBox = (CheckBox) findViewById(id);
		// A layout without this view is skipped, so subclass layouts may leave out any setting.
		if (checkBox == null) {
			return;
		}
		checkBox.setChecked(mPreferences.getBoolean(key, false));
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// commit writes the file before returning, so a screen opened next reads the new
				// value.
				mPreferences.edit().putBoolean(key, isChecked).commit();
			}
		});
	}

	/**
	 * A whole number; text that is no number is not stored.
	 */
	private void bindNumber(int id, final String key) {
		EditText editText = (EditText) findViewById(id);
		if (editText == null) {
			return;
		}
		// The text is set before the watcher is attached, so loading the stored value does not
		// write it back.
		editText.setText(String.valueOf(mPreferences.getInt(key, 0)));
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					// For example, " 15 " trims to 15 and is stored, while "", "abc" or
					// "99999999999" (beyond int range) throw and leave the stored value unchanged.
					mPreferences.edit().putInt(key, Integer.parseInt(s.toString().trim())).commit();
				} catch (NumberFormatException e) {
					Log.d(TAG, "Not a number for " + key + ": " + s);
				}
			}
		});
	}

	/**
	 * The position of the chosen item.
	 */
	private void bindSpinner(int id, final String key) {
		Spinner spinner = (Spinner) findViewById(id);
		if (spinner == null) {
			return;
		}
		// An unset key reads as 0, selecting the first item.
		spinner.setSelection(mPreferences.getInt(key, 0));
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mPreferences.edit().putInt(key, position).commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	private void bindButton(int id, View.OnClickListener listener) {
		View button = findViewById(id);
		if (button != null) {
			button.setOnClickListener(listener);
		}
	}

	/**
	 * Fetches the zip of default descriptors through the download service and unpacks it into the
	 * content folder.
	 */
	private void restoreContent() {
		// Covers clicks before the service has connected or after it has disconnected.
		if (mDownloadService == null) {
			Toast.makeText(this, "Download service not available", Toast.LENGTH_LONG).show();
			return;
		}
		mProgressDialog = Tools.createSimpleProgressDialog(this, getText(R.string.dialog_title),
				getText(R.string.dialog_text_restore_content));
		mProgressDialog.show();
		// Both outcomes dismiss the progress dialog before their toast; on failure the service's
		// error text is shown as given.
		mDownloadService.downloadDefaultContent(getRemoteContentLocation(), new ContentHandler.OnCDescRetrieveFinishedCallback() {
			@Override
			public void onRetrieveFinished(String inLoadedCustomCdescFileName) {
				dismissProgressDialog();
				Toast.makeText(SettingsActivity.this, "Content restored", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onRetrieveFailed(String inError) {
				dismissProgressDialog();
				Toast.makeText(SettingsActivity.this, inError, Toast.LENGTH_LONG).show();
			}
		});
	}

	private void dismissProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * The cached media screen needs an initialized agent; when it is refused, the DRM error dialog
	 * is shown instead.
	 */
	private void manageCachedMedia() {
		// Once initialized, later clicks go straight to the cached media screen.
		if (!mAgentInitialized) {
			try {
				DRMAgentDelegate.initialize(this);
				mAgentInitialized = true;
			} catch (DRMAgentException e) {
				Log.e(TAG, "DRM Agent initialization failed: " + e.getMessage(), e);
				// With a null listener the dialog leaves this screen open, unlike the licence
				// acquisition screen.
				Tools.showDRMErrorDialog(this, e.getDRMError(), null);
				return;
			}
		}
		startActivity(new Intent(this, CacheMediaManagementActivity.class));
	}

	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// A binder of any other type leaves mDownloadService null, so the service-dependent
			// buttons do nothing but toast.
			if (service instanceof DownloadService.DownloadServiceBinder) {
				mDownloadService = ((DownloadService.DownloadServiceBinder) service).getService();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mDownloadService = null;
		}
	};

	@Override
	protected void onDestroy() {
		// Dismissed first so a restore still in progress does not keep its dialog attached to a
		// destroyed activity.
		dismissProgressDialog();
		unbindService(mConnection);
		if (mAgentInitialized) {
			DRMAgentDelegate.uninitialize();
			mAgentInitialized = false;
		}
		super.onDestroy();
	}
}
