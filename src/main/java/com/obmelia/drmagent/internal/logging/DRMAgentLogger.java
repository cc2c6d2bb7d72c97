package com.obmelia.drmagent.internal.logging;

import android.util.Log;

import com.obmelia.drmagent.DRMLogCallback;
import com.obmelia.drmagent.DRMLogLevel;
import com.obmelia.drmagent.internal.pool.ObjectPool;

import java.util.Collections;

/**
 * Logging of the agent: Java messages go to the Android log when their level is enabled; native log
 * events and Java errors go to the application's {@link DRMLogCallback}.
 */
public final class DRMAgentLogger {

    private static final String TAG = "DRMAgent";

    /**
     * Least severe level that is logged
     */
    private static volatile DRMLogLevel logLevel = DRMLogLevel.WARNING;

    private static volatile DRMLogCallback logCallback;

    private DRMAgentLogger() {
    }

    /**
     * Sets the least severe level that is logged; null logs nothing.
     */
    public static void setLogLevel(DRMLogLevel level) {
        logLevel = level;
    }

    /**
     * Sets the callback that receives the native log events; null stops the delivery.
     */
    public static void setLogCallback(DRMLogCallback callback) {
        logCallback = callback;
    }

    private static boolean isLoggable(DRMLogLevel level) {
        DRMLogLevel current = logLevel;
        return current != null && level.ordinal() >= current.ordinal();
    }

    public static boolean isLoggableV() {
        return isLoggable(DRMLogLevel.VERBOSE);
    }

    public static boolean isLoggableD() {
        return isLoggable(DRMLogLevel.DEBUG);
    }

    public static void v(String format, Object... args) {
        if (isLoggableV()) {
            Log.v(TAG, format(format, args));
        }
    }

    public static void d(String format, Object... args) {
        if (isLoggableD()) {
            Log.d(TAG, format(format, args));
        }
    }

    public static void w(String format, Object... args) {
        if (isLoggable(DRMLogLevel.WARNING)) {
            Log.w(TAG, format(format, args));
        }
    }

    /**
     * Logs an error, and hands it to the application's callback too.
     */
    public static void e(String format, Object... args) {
        String message = format(format, args);
        if (isLoggable(DRMLogLevel.ERROR)) {
            Log.e(TAG, message);
        }
        storeNativeLogEvent(DRMLogLevel.ERROR.ordinal(), TAG, message);
    }

    /**
     * Replaces each "{}" in turn by the next argument, e.g. ("a={} b={}", 1, 2) gives "a=1 b=2".
     * Placeholders without an argument stay as they are.
     */
    static String format(String format, Object... args) {
        StringBuilder result = new StringBuilder(format.length() + 16 * args.length);
        int start = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", start);
            if (at < 0) {
                break;
            }
            result.append(format, start, at).append(arg);
            start = at + 2;
        }
        return result.append(format, start, format.length()).toString();
    }

    /**
     * Hands a native log event to the application's callback, if one is set and the event's level
     * is enabled. The entry comes from the log entry pool and goes back to it after the callback
     * returns.
     *
     * @param level The native level: the ordinal of a {@link DRMLogLevel}
     * @param tag The tag or facility of the event
     * @param message The text of the event
     */
    public static void storeNativeLogEvent(int level, String tag, String message) {
        DRMLogCallback callback = logCallback;
        DRMLogLevel[] levels = DRMLogLevel.values();
        // Levels beyond the known ones count as the most severe
        DRMLogLevel eventLevel = levels[Math.max(0, Math.min(level, levels.length - 1))];
        if (callback == null || !isLoggable(eventLevel)) {
            return;
        }
        DRMLogCallback.DRMLogEntry entry =
                (DRMLogCallback.DRMLogEntry) ObjectPool.getDRMLogEntryObjectPool().acquireObject();
        try {
            entry.mTimestamp = System.currentTimeMillis();
            entry.mLogLevel = eventLevel;
            entry.mTag = tag;
            entry.mMessage = message;
            callback.processDRMLogEntries(Collections.singletonList(entry));
        } finally {
            ObjectPool.getDRMLogEntryObjectPool().releaseObject(entry);
        }
    }
}
