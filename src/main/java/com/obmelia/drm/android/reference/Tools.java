package com.obmelia.drm.android.reference;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.obmelia.drm.android.reference.xoplayer.R;
import com.obmelia.drmagent.DRMContent;
import com.obmelia.drmagent.DRMError;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Helpers shared by the screens: dialogs, streams, subtitle files, track labels, resume positions
 * and time formatting.
 */
public class Tools {

	/**
	 * Name of the intent extra that carries a position (ms) to start from.
	 */
	public static final String EXTRA_START_FROM = "startFrom";

	/**
	 * Builds an alert dialog; a button is only added when its label is not null.
	 */
	public static AlertDialog createAlertDialog(Context context, CharSequence title, CharSequence message, boolean cancelable,
			CharSequence positiveButtonText, DialogInterface.OnClickListener positiveListener,
			CharSequence negativeButtonText, DialogInterface.OnClickListener negativeListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(cancelable);
		if (positiveButtonText != null) {
			builder.setPositiveButton(positiveButtonText, positiveListener);
		}
		if (negativeButtonText != null) {
			builder.setNegativeButton(negativeButtonText, negativeListener);
		}
		return builder.create();
	}

	/**
	 * An indeterminate, not yet shown progress dialog.
	 */
	public static ProgressDialog createSimpleProgressDialog(Context context, CharSequence title, CharSequence message) {
		ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		return progressDialog;
	}

	/**
	 * Shows the application's DRM error dialog: the text for the error and its name. It can only be
	 * left through its button, which runs the given listener (may be null).
	 */
	public static AlertDialog showDRMErrorDialog(Context context, DRMError drmError, DialogInterface.OnClickListener okListener) {
		CharSequence message = context.getText(getDRMErrorText(drmError)) + "\n\n" + drmError;
		AlertDialog dialog = createAlertDialog(context, context.getText(R.string.dialog_title), message, false,
				context.getText(R.string.dialog_button_ok), okListener, null, null);
		dialog.show();
		return dialog;
	}

	private static int getDRMErrorText(DRMError drmError) {
		if (drmError == null) {
			return R.string.dialog_text_general_drm_error;
		}
		switch (drmError) {
		case API_USAGE_EXPIRED:
			return R.string.dialog_text_api_usage_expired;
		case UNTRUSTED_TIME:
			return R.string.dialog_text_untrusted_time;
		case DEVICE_NOT_TIED:
			return R.string.dialog_text_device_not_tied;
		case POLICY_CHECK_FAILURE:
			return R.string.dialog_text_policy_check_failed;
		case IO_ERROR:
		case IO_NETWORK_ERROR:
			return R.string.dialog_text_io_error;
		case IO_HTTP_OFFLINE_MODE_ERROR:
			return R.string.dialog_text_offline_mode;
		case MEDIA_PLAYER_INTERNAL_ERROR:
			return R.string.dialog_text_media_player_internal_error;
		default:
			return R.string.dialog_text_general_drm_error;
		}
	}

	/**
	 * Copies everything up to the end of the input; neither stream is closed.
	 */
	public static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
		byte[] buffer = new byte[16384];
		int read;
		while ((read = inputStream.read(buffer)) != -1) {
			outputStream.write(buffer, 0, read);
		}
	}

	/**
	 * The subtitle format of a file extension (case ignored), or null when it is not supported.
	 */
	public static DRMContent.FourCC getFourCC(String extension) {
		String ext = extension.toLowerCase(Locale.US);
		if (ext.equals("ttml")) {
			return DRMContent.FourCC.TTML;
		} else if (ext.equals("dfxp")) {
			return DRMContent.FourCC.DFXP;
		} else if (ext.equals("srt")) {
			return DRMContent.FourCC.SRT;
		} else if (ext.equals("sub")) {
			return DRMContent.FourCC.SUB;
		} else if (ext.equals("vtt")) {
			return DRMContent.FourCC.VTT;
		}
		return null;
	}

	/**
	 * Whether the URI is an http or https one.
	 */
	public static boolean isHTTPScheme(URI uri) {
		String scheme = uri.getScheme();
		return scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
	}

	/**
	 * The existing side-loadable subtitle files of a title: the storage folder's files named after
	 * the title with one of the given extensions, in the order of the extensions.
	 */
	public static String[] getSubtitlePaths(String title, String[] formats) {
		List<String> paths = new ArrayList<String>();
		for (String format : formats) {
			File file = new File(Constants.CONFIGURATION_CDESC_PATH + title + "." + format);
			if (file.exists()) {
				paths.add(file.getPath());
			}
		}
		return paths.toArray(new String[paths.size()]);
	}

	/**
	 * Labels of audio tracks, "name (language)".
	 */
	public static List<String> getAudioTrackStrings(List<DRMContent.AudioTrack> audioTracks) {
		List<String> strings = new ArrayList<String>();
		for (DRMContent.AudioTrack audioTrack : audioTracks) {
			strings.add(audioTrack.mName + " (" + audioTrack.mLanguage + ")");
		}
		return strings;
	}

	/**
	 * Labels of subtitle tracks, "name (language)", closed captions marked " - CC".
	 */
	public static List<String> getSubtitleTracksString(List<DRMContent.SubtitleTrack> subtitleTracks) {
		List<String> strings = new ArrayList<String>();
		for (DRMContent.SubtitleTrack subtitleTrack : subtitleTracks) {
			strings.add(subtitleTrack.mName + " (" + subtitleTrack.mLanguage + ")"
					+ (subtitleTrack.mType == DRMContent.SubtitleTrackType.CLOSED_CAPTIONS ? " - CC" : ""));
		}
		return strings;
	}

	/**
	 * Remembers the position (ms) reached in a content under the keys "&lt;uri&gt;.uri" and
	 * "&lt;uri&gt;.time", when resuming from the last known time is enabled.
	 */
	public static void saveStartFrom(Context context, long position, URI uri) {
		SharedPreferences preferences = context.getSharedPreferences(Constants.PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (uri != null && preferences.getBoolean(Constants.PREFERENCES_RESUME_PLAY_FROM_LAST_KNOWN_TIME, false)) {
			preferences.edit().putString(uri.toString() + ".uri", uri.toString())
					.putLong(uri.toString() + ".time", position).commit();
		}
	}

	/**
	 * The position (ms) to start a content from: the intent's "startFrom" extra when present,
	 * otherwise the saved position when resuming is enabled, otherwise 0.
	 */
	public static long extractStartFrom(Context context, Intent intent, URI uri) {
		if (intent != null && intent.hasExtra(EXTRA_START_FROM)) {
			return intent.getLongExtra(EXTRA_START_FROM, 0);
		}
		SharedPreferences preferences = context.getSharedPreferences(Constants.PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (uri != null && preferences.getBoolean(Constants.PREFERENCES_RESUME_PLAY_FROM_LAST_KNOWN_TIME, false)
				&& uri.toString().equals(preferences.getString(uri.toString() + ".uri", null))) {
			return preferences.getLong(uri.toString() + ".time", 0);
		}
		return 0;
	}

	/**
	 * Seconds as "m:ss", or "h:mm:ss" from one hour on; negative values count as 0.
	 */
	public static String convertToNiceTime(long seconds) {
		long s = Math.max(0, seconds);
		long hours = s / 3600;
		long minutes = (s % 3600) / 60;
		long secs = s % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
		}
		return String.format(Locale.US, "%d:%02d", minutes, secs);
	}
}
