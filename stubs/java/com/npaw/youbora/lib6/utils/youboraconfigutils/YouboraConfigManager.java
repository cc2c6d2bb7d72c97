/* Stand-in for the Youbora library's YouboraConfigManager: reads the plugin options from SharedPreferences. */
package com.npaw.youbora.lib6.utils.youboraconfigutils;

import android.content.Context;
import android.content.SharedPreferences;

import com.npaw.youbora.lib6.plugin.Options;

/**
 * Keeps the plugin options in the shared preferences file {@link #PREFERENCES_NAME}.
 */
public class YouboraConfigManager {

  /** The shared preferences file of the options. */
  public static final String PREFERENCES_NAME = "youbora_config";

  public static final String KEY_ENABLED = "enabled";
  public static final String KEY_ACCOUNT_CODE = "accountCode";
  public static final String KEY_USERNAME = "username";
  public static final String KEY_CONTENT_TITLE = "contentTitle";
  public static final String KEY_CONTENT_RESOURCE = "contentResource";
  public static final String KEY_CONTENT_IS_LIVE = "contentIsLive";
  public static final String KEY_CONTENT_DURATION = "contentDuration";

  private static YouboraConfigManager instance;

  /** Returns the single instance. */
  public static synchronized YouboraConfigManager getInstance() {
    if (instance == null) {
      instance = new YouboraConfigManager();
    }
    return instance;
  }

  /** Returns the preferences holding the options. */
  public SharedPreferences getPreferences(Context context) {
    return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
  }

  /**
   * Reads the options. Values not stored keep the {@link Options} defaults; a live flag is only
   * set when stored, and a duration only when stored as a number.
   */
  public Options getOptions(Context context) {
    SharedPreferences preferences = getPreferences(context);
    Options options = new Options();
    options.setEnabled(preferences.getBoolean(KEY_ENABLED, options.isEnabled()));
    options.setAccountCode(preferences.getString(KEY_ACCOUNT_CODE, null));
    options.setUsername(preferences.getString(KEY_USERNAME, null));
    options.setContentTitle(preferences.getString(KEY_CONTENT_TITLE, null));
    options.setContentResource(preferences.getString(KEY_CONTENT_RESOURCE, null));
    if (preferences.contains(KEY_CONTENT_IS_LIVE)) {
      options.setContentIsLive(preferences.getBoolean(KEY_CONTENT_IS_LIVE, false));
    }
    String duration = preferences.getString(KEY_CONTENT_DURATION, null);
    if (duration != null) {
      try {
        options.setContentDuration(Double.valueOf(duration));
      } catch (NumberFormatException e) {
        // Not a number: the duration stays unknown.
      }
    }
    return options;
  }

}
