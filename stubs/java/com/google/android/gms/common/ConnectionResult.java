/* Stand-in for Google Play Services' ConnectionResult: only the members this project uses. */
package com.google.android.gms.common;

/**
 * The result of a connection attempt or availability check.
 */
public final class ConnectionResult {

  /** The connection was successful. */
  public static final int SUCCESS = 0;
  /** Google Play services is missing on this device. */
  public static final int SERVICE_MISSING = 1;

  private final int statusCode;

  public ConnectionResult(int statusCode) {
    this.statusCode = statusCode;
  }

  /** Returns the error code (one of the constants above). */
  public int getErrorCode() {
    return statusCode;
  }

  /** Returns whether the connection was successful. */
  public boolean isSuccess() {
    return statusCode == SUCCESS;
  }

}
