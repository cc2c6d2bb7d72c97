/* Stand-in for the Youbora library's YouboraLog: only the members this project calls; it prints to android.util.Log. */
package com.npaw.youbora.lib6;

import android.util.Log;

/**
 * The library's log, printed to {@link Log} under the tag "Youbora" for messages at or above the
 * debug level.
 */
public final class YouboraLog {

  private static final String TAG = "Youbora";

  /** Log levels, from quietest to most talkative. */
  public enum Level {
    SILENT(6), ERROR(5), WARNING(4), NOTICE(3), DEBUG(2), VERBOSE(1);

    private final int level;

    Level(int level) {
      this.level = level;
    }

    /** Returns whether a message of the given level is printed at this debug level. */
    public boolean isAtLeast(Level messageLevel) {
      return messageLevel.level >= level;
    }
  }

  private static volatile Level debugLevel = Level.ERROR;

  private YouboraLog() {
  }

  /** Sets the level from which messages are printed. */
  public static void setDebugLevel(Level level) {
    debugLevel = level;
  }

  public static void error(String message) {
    reportLogMessage(Level.ERROR, message);
  }

  public static void error(Exception exception) {
    if (debugLevel.isAtLeast(Level.ERROR)) {
      Log.e(TAG, "Exception", exception);
    }
  }

  public static void notice(String message) {
    reportLogMessage(Level.NOTICE, message);
  }

  public static void debug(String message) {
    reportLogMessage(Level.DEBUG, message);
  }

  /** Prints a message of the given level if the debug level lets it through. */
  public static void reportLogMessage(Level level, String message) {
    if (level == Level.SILENT || !debugLevel.isAtLeast(level)) {
      return;
    }
    switch (level) {
      case ERROR:
        Log.e(TAG, message);
        break;
      case WARNING:
        Log.w(TAG, message);
        break;
      case NOTICE:
        Log.i(TAG, message);
        break;
      case DEBUG:
        Log.d(TAG, message);
        break;
      default:
        Log.v(TAG, message);
        break;
    }
  }

}
