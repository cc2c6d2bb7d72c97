package com.obmelia.drm.android.reference;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Applies the licence type preferences of the settings screen to a licence server URL.
 */
public class LicenseAcquisitionHelper {

	private static final String TAG = "LicenseAcquisitionHelper";

	/**
	 * Appends one query parameter per licence type forced in the preferences: an acknowledgement
	 * licence, a time based licence of the given minutes, an interval licence of the given seconds
	 * and an output protection level. Without forced types the URL is returned unchanged.
	 *
	 * @param context context of the application preferences
	 * @param licenseURL the licence server URL, may be null
	 * @return the rewritten URL, null for a null URL
	 */
	public static String performURLRewrite(Context context, String licenseURL) {
		if (licenseURL == null) {
			return null;
		}
		SharedPreferences preferences = context.getSharedPreferences(Constants.PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		StringBuilder url = new StringBuilder(licenseURL);

		if (preferences.getBoolean(Constants.PREFERENCES_FORCE_ACKNOWLEDGEMENT_LICENSE_FOR_CONTENT, false)) {
			appendParameter(url, "UseAcknowledgement", "true");
		}
		if (preferences.getBoolean(Constants.PREFERENCES_FORCE_TIMEBASED_LICENSE_FOR_CONTENT, false)) {
			appendParameter(url, "TimeBasedMinutes", "" + preferences.getInt(Constants.PREFERENCES_TIMEBASED_LICENSE_NUM_MINUTES, 0));
		}
		if (preferences.getBoolean(Constants.PREFERENCES_FORCE_INTERVAL_LICENSE_FOR_CONTENT, false)) {
			appendParameter(url, "IntervalSeconds", "" + preferences.getInt(Constants.PREFERENCES_INTERVAL_LICENSE_NUM_SECONDS, 0));
		}
		if (preferences.getBoolean(Constants.PREFERENCES_FORCE_OPL_LICENSE_FOR_CONTENT, false)) {
			appendParameter(url, "OutputProtectionLevel", "" + preferences.getInt(Constants.PREFERENCES_OPL_LICENSE_LEVEL, 0));
		}

		Log.d(TAG, "Licence URL " + licenseURL + " -> " + url);
		return url.toString();
	}

	private static void appendParameter(StringBuilder url, String name, String value) {
		url.append(url.indexOf("?") < 0 ? '?' : '&').append(name).append('=').append(value);
	}
}
