package com.obmelia.drm.android.reference.xoplayer;

/**
 * This class contains the XO_PLAYER_VERSION attribute shown in the application's version
 * information.
 * 
 * ${xoplayer.version} is a placeholder meant to be replaced at build time.
 */
public class VersionPlayer
{
    /**
     * Appended to sMiscVersionInfo; it holds the literal placeholder text unless replaced during
     * the build.
     */
    public static String XO_PLAYER_VERSION = "${xoplayer.version}";
}
