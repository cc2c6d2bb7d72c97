package com.obmelia.drmagent.utils;

import android.util.Pair;

import com.obmelia.drmagent.DRMAgentException;
import com.obmelia.drmagent.DRMError;
import com.obmelia.drmagent.PKIType;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Utils {
    /**
     * checkArgument throws only while this is true. No shown code sets it to false.
     */
    private static boolean ASSERTIONS_ENABLED = true;
    /**
     * Both entries must be present for VALIDATE_PKI to accept a non-empty list.
     */
    private static final List<PKIType> VALID_PKI_CREDENTIALS = Arrays.asList(
            PKIType.PLAYREADY_MODEL_PRIVATE_KEY,
            PKIType.PLAYREADY_MODEL_CERTIFICATE
    );

    public static void DEFENSE(String name, Object arg) {
        if (arg == null) {
            throw new NullPointerException(name);
        }
    }

    /**
     * Accepts the data only if its first four bytes are the ASCII characters I, N, S, I. A null
     * argument throws NullPointerException.
     */
    public static void VALIDATE_RAD(byte[] runtimeActivationData) {
        Utils.DEFENSE("runtimeActivationData", runtimeActivationData);

        if(!(runtimeActivationData[0] == 'I' && runtimeActivationData[1] == 'N' && runtimeActivationData[2] == 'S' && runtimeActivationData[3] == 'I')) {
            throw new DRMAgentException("RAD file isn't valid.", DRMError.RAD_PARSE_ERROR);
        }
    }

    /**
     * Validates that the given PKI information provided follow a specific format. Currently it is not possible to check for each PKI type and/or check conversion of certificates/keys.
     *
     * @param pkiInformation a list of tuples (pki type, inputstream)
     */
    public static void VALIDATE_PKI(List<Pair<PKIType, InputStream>> pkiInformation) {
        Utils.DEFENSE("pkiInformation", pkiInformation);

        // An empty list passes without any type check.
        if (pkiInformation.isEmpty()) {
            // No information provided to install
            return;
        }

        // Extract items from pki types of the given list
        Set<PKIType> types = new HashSet<>();
        // Duplicate types collapse into one, and order does not matter. Types outside
        // VALID_PKI_CREDENTIALS are allowed.
        for (Pair<PKIType, InputStream> item : pkiInformation) {
            types.add(item.first);
        }

        // Verify now if the given pki types contains at least the model certificate and model private key provided
        if (!types.containsAll(VALID_PKI_CREDENTIALS)) {
            throw new DRMAgentException("PKI information is incomplete", DRMError.PKI_INSTALLATION_INVALID_DATA);
        }
    }

    // Similar to Guava
    public static void checkArgument(boolean expression) {
        if (ASSERTIONS_ENABLED && !expression) {
            throw new IllegalArgumentException();
        }
    }
}
