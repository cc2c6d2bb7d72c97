package com.obmelia.drmagent.utils;

/**
 * Base64 decoding of the agent (standard alphabet, with padding).
 */
public final class Base64 {

    private Base64() {
    }

    /**
     * Decodes Base64 text; white space around it is ignored.
     *
     * @param data the Base64 text.
     * @return the decoded bytes.
     * @throws IllegalArgumentException if the text is not valid Base64.
     */
    public static byte[] decode(String data) {
        return java.util.Base64.getDecoder().decode(data.trim());
    }
}
