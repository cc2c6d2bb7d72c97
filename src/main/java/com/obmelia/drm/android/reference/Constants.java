/*
 * Shared string constants with no behaviour of their own. The preference keys name entries in the
 * single preferences file named below. The configuration values give fixed paths, host addresses,
 * file names and a date format. The last group holds an intent extra key, a properties file name
 * and a tag. Changing a key's string value changes where data is stored or looked up, while
 * renaming only the constant does not.
 */
package com.obmelia.drm.android.reference;

/**
 * All application-wide constants should go here
 */
public class Constants
{
	/**
	 * Shared Preferences File Name
	 */
	public static final String PREFERENCES_FILENAME = "obmeLiaSharedPref";

	/**
	 * Parameters stored and retrieved from Shared Preferences
	 */
	public static final String PREFERENCES_HTTPS_CLIENT_TRUST_ALL_CERTS = "PREFERENCES_HTTPS_CLIENT_TRUST_ALL_CERTS";
	/**
	 * A stored preference is found by its string value, not by the constant's name. Several values
	 * here differ from their names, for example this one and the two lowercase keys. Editing a
	 * value silently loses settings saved under the old key.
	 */
	public static final String PREFERENCES_AGENT_LOG_LEVEL = "AGENT_LOG_LEVEL";
	public static final String PREFERENCES_STORE_DRM_LOGS = "store_drm_logs";
	public static final String PREFERENCES_USE_CONTENT_FROM_US = "PREFERENCES_USE_CONTENT_FROM_US";
	public static final String PREFERENCES_USE_REMOTE_URL_FOR_NATIVE_PLAYER = "PREFERENCES_USE_REMOTE_URL_FOR_NATIVE_PLAYER";
	/**
	 * The value has a space where the constant name has an underscore. Code that reads or writes
	 * this setting must go through the constant rather than retyping the key.
	 */
	public static final String PREFERENCES_PLAY_ENABLERS = "PREFERENCES_PLAY ENABLERS";
	public static final String PREFERENCES_FORCE_ACKNOWLEDGEMENT_LICENSE_FOR_CONTENT = "PREFERENCES_FORCE_ACKNOWLEDGEMENT_LICENSE_FOR_CONTENT";
	public static final String PREFERENCES_FORCE_TIMEBASED_LICENSE_FOR_CONTENT = "PREFERENCES_FORCE_TIMEBASED_LICENSE_FOR_CONTENT";
	public static final String PREFERENCES_TIMEBASED_LICENSE_NUM_MINUTES = "PREFERENCES_TIMEBASED_LICENSE_NUM_MINUTES";
	public static final String PREFERENCES_FORCE_INTERVAL_LICENSE_FOR_CONTENT = "PREFERENCES_FORCE_INTERVAL_LICENSE_FOR_CONTENT";
	public static final String PREFERENCES_INTERVAL_LICENSE_NUM_SECONDS = "PREFERENCES_INTERVAL_LICENSE_NUM_SECONDS";
	public static final String PREFERENCES_FORCE_OPL_LICENSE_FOR_CONTENT = "PREFERENCES_FORCE_OPL_LICENSE_FOR_CONTENT";
	public static final String PREFERENCES_OPL_LICENSE_LEVEL = "PREFERENCES_OPL_LICENSE_LEVEL";
	public static final String PREFERENCES_RESUME_PLAY_FROM_LAST_KNOWN_TIME = "PREFERENCES_RESUME_PLAY_FROM_LAST_KNOWN_TIME";
	public static final String PREFERENCES_USE_URL_FROM_HEADER = "PREFERENCES_USE_URL_FROM_HEADER";
	public static final String PREFERENCES_SHOW_SUBTITLES = "PREFERENCES_SHOW_SUBTITLES";
	public static final String PREFERENCES_NEXTREAMING_RENDERER = "NEXTREAMING_RENDERER";
	public static final String PREFERENCES_NEXTREAMING_LOG_LEVEL = "NEXTREAMING_LOG_LEVEL";
	public static final String PREFERENCES_EULA_ACCEPTED = "PREFERENCES_EULA_ACCEPTED";
	public static final String PREFERENCES_USE_WEB_INITIATOR_LA_HANDLER = "PREFERENCES_USE_WEB_INITIATOR_LA_HANDLER";
	public static final String PREFERENCES_WEB_INITIATOR_URL = "PREFERENCES_WEB_INITIATOR_URL";
	public static final String PREFERENCES_HDMI_SETTING = "PREFERENCES_HDMI_SETTING";
	public static final String PREFERENCES_LOCK_SCREEN_TO_LANDSCAPE_MODE_FOR_NEXPLAYER = "PREFERENCES_LOCK_SCREEN_TO_LANDSCAPE_MODE_FOR_NEXPLAYER";
	public static final String PREFERENCES_IGNORE_MIMETYPE_VALIDATION_ERRORS = "PREFERENCES_IGNORE_MIMETYPE_VALIDATION_ERRORS";
	public static final String PREFERENCES_SHOW_TIMESTAMP_IN_LIVE_STREAMS = "PREFERENCES_SHOW_TIMESTAMP_IN_LIVE_STREAMS";
	public static final String PREFERENCES_USE_HEADLESS_HLS = "PREFERENCES_USE_HEADLESS_HLS";
	public static final String PREFERENCES_SHOW_ADVANCED_OPTIONS = "PREFERENCES_SHOW_ADVANCED_OPTIONS";
	/**
	 * This key is distinct from "store_drm_logs" above, so the two settings are stored and read
	 * independently.
	 */
	public static final String PREFERENCES_SAVE_LOGS = "save_logs";

	public static final String CONFIGURATION_DRM_AGENT_USER_STRING = "ExampleVendor/X (DRM Fusion Agent Reference Player)";
	/**
	 * The absolute directory ends in a slash, so a file name can be appended directly without
	 * adding a separator.
	 */
	public static final String CONFIGURATION_CDESC_PATH = "/sdcard/obmelia/";
	/**
	 * The two archive locations differ only in their file-name suffix, which selects the variant
	 * for each player.
	 */
	public static final String CONFIGURATION_REMOTE_CONTENT_LOCATION_NEX = "http://drm-eu.example/content/CDESCS/CDESC_DAAND_NEX.zip";
	public static final String CONFIGURATION_REMOTE_CONTENT_LOCATION_EXO = "http://drm-eu.example/content/CDESCS/CDESC_DAAND_EXO.zip";
	public static final String CONFIGURATION_RUNTIME_APPLICATION_DATA_FILE = "drmagent.rad";
	public static final String CONFIGURATION_CUSTOM_DATA_FILE_NAME = "custom-data.txt";
	/**
	 * These host values include the scheme and have no trailing slash, so any path appended to
	 * them must begin with "/".
	 */
	public static final String CONFIGURATION_US_HOST_NAME = "http://drm-us.example";
	public static final String CONFIGURATION_EU_HOST_NAME = "http://drm-eu.example";
	public static final String CONFIGURATION_DEV_HOST_NAME = "http://drm-dev.example";
	/**
	 * This is a java.util.Formatter pattern. Every field uses argument index 1$, so a single
	 * date-like argument (Date, Calendar or long millis) fills all six fields. The result is a
	 * two-digit month, day and four-digit year, then a 24-hour hour, minute and second.
	 */
	public static final String CONFIGURATION_MMDDYYHHMMSS_DATE_FORMAT = "%1$tm/%1$td/%1$tY %1$tH:%1$tM:%1$tS";
	/**
	 * The join and leave trigger URLs are identical except for the deviceAction parameter, so any
	 * other parameter change must be made in both.
	 */
	public static final String CONFIGURATION_DOMAIN_JOIN_WEB_INITIATOR_URL = "http://drm-eu.example/test-portal/device/triggerGenerator.form?deviceAction=join&domainID=0136A6A335C4E490D&contentDistributorID=eval&rightsIssuerID=PR1&dotwopass=true&technologyType=MS-DRM-PLAYREADY&device=anonymous";
	public static final String CONFIGURATION_DOMAIN_LEAVE_WEB_INITIATOR_URL = "http://drm-eu.example/test-portal/device/triggerGenerator.form?deviceAction=leave&domainID=0136A6A335C4E490D&contentDistributorID=eval&rightsIssuerID=PR1&dotwopass=true&technologyType=MS-DRM-PLAYREADY&device=anonymous";

	/**
	 * Key under which playback details are put into and read back from an Intent's extras. Sender
	 * and receiver must both use this same string.
	 */
	public static final String INTENT_EXTRA_CONTENT_PLAYBACK_INFO = "INTENT_EXTRA_CONTENT_PLAYBACK_INFO";
	public static final String CONFIGURATION_PROPERTIES_FILE = "drmagent-configuration.properties";
	public static final String ADVANCED_OPTIONS_TAG = "advanced";
}
