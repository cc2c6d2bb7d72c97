/* Stand-in for Google Play Services' SafetyNetApi: only the members this project uses. */
package com.google.android.gms.safetynet;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

/**
 * The SafetyNet attestation API.
 */
public interface SafetyNetApi {

  /**
   * Requests an attestation of the device.
   *
   * @param client A connected client.
   * @param nonce A nonce bound to the attestation.
   */
  PendingResult<AttestationResult> attest(GoogleApiClient client, byte[] nonce);

  /**
   * The result of an attestation request.
   */
  interface AttestationResult extends Result {

    /** Returns the attestation as a JWS string. */
    String getJwsResult();

  }

}
