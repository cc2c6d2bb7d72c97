/* Stand-in for Google Play Services' ResultCallback: only the members this project implements. */
package com.google.android.gms.common.api;

/**
 * Receives the result of an API call.
 */
public interface ResultCallback<R extends Result> {

  /** Called when the result is ready. */
  void onResult(R result);

}
