/*
 * Lists the content descriptors (*.cdesc) of the storage folder and starts playback of the one
 * picked. Each descriptor is parsed by readContentDescriptor into a PlaybackInfo, and the result
 * is placed in one of five lists according to its content format. A list whose format has no
 * content has its label hidden. The lists are rebuilt on every onResume and from the refresh menu
 * item. A descriptor path passed by the launcher in an intent extra is announced in a toast from
 * both onCreate and onNewIntent.
 */
package com.obmelia.drm.android.reference.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.obmelia.drm.android.reference.Constants;
import com.obmelia.drm.android.reference.DRMAgentDelegate;
import com.obmelia.drm.android.reference.DRMFusionAgentReferenceApplication;
import com.obmelia.drm.android.reference.Tools;
import com.obmelia.drm.android.reference.customdata.file.FileCustomDataProvider;
import com.obmelia.drm.android.reference.customdata.inline.InlineCustomDataProvider;
import com.obmelia.drm.android.reference.xoplayer.R;
import com.obmelia.drmagent.DRMAgentVersionInfo;
import com.obmelia.drmagent.DRMContentFormat;
import com.obmelia.drmagent.DRMScheme;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;

/**
 * Home screen: the content descriptors (*.cdesc) of the storage folder, listed by format. Picking
 * one plays it, through the advanced options screen when the settings ask for it. The menu leads to
 * Add URL, the settings, a refresh of the list and the version information.
 */
public class HomeActivity extends Activity {

	private static final String TAG = "HomeActivity";

	/**
	 * The endsWith check is case-sensitive, so a file ending in ".CDESC" is not listed.
	 */
	private static final String CDESC_EXTENSION = ".cdesc";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		setTitle(getText(R.string.dialog_title));

		// A failure here is only logged; listFiles then returns null and the lists stay empty.
		File folder = new File(Constants.CONFIGURATION_CDESC_PATH);
		if (!folder.isDirectory() && !folder.mkdirs()) {
			Log.e(TAG, "Cannot create the content folder " + folder);
		}

		announceNewContent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without this, a later getIntent() would keep returning the intent that first created the
		// activity.
		setIntent(intent);
		announceNewContent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The folder may have changed while another screen was shown (Add URL, restore content).
		refreshContentList();
	}

	/**
	 * A descriptor imported by the launcher is named in a toast.
	 */
	private void announceNewContent(Intent intent) {
		String newCDesc = intent.getStringExtra(LauncherActivity.EXTRA_NEW_CDESC);
		if (newCDesc != null) {
			// The descriptor is read a second time here only to get its title; if it cannot be
			// read, the toast shows the raw path instead.
			PlaybackInfo playbackInfo = readContentDescriptor(new File(newCDesc));
			Toast.makeText(this, "Content added: " + (playbackInfo != null ? playbackInfo.mTitle : newCDesc), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Rebuilds the lists from the folder; a format without content hides its label.
	 */
	private void refreshContentList() {
		// lists and labels are parallel arrays: index i of one belongs to index i of the other, so
		// a new format must be added to both at the same position.
		int[] lists = { R.id.content_list_ss, R.id.content_list_hls, R.id.content_list_piff, R.id.content_list_dash,
				R.id.content_list_miscellaneous };
		int[] labels = { R.id.content_list_label_ss, R.id.content_list_label_hls, R.id.content_list_label_piff,
				R.id.content_list_label_dash, R.id.content_list_label_miscellaneous };
		// Every rebuild first clears the old items; otherwise each resume would add the same
		// entries again.
		for (int listId : lists) {
			((ViewGroup) findViewById(listId)).removeAllViews();
		}

		File[] files = new File(Constants.CONFIGURATION_CDESC_PATH).listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(CDESC_EXTENSION);
			}
		});
		// listFiles returns null when the folder is missing, is not a directory or cannot be read.
		if (files == null) {
			files = new File[0];
		}
		// File.compareTo compares path names, and all files share one folder, so the entries
		// appear in file name order.
		Arrays.sort(files);

		LayoutInflater inflater = getLayoutInflater();
		for (File file : files) {
			final PlaybackInfo playbackInfo = readContentDescriptor(file);
			// An unreadable or incomplete descriptor is skipped; the reason was already logged by
			// readContentDescriptor.
			if (playbackInfo == null) {
				continue;
			}
			ViewGroup list = (ViewGroup) findViewById(getListId(playbackInfo.mDRMContentFormat));
			// The item is inflated without being attached to the list, because it is added
			// explicitly once its listeners are set.
			View item = inflater.inflate(R.layout.content_icon, list, false);
			((TextView) item.findViewById(R.id.text)).setText(playbackInfo.mTitle);
			((TextView) item.findViewById(R.id.content_format)).setText(playbackInfo.mDRMContentFormat + " / " + playbackInfo.mDRMScheme);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					playContent(playbackInfo);
				}
			});
			item.findViewById(R.id.info_img).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showContentInfo(playbackInfo);
				}
			});
			list.addView(item);
		}

		for (int i = 0; i < lists.length; i++) {
			boolean empty = ((ViewGroup) findViewById(lists[i])).getChildCount() == 0;
			findViewById(labels[i]).setVisibility(empty ? View.GONE : View.VISIBLE);
		}
	}

	private static int getListId(DRMContentFormat format) {
		// The format is never null here, because readContentDescriptor rejects descriptors without
		// a StreamType. Any format not named below goes to the miscellaneous list.
		switch (format) {
		case SMOOTH_STREAMING:
			return R.id.content_list_ss;
		case HTTP_LIVE_STREAMING:
			return R.id.content_list_hls;
		case PIFF:
			return R.id.content_list_piff;
		case MPEG_DASH:
			return R.id.content_list_dash;
		default:
			return R.id.content_list_miscellaneous;
		}
	}

	/**
	 * Starts the content: through the advanced options screen when they are enabled, otherwise
	 * straight to licence acquisition.
	 */
	private void playContent(PlaybackInfo playbackInfo) {
		SharedPreferences preferences = getSharedPreferences(Constants.PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		// When the preference is unset, it defaults to false, and the content goes straight to
		// LicenseAcquisitionActivity.
		Class<?> target = preferences.getBoolean(Constants.PREFERENCES_SHOW_ADVANCED_OPTIONS, false) ? AdvancedPlayActivity.class
				: LicenseAcquisitionActivity.class;
		Intent intent = new Intent(this, target);
		intent.putExtra(Constants.INTENT_EXTRA_CONTENT_PLAYBACK_INFO, new PlaybackInfo(playbackInfo));
		startActivity(intent);
	}

	private void showContentInfo(PlaybackInfo playbackInfo) {
		StringBuilder info = new StringBuilder();
		info.append(getText(R.string.content_info_dialog_content_title)).append(": ").append(playbackInfo.mTitle).append('\n');
		info.append(getText(R.string.content_info_dialog_uri)).append(": ").append(playbackInfo.mContentLocation).append('\n');
		info.append(getText(R.string.content_info_dialog_content_format)).append(": ").append(playbackInfo.mDRMContentFormat).append('\n');
		info.append(getText(R.string.content_info_dialog_drm_scheme)).append(": ").append(playbackInfo.mDRMScheme);
		// The licence URL appears without a label, and only when the descriptor gave one.
		if (playbackInfo.mLicenseAcquisitionURL != null) {
			info.append('\n').append(playbackInfo.mLicenseAcquisitionURL);
		}
		Tools.createAlertDialog(this, getText(R.string.content_info_dialog_title), info, true,
				getText(R.string.dialog_button_ok), null, null, null).show();
	}

	private void showAbout() {
		DRMAgentVersionInfo versionInfo = DRMAgentDelegate.getDRMAgentVersionInfo();
		// The extra version text is appended directly after the closing parenthesis, with no
		// separator added.
		String about = getText(R.string.drm_api_version_text) + " " + versionInfo.getAPIVersion() + " ("
				+ versionInfo.getAPIBuildDate() + ")" + DRMFusionAgentReferenceApplication.sMiscVersionInfo;
		Tools.createAlertDialog(this, getText(R.string.about_title), about, true, getText(R.string.dialog_button_ok), null,
				null, null).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.home_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.add_streaming_url) {
			startActivity(new Intent(this, DRMFusionAgentReferenceApplication.sAddURLActivityClass));
			return true;
		} else if (id == R.id.settings) {
			startActivity(new Intent(this, DRMFusionAgentReferenceApplication.sSettingsClass));
			return true;
		} else if (id == R.id.refresh_content_list) {
			refreshContentList();
			return true;
		} else if (id == R.id.about) {
			showAbout();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reads a descriptor: Title, Url, Protection (a DRMScheme name), StreamType (a DRMContentFormat
	 * name) and the optional LicenseAcquisitionUrl, CustomData (custom data parameters, resolved
	 * through the custom data providers) and SubtitleUrl.
	 *
	 * @return the playback info, or null when the file is not a usable descriptor
	 */
	static PlaybackInfo readContentDescriptor(File file) {
		// tag holds the name of the element just opened and is cleared at any end tag. As a
		// result, only text that directly follows a start tag is assigned; whitespace between
		// elements is ignored.
		PlaybackInfo playbackInfo = new PlaybackInfo();
		try {
			InputStream inputStream = new FileInputStream(file);
			try {
				XmlPullParser parser = Xml.newPullParser();
				// With a null encoding, the parser determines the encoding from the document
				// itself.
				parser.setInput(inputStream, null);
				String tag = null;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					if (event == XmlPullParser.START_TAG) {
						tag = parser.getName();
					} else if (event == XmlPullParser.END_TAG) {
						tag = null;
					} else if (event == XmlPullParser.TEXT && tag != null) {
						String text = parser.getText().trim();
						if (tag.equals("Title")) {
							playbackInfo.mTitle = text;
						} else if (tag.equals("Url")) {
							// A malformed URI, or a Protection or StreamType value that is not an
							// exact enum constant name, throws an exception. The catch below then
							// rejects the whole descriptor. For example, "MPEG_DASH" is accepted,
							// while "mpeg_dash" is rejected by valueOf.
							playbackInfo.mContentLocation = new URI(text);
						} else if (tag.equals("Protection")) {
							playbackInfo.mDRMScheme = DRMScheme.valueOf(text);
						} else if (tag.equals("StreamType")) {
							playbackInfo.mDRMContentFormat = DRMContentFormat.valueOf(text);
						} else if (tag.equals("LicenseAcquisitionUrl") && text.length() > 0) {
							playbackInfo.mLicenseAcquisitionURL = new URL(text);
						} else if (tag.equals("CustomData") && text.length() > 0) {
							playbackInfo.mCustomData = text;
						} else if (tag.equals("SubtitleUrl") && text.length() > 0) {
							playbackInfo.mSubtitleFileLocation = new URI(text);
						}
					}
				}
			} finally {
				inputStream.close();
			}
			// Any exception from the custom data providers also rejects the descriptor.
			playbackInfo.mCustomData = resolveCustomData(playbackInfo.mCustomData);
		} catch (Exception e) {
			Log.e(TAG, "Error while reading descriptor " + file + ": " + e.getMessage());
			return null;
		}
		// Url, Protection and StreamType are required; Title is optional.
		if (playbackInfo.mContentLocation == null || playbackInfo.mDRMScheme == null || playbackInfo.mDRMContentFormat == null) {
			Log.e(TAG, "Incomplete descriptor " + file);
			return null;
		}
		if (playbackInfo.mTitle == null || playbackInfo.mTitle.length() == 0) {
			// For example, "movie.cdesc" with a missing or empty Title is listed as "movie.cdesc".
			playbackInfo.mTitle = file.getName();
		}
		return playbackInfo;
	}

	/**
	 * The custom data that the parameters describe: the inline value, or the file's content (the
	 * default file when there are no parameters); parameters that match neither stay as given.
	 */
	private static String resolveCustomData(String customDataParameters) throws Exception {
		String customData = null;
		// The inline provider is asked only when parameters exist. The file provider is asked
		// whenever inline gives nothing, including with null parameters.
		if (customDataParameters != null) {
			customData = new InlineCustomDataProvider().getCustomData(customDataParameters);
		}
		if (customData == null) {
			customData = new FileCustomDataProvider().getCustomData(customDataParameters);
		}
		// When neither provider resolves anything, the raw parameters are returned. This is null
		// when the descriptor had no CustomData and no file result came back.
		return customData != null ? customData : customDataParameters;
	}
}
