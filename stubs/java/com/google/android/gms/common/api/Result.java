/* Stand-in for Google Play Services' Result: only the members this project uses. */
package com.google.android.gms.common.api;

/**
 * The result of an API call.
 */
public interface Result {

  /** Returns the status of the call. */
  Status getStatus();

}
