/* Stand-in for the ExoPlayer 2 engine's Util: only the members this project uses. */
package com.obmelia.android.exoplayer.util;

import android.os.Build;

/**
 * Miscellaneous utility methods.
 */
public final class Util {

  private Util() {}

  /** The SDK version of the device. */
  public static final int SDK_INT = Build.VERSION.SDK_INT;

}
