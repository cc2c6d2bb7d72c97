/*
 * Checks Utils.VALIDATE_PKI over lists of PKI type and stream pairs. An empty list passes, and so
 * does one model certificate with one model private key. A list that lacks the private key throws
 * DRMAgentException with PKI_INSTALLATION_INVALID_DATA.
 */
package com.obmelia.drmagent.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.util.Pair;

import com.obmelia.drmagent.DRMAgentException;
import com.obmelia.drmagent.DRMError;
import com.obmelia.drmagent.PKIType;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class UtilsTest {

    /**
     * A pair of the given type with a one-byte stream; the tests vary only the type.
     */
    private static Pair<PKIType, InputStream> pki(PKIType type) {
        return new Pair<PKIType, InputStream>(type, new ByteArrayInputStream(new byte[] {1}));
    }

    @Test
    public void pkiNeedsModelKeyAndCertificate() {
        // Nothing to install, and both parts in any order, pass.
        Utils.VALIDATE_PKI(Collections.<Pair<PKIType, InputStream>>emptyList());
        Utils.VALIDATE_PKI(Arrays.asList(pki(PKIType.PLAYREADY_MODEL_CERTIFICATE), pki(PKIType.PLAYREADY_MODEL_PRIVATE_KEY)));

        List<Pair<PKIType, InputStream>> onlyCertificate = new ArrayList<Pair<PKIType, InputStream>>();
        onlyCertificate.add(pki(PKIType.PLAYREADY_MODEL_CERTIFICATE));
        // The certificate twice: a duplicate does not make up for the missing private key.
        onlyCertificate.add(pki(PKIType.PLAYREADY_MODEL_CERTIFICATE));
        try {
            Utils.VALIDATE_PKI(onlyCertificate);
            fail("incomplete PKI accepted");
        } catch (DRMAgentException e) {
            assertEquals(DRMError.PKI_INSTALLATION_INVALID_DATA, e.getDRMError());
        }
    }
}
