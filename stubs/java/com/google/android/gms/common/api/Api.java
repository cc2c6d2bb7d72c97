/* Stand-in for Google Play Services' Api: only the members this project uses. */
package com.google.android.gms.common.api;

/**
 * Describes an API that a {@link GoogleApiClient} can connect to.
 */
public final class Api {

  private final String name;

  public Api(String name) {
    this.name = name;
  }

  /** Returns the name of the API. */
  public String getName() {
    return name;
  }

}
