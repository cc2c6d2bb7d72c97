/*
 * Stand-in for the absent native library of the DRM agent (libdrmagent_downloadable_jni.so).
 * Built empty by the test build into target/native/ so that the agent's library loader finds and
 * loads a real library file from the directory the tests give as nativeLibraryDir; every native
 * method is implemented by the Robolectric shadows in stubs/robolectric/nativecore.
 */
