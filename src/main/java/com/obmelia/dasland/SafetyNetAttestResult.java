package com.obmelia.dasland;

import android.util.Base64;

import org.json.JSONObject;

import java.security.SecureRandom;

/**
 * The signed statement (JWS) of a SafetyNet attestation.
 */
/* package */ final class SafetyNetAttestResult {

    /**
     * Bytes of random data in a nonce
     */
    private static final int NONCE_LENGTH = 32;

    private static final SecureRandom random = new SecureRandom();

    /**
     * @return A new random nonce for an attestation request
     */
    /* package */ static byte[] generateNonce() {
        byte[] nonce = new byte[NONCE_LENGTH];
        random.nextBytes(nonce);
        return nonce;
    }

    /**
     * Checks that the statement is a well-formed JWS whose certificate chain and signature verify
     * and whose payload reports a CTS profile match. The payload's nonce is taken as given here;
     * matching it against the request nonce is left to a {@link JwsVerifier} set up with that nonce.
     *
     * @param jws The statement
     * @return false if the statement is malformed, not validly signed (the verifier's ParseException)
     * or reports no profile match
     */
    /* package */ final boolean verify(String jws) {
        JwsVerifier verifier = new JwsVerifier();
        try {
            String[] parts = jws.split("\\.");
            if (parts.length != 3) {
                return false;
            }
            JSONObject payload = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), "UTF-8"));
            verifier.setRequestNonce(Base64.decode(payload.getString("nonce"), Base64.DEFAULT));
            return verifier.verify(jws);
        } catch (Exception e) {
            return false;
        }
    }
}
