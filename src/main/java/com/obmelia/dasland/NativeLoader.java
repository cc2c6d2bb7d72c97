package com.obmelia.dasland;

/* package */  final class NativeLoader {

    private static boolean loaded = false;

    /**
     * @throws java.lang.RuntimeException if library is not available
     */
    /* package */ static synchronized void loadNative() throws RuntimeException {
        // The flag makes loading happen at most once per process. Later calls return immediately.
        if (!loaded) {
            try {
                System.loadLibrary("dasl-android");
                loaded = true;
            } catch(Error e){
                throw new RuntimeException("Could not load dasland native library");
            }
        }
    }

    /**
     * Marks the native library as loaded without loading it.
     */
    /* package */  static synchronized void markLoaded() {
        loaded = true;
    }
}
