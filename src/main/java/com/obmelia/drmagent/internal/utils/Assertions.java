package com.obmelia.drmagent.internal.utils;

import android.os.Looper;

/**
 * Checks of arguments, state and threads, failing with a runtime exception.
 */
public final class Assertions {

    private Assertions() {
    }

    /**
     * @throws IllegalArgumentException if expression is false
     */
    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * @throws IllegalStateException with the message if expression is false
     */
    public static void checkState(boolean expression, String message) {
        if (!expression) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * @throws IllegalStateException if called on the application's main thread
     */
    public static void checkNotMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Not allowed on the main thread");
        }
    }
}
