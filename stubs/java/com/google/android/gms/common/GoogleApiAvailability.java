/* Stand-in for Google Play Services' GoogleApiAvailability: Play Services are never available here. */
package com.google.android.gms.common;

import android.content.Context;

/**
 * Checks whether Google Play services are available. This stand-in has none to offer, so every
 * check answers {@link ConnectionResult#SERVICE_MISSING}.
 */
public class GoogleApiAvailability {

  private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

  GoogleApiAvailability() {
  }

  /** Returns the singleton instance. */
  public static GoogleApiAvailability getInstance() {
    return INSTANCE;
  }

  /**
   * Verifies that Google Play services are installed and enabled on this device.
   *
   * @return always {@link ConnectionResult#SERVICE_MISSING}.
   */
  public int isGooglePlayServicesAvailable(Context context) {
    return ConnectionResult.SERVICE_MISSING;
  }

}
