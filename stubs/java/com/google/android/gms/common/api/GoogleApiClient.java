/* Stand-in for Google Play Services' GoogleApiClient: with no Play Services, it never connects. */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.common.ConnectionResult;

import java.util.concurrent.TimeUnit;

/**
 * The entry point for Google Play services calls. Play Services are not available here, so a
 * connection attempt fails at once with {@link ConnectionResult#SERVICE_MISSING}.
 */
public final class GoogleApiClient {

  private GoogleApiClient() {
  }

  /**
   * Connects to Google Play services, blocking for at most the given time.
   *
   * @return always an unsuccessful {@link ConnectionResult} ({@link ConnectionResult#SERVICE_MISSING}).
   */
  public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
    return new ConnectionResult(ConnectionResult.SERVICE_MISSING);
  }

  /** Closes the connection (there is none). */
  public void disconnect() {
  }

  /**
   * Builds a {@link GoogleApiClient}.
   */
  public static final class Builder {

    public Builder(Context context) {
    }

    /** Adds an API to connect to. */
    public Builder addApi(Api api) {
      return this;
    }

    /** Sets the handler on which callbacks are delivered. */
    public Builder setHandler(Handler handler) {
      return this;
    }

    /** Builds the client. */
    public GoogleApiClient build() {
      return new GoogleApiClient();
    }

  }

}
