/*
 * Tests JwsVerifier and SafetyNetAttestResult against compact JWS attestation statements that the
 * tests build themselves. A class-wide setup runs the JDK keytool once to make an RSA key and a
 * self-signed certificate, kept in static fields. sign signs with that key and puts the
 * certificate in the header's x5c list, while TestCaStore hands the same certificate out as the
 * one entry of an "AndroidCAStore" key store. Each test calls installCaStore before verifying, and
 * removeCaStore runs after every test, so the provider never carries over into the next test.
 */
package com.obmelia.dasland;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

/**
 * Signs attestation statements with a self-signed certificate for attest.android.com made by the
 * JDK's keytool, which the test makes the only anchor of the "AndroidCAStore" key store.
 */
@RunWith(RobolectricTestRunner.class)
public class JwsVerifierTest {

    /**
     * Used both to install the provider and to remove it by name, so the two steps must share this
     * value.
     */
    private static final String PROVIDER = "TestAndroidCAStore";
    /**
     * The payload carries these bytes and verify passes them as the expected nonce; a statement
     * matches only when both are the same bytes.
     */
    private static final byte[] NONCE = "request-nonce-0123456789".getBytes(StandardCharsets.UTF_8);

    /**
     * Filled once by makeCertificate: the key signs in sign, and the certificate goes into the x5c
     * header and into TestCaStore.
     */
    private static PrivateKey key;
    private static X509Certificate certificate;

    @BeforeClass
    public static void makeCertificate() throws Exception {
        // createTempFile is used only to get a unique name; deleting the empty file lets keytool
        // create a new PKCS12 store at that path instead of meeting an existing empty file.
        File store = File.createTempFile("attest", ".p12");
        store.delete();
        // The certificate is a 2048-bit RSA key valid for 2 days, so it is current during the run;
        // CN and SAN both name attest.android.com. Error output is merged into standard output,
        // and only the exit code is checked.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "attest", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=attest.android.com", "-ext", "SAN=dns:attest.android.com",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret", "-keypass", "secret")
                .redirectErrorStream(true).start();
        // A non-zero exit fails the whole class before any test runs.
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            // The store is read back with the same password keytool was given.
            keyStore.load(in, "secret".toCharArray());
        }
        // Once loaded, the file is removed, so only the in-memory key and certificate remain.
        store.delete();
        key = (PrivateKey) keyStore.getKey("attest", "secret".toCharArray());
        certificate = (X509Certificate) keyStore.getCertificate("attest");
    }

    /** The device CA store, holding the test certificate as its only trusted entry. */
    public static final class TestCaStore extends KeyStoreSpi {
        /**
         * Every lookup answers for the single alias "attest" and reads the static certificate when
         * called, so the store only works after makeCertificate has run.
         */
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(Collections.singleton("attest")); }
        @Override public boolean engineIsCertificateEntry(String alias) { return "attest".equals(alias); }
        @Override public Certificate engineGetCertificate(String alias) { return "attest".equals(alias) ? certificate : null; }
        @Override public boolean engineContainsAlias(String alias) { return "attest".equals(alias); }
        @Override public int engineSize() { return 1; }
        @Override public boolean engineIsKeyEntry(String alias) { return false; }
        @Override public Key engineGetKey(String alias, char[] password) { return null; }
        /**
         * There are no key entries, so there is no chain to return; the certificate is reachable
         * only as a certificate entry.
         */
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return certificate.equals(cert) ? "attest" : null; }
        /**
         * Loading ignores its input, so a load(null, null) or any stream leaves the one entry in
         * place.
         */
        @Override public void engineLoad(InputStream stream, char[] password) { }
        /**
         * The store is read-only: each write or delete throws UnsupportedOperationException.
         */
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String a, Certificate c) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { throw new UnsupportedOperationException(); }
    }

    private static void installCaStore() {
        // The service records TestCaStore's class name, but newInstance is overridden, so each
        // KeyStore.getInstance gets a new TestCaStore directly and no reflection is needed.
        Provider provider = new Provider(PROVIDER, "1.0", "test trust anchors") {
            {
                putService(new Service(this, "KeyStore", "AndroidCAStore", TestCaStore.class.getName(), null, null) {
                    @Override
                    public Object newInstance(Object parameter) {
                        return new TestCaStore();
                    }
                });
            }
        };
        // Position 1 puts this provider ahead of all others, so a lookup of "AndroidCAStore"
        // resolves here first.
        Security.insertProviderAt(provider, 1);
    }

    @After
    public void removeCaStore() {
        // Security.removeProvider returns quietly when the provider is not installed, so this is
        // harmless after a test has already removed it.
        Security.removeProvider(PROVIDER);
    }

    private static String b64url(byte[] data) {
        // Each part of a compact JWS is base64url without padding.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    private static String payload(byte[] nonce, boolean ctsProfileMatch) {
        // Inside the JSON the nonce is standard base64, not base64url; the same string also fills
        // both digest fields.
        String b64 = Base64.getEncoder().encodeToString(nonce);
        return "{\"nonce\":\"" + b64 + "\",\"timestampMs\":1700000000000,\"apkPackageName\":\"com.obmelia.test\","
                + "\"apkCertificateDigestSha256\":\"" + b64 + "\",\"apkDigestSha256\":\"" + b64 + "\","
                + "\"ctsProfileMatch\":" + ctsProfileMatch + "}";
    }

    private static String sign(String alg, String payload) throws Exception {
        // The x5c entry is standard base64 of the DER-encoded certificate.
        String header = "{\"alg\":\"" + alg + "\",\"x5c\":[\""
                + Base64.getEncoder().encodeToString(certificate.getEncoded()) + "\"]}";
        String signed = b64url(header.getBytes(StandardCharsets.UTF_8)) + "."
                + b64url(payload.getBytes(StandardCharsets.UTF_8));
        // The signature is always SHA256withRSA whatever alg says, so sign("HS256", ...) gives an
        // HS256 header over an RSA signature.
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(signed.getBytes(StandardCharsets.UTF_8));
        return signed + "." + b64url(signature.sign());
    }

    private static boolean verify(String jws, byte[] requestNonce) throws ParseException {
        // A fresh verifier on each call keeps a nonce from an earlier call from carrying over.
        JwsVerifier verifier = new JwsVerifier();
        verifier.setRequestNonce(requestNonce);
        return verifier.verify(jws);
    }

    /**
     * Here "rejected" means JwsVerifier throws ParseException; a plain false return reaches fail.
     * SafetyNetAttestResult only has to return false.
     */
    private static void assertRejected(String jws) {
        try {
            verify(jws, NONCE);
            fail("accepted " + jws);
        } catch (ParseException expected) {
        }
        assertFalse(new SafetyNetAttestResult().verify(jws));
    }

    @Test
    public void signedStatementIsValidOnlyWithTheRequestNonceAndAProfileMatch() throws Exception {
        installCaStore();
        String jws = sign("RS256", payload(NONCE, true));
        assertTrue(verify(jws, NONCE));
        assertTrue(new SafetyNetAttestResult().verify(jws));
        // A wrong nonce yields false rather than an exception.
        assertFalse(verify(jws, "another-nonce".getBytes(StandardCharsets.UTF_8)));

        // A correctly signed statement with ctsProfileMatch false is also answered with false, not
        // an exception.
        String noMatch = sign("RS256", payload(NONCE, false));
        assertFalse(verify(noMatch, NONCE));
        assertFalse(new SafetyNetAttestResult().verify(noMatch));
    }

    @Test
    public void tamperedWronglySignedOrUntrustedStatementsAreRejected() throws Exception {
        installCaStore();
        String jws = sign("RS256", payload(NONCE, true));
        // Splitting on the literal dot gives header, payload and signature.
        String[] parts = jws.split("\\.");
        // The payload is swapped but the original signature is kept, so the signature no longer
        // covers the signing input.
        assertRejected(parts[0] + "." + b64url(payload(NONCE, false).getBytes(StandardCharsets.UTF_8)) + "." + parts[2]);
        assertRejected(sign("HS256", payload(NONCE, true)));
        // The statement is cut to two parts, with the signature dropped.
        assertRejected(parts[0] + "." + parts[1]);

        // With the provider gone, nothing supplies the certificate as an anchor, so the statement
        // accepted above must now be rejected.
        removeCaStore();
        assertRejected(jws);
    }
}
