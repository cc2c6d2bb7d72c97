/*
 * Validates an attestation response in compact JWS form and decides whether it vouches for a
 * matching, profile-compatible device. verify splits the token into header, payload and signature,
 * and checks the header's x5c certificate chain against the device CA store. It requires the leaf
 * certificate to carry the name attest.android.com, then checks an RS256 signature over the
 * encoded header and payload using that leaf. Only after that does it decode the payload,
 * returning true only when the payload nonce equals the nonce given to setRequestNonce and
 * ctsProfileMatch is true. setRequestNonce must therefore be called first, and each structural or
 * cryptographic failure is reported as a ParseException with offset 0.
 */
package com.obmelia.dasland;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/* package */ class JwsVerifier {

    @SuppressWarnings("unused")
    private static final String TAG = JwsVerifier.class.getSimpleName();

    /**
     * Decoded from the payload's nonce field by verify and compared with requestNonce.
     */
    private byte[] payloadNonce;
    /**
     * Recorded from the payload by verify; isValid reads only the nonce and ctsProfileMatch.
     */
    @SuppressWarnings("unused")
    private String timestampMs;
    @SuppressWarnings("unused")
    private String apkPackageName;
    @SuppressWarnings("unused")
    private byte[] apkCertificateDigest;
    @SuppressWarnings("unused")
    private byte[] apkDigest;
    private boolean ctsProfileMatch;

    private byte[] requestNonce;

    @SuppressWarnings("unused")
    private String jws;

    /**
     * @param requestNonce attest request nonce
     */
    final void setRequestNonce(byte[] requestNonce) {
        this.requestNonce = requestNonce;
    }


    /**
     * Compares byte by byte and stops at the first mismatch; a match needs equal lengths and the
     * loop reaching the end. For two 3-byte arrays that differ at index 1, i stops at 1 and the
     * result is false, while two empty arrays match.
     */
    private boolean isValid() {
        boolean nonceMatches = false;
        if (payloadNonce.length == requestNonce.length) {
            int i;
            for (i = 0; i < payloadNonce.length; i++) {
                if (payloadNonce[i] != requestNonce[i]){
                    break;
                }
            }
            nonceMatches = i == payloadNonce.length;
        }
        return nonceMatches && ctsProfileMatch;
    }

    /**
     *
     * @param jws JWS to verify
     * @return Whether response from the server is valid
     * @throws ParseException if the jws does not follow the structure or if the signature fails
     * verification, as the response may have been tampered with.
     */
    final boolean verify(String jws)
            throws ParseException {

        this.jws = jws;
        // The dot is escaped because split takes a regex. Split also drops trailing empty strings,
        // so a token like a.b. yields two parts and is rejected below.
        String[] jwsParts = jws.split("\\.");

        if (jwsParts.length != 3) {
            throw new ParseException("Wrong number of jws segments", 0);
        }

        String jwsSig;
        String jwsHeader;
        String algorithm;
        X509Certificate dasCert;
        try {
            byte[] headerData = Base64.decode(jwsParts[0], Base64.URL_SAFE);
            jwsHeader = new String(headerData, "UTF-8");
            JSONObject headerJson = new JSONObject(jwsHeader);
            // A missing alg or x5c member throws inside this block and is reported as a header
            // parsing failure.
            algorithm = headerJson.getString("alg");
            JSONArray chain = headerJson.getJSONArray("x5c");
            dasCert = parseCertChain(chain);
        }
        catch (ParseException ex) {
            // Keeps the more specific message from parseCertChain instead of replacing it with the
            // generic one below.
            throw ex;
        }
        catch (Exception ex) {
            throw new ParseException("jws Header parsing failed", 0);
        }
        try {
            byte[] sigData = Base64.decode(jwsParts[2], Base64.URL_SAFE);
            // The signing input is the header and payload segments, still base64url-encoded and
            // joined by a dot, exactly as received.
            jwsSig = jwsParts[0] + "." + jwsParts[1];
            boolean verified = false;

            try {
                // Only RS256 is accepted; this ParseException is caught just below and surfaces as
                // a signature verification failure.
                if (algorithm == null || algorithm.compareTo("RS256") != 0) {
                    throw new ParseException("jws header parsing failed: Invalid signature algorithm.", 0);
                }
                Signature sig;
                // SHA256withRSA is the JCA name for the RS256 JWS algorithm.
                sig = Signature.getInstance("SHA256withRSA");
                sig.initVerify(dasCert);
                sig.update(jwsSig.getBytes("UTF-8"));
                verified = sig.verify(sigData);
            } catch (Exception ex) {
                throw new ParseException("Signature verification failed.", 0);
            }

            // A signature that parses but does not verify also throws, so verify never returns
            // false for a bad signature.
            if (!verified) {
                throw new ParseException("Signature verification failed.", 0);
            }
        }
        catch (ParseException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new ParseException("jws signature parsing failed", 0);
        }

        try {
            // The payload is read only after the signature has been checked.
            String jwsPayload = new String(Base64.decode(jwsParts[1], Base64.URL_SAFE), "UTF-8");
            JSONObject json = new JSONObject(jwsPayload);
            // Fields inside the payload use standard base64, unlike the URL-safe segments, and any
            // missing field fails the whole payload.
            payloadNonce = Base64.decode(json.getString("nonce"), Base64.DEFAULT);
            timestampMs = json.getString("timestampMs");
            apkPackageName = json.getString("apkPackageName");
            apkCertificateDigest = Base64.decode(json.getString("apkCertificateDigestSha256"), Base64.DEFAULT);
            apkDigest = Base64.decode(json.getString("apkDigestSha256"), Base64.DEFAULT);
            ctsProfileMatch = json.getBoolean("ctsProfileMatch");
        }
        catch (Exception ex) {
            throw new ParseException("jws payload parsing failed", 0);
        }

        return isValid();
    }

    /**
     * Returns the leaf certificate after checking three things: each entry is currently valid, the
     * chain in its given order (leaf first) validates to an anchor in the device CA store, and the
     * leaf carries the DNS name attest.android.com.
     */
    private static X509Certificate parseCertChain(JSONArray x5c) throws ParseException {
        if (x5c == null || x5c.length() <= 0) {
            throw new ParseException("No certificate chain found.", 0);
        }
        List<Certificate> chain = new LinkedList<>();
        X509Certificate dasCert;
        Collection<List<?>> subjectAlternativeNames;
        try {
            CertificateFactory fact = CertificateFactory.getInstance("X.509");
            for (int i = 0; i < x5c.length(); i++) {
                String certificate = x5c.getString(i);
                byte[] certBytes = Base64.decode(certificate, Base64.DEFAULT);
                X509Certificate cert = (X509Certificate) fact.generateCertificate(new ByteArrayInputStream(certBytes));
                // checkValidity throws for any certificate outside its validity period at the
                // current time.
                cert.checkValidity();
                chain.add(cert);
            }
            CertPath certPath = fact.generateCertPath(chain);
            KeyStore trustAnchors = KeyStore.getInstance("AndroidCAStore");
            // A KeyStore must be loaded before use; the CA store needs no input stream.
            trustAnchors.load(null);
            // The trusted certificate entries of the store become the trust anchors, and the empty
            // selector sets no target constraints.
            PKIXBuilderParameters validationParams = new PKIXBuilderParameters(trustAnchors, new X509CertSelector());
            // No CRL or OCSP revocation checks are made during validation.
            validationParams.setRevocationEnabled(false);
            CertPathValidator certValidator = CertPathValidator.getInstance("PKIX");
            // Will throw exception if cert path is invalid
            certValidator.validate(certPath, validationParams);
            dasCert = (X509Certificate) chain.get(0);

            subjectAlternativeNames = ((X509Certificate)chain.get(0)).getSubjectAlternativeNames();
        }
        catch (Exception e) {
            throw new ParseException("Certificate chain validation failed.", 0);
        }

        boolean dnsNameMatches = false;
        if (subjectAlternativeNames != null) {
            for (List<?> san : subjectAlternativeNames) {
                // Each name is a two-element list of type and value, and type 2 is dNSName in an
                // X.509 GeneralName.
                if (san.size() == 2 && ((Integer) san.get(0)) == 2) {
                    Object sdn = san.get(1);
                    if ("attest.android.com".equals(sdn)) {
                        dnsNameMatches = true;
                        break;
                    }
                }
            }
        }
        if (!dnsNameMatches) {
            throw new ParseException("Unable to validate sender certificate DNS name.", 0);
        }
        return dasCert;
    }

}
