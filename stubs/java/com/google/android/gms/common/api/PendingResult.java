/* Stand-in for Google Play Services' PendingResult: only the members this project calls. */
package com.google.android.gms.common.api;

/**
 * A result of an API call that arrives later.
 */
public abstract class PendingResult<R extends Result> {

  /** Sets the callback to be called when the result is ready. */
  public abstract void setResultCallback(ResultCallback<? super R> callback);

}
