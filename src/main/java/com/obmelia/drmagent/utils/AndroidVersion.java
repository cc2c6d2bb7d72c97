package com.obmelia.drmagent.utils;

import android.os.Build;

/**
 * Version of the Android platform the application runs on.
 */
public final class AndroidVersion {

    /**
     * The SDK level of the platform, {@link Build.VERSION#SDK_INT}.
     */
    public static final int BUILD_VERSION_SDK_INT = Build.VERSION.SDK_INT;

    private AndroidVersion() {
    }
}
