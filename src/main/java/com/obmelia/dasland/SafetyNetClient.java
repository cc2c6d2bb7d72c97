/*
 * Talks to the Play services SafetyNet API to turn an attestation request into a
 * SafetyNetCheckStatus. The constructor refuses to build a client unless Play services reports
 * SUCCESS, and keeps the context and callback handler for attest. attest connects a
 * GoogleApiClient, sends a fresh nonce, waits for the result callback, runs two JWS checks on the
 * response and disconnects. The callback and the waiting thread share the outcome through an
 * AtomicReference and a CountDownLatch. Each call can block its thread through two waits of up to
 * 30 seconds each.
 */
package com.obmelia.dasland;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.obmelia.dasland.SecureDeviceResult2.SafetyNetCheckStatus;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/* package */ final class SafetyNetClient {

    private Context context;
    private Handler handler;

    /**
     * @param context application context for GoogleApiClient
     * @param handler handler used to deliver callbacks
     */
    /* package */ SafetyNetClient(Context context, Handler handler) throws PlayServicesException {
        int result;
        try {
            result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        } catch (Exception e) {
            // Any exception from the availability check is reported as error code -1.
            throw new PlayServicesException(-1);
        }
        if(result != ConnectionResult.SUCCESS){
            // A non-SUCCESS code is passed through so callers can see why Play services is
            // unusable.
            throw new PlayServicesException(result);
        }

        this.context = context;
        this.handler = handler;
    }

    /* package */ final class PlayServicesException extends Exception {

        private final int errorCode;

        /* package */ PlayServicesException(int errorCode){
            super("Google Play Services not available: " + errorCode);
            this.errorCode = errorCode;
        }

        /* package */ final int getErrorCode() {
            return errorCode;
        }
    }

    /**
     * @return status of attest request or ERROR if the request could not be completed
     */
    /* package */ final SafetyNetCheckStatus attest() throws Exception {

        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
        builder.addApi(SafetyNet.API);
        // With a handler, the client's callbacks run on that handler's looper, as Dasland arranges
        // with its HandlerThread.
        if(handler != null) {
            builder.setHandler(handler);
        }
        final GoogleApiClient apiClient = builder.build();

        // A failed or timed-out connection returns ERROR without sending a request.
        ConnectionResult conResult = apiClient.blockingConnect(30, TimeUnit.SECONDS);
        if (!conResult.isSuccess()){
            return SafetyNetCheckStatus.ERROR;
        }

        // Kept so JwsVerifier can compare it with the nonce echoed in the response payload.
        final byte[] nonce = SafetyNetAttestResult.generateNonce();
        // Stays UNKNOWN if the attestation status is not a success or if no callback arrives
        // before the wait ends.
        final AtomicReference<SafetyNetCheckStatus> status = new AtomicReference<>(SafetyNetCheckStatus.UNKNOWN);
        final CountDownLatch lock = new CountDownLatch(1);

        PendingResult<SafetyNetApi.AttestationResult> pendingResult =
                SafetyNet.SafetyNetApi.attest(apiClient, nonce);
        pendingResult.setResultCallback(new ResultCallback<SafetyNetApi.AttestationResult>() {
            @Override
            public void onResult(SafetyNetApi.AttestationResult attestationResult) {
                if (attestationResult.getStatus().isSuccess()) {
                    try {
                        String jwsResponse = attestationResult.getJwsResult();

                        SafetyNetAttestResult jwsValidationResult = new SafetyNetAttestResult();
                        JwsVerifier verifier = new JwsVerifier();
                        verifier.setRequestNonce(nonce);

                        // JwsVerifier runs only when the first check passes, and SECURE needs both
                        // checks to pass. Any exception, such as a ParseException from either
                        // check, yields ERROR instead.
                        boolean jwsSignatureValid = jwsValidationResult.verify(jwsResponse);
                        boolean schemaValid = false;
                        if (jwsSignatureValid){
                            schemaValid = verifier.verify(jwsResponse);
                        }
                        SafetyNetCheckStatus resultStatus = jwsSignatureValid && schemaValid ? SafetyNetCheckStatus.SECURE : SafetyNetCheckStatus.INSECURE;
                        status.set(resultStatus);
                    }
                    catch (Exception e) {
                        status.set(SafetyNetCheckStatus.ERROR);
                    }
                }
                // Counted down on every path, so a failed status ends the wait at once.
                lock.countDown();
            }
        });

        // The timeout result is ignored, so after 30 seconds without a callback the status read
        // below is still UNKNOWN.
        lock.await(30, TimeUnit.SECONDS);

        // Disconnects after the wait whatever the outcome.
        apiClient.disconnect();

        return status.get();
    }
}
