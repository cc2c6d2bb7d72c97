/* Stand-in for Google Play Services' SafetyNet: with no Play Services, every attestation fails. */
package com.google.android.gms.safetynet;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

/**
 * The SafetyNet entry points. Play Services are not available here, so an attestation request
 * answers at once with an unsuccessful status and no JWS.
 */
public final class SafetyNet {

  private SafetyNet() {
  }

  /** The API to add to a {@link GoogleApiClient}. */
  public static final Api API = new Api("SafetyNet.API");

  /** The attestation API. */
  public static final SafetyNetApi SafetyNetApi = new SafetyNetApi() {
    @Override
    public PendingResult<AttestationResult> attest(GoogleApiClient client, byte[] nonce) {
      return new PendingResult<AttestationResult>() {
        @Override
        public void setResultCallback(ResultCallback<? super AttestationResult> callback) {
          callback.onResult(new AttestationResult() {
            @Override
            public Status getStatus() {
              return new Status(ConnectionResult.SERVICE_MISSING);
            }

            @Override
            public String getJwsResult() {
              return null;
            }
          });
        }
      };
    }
  };

}
