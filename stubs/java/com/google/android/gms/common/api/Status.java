/* Stand-in for Google Play Services' Status: only the members this project uses. */
package com.google.android.gms.common.api;

import com.google.android.gms.common.ConnectionResult;

/**
 * The status of an API call.
 */
public final class Status {

  private final int statusCode;

  public Status(int statusCode) {
    this.statusCode = statusCode;
  }

  /** Returns the status code. */
  public int getStatusCode() {
    return statusCode;
  }

  /** Returns whether the call was successful. */
  public boolean isSuccess() {
    return statusCode == ConnectionResult.SUCCESS;
  }

}
