package com.obmelia.drmagent.internal.subtitle.hls;

import java.net.URI;

/**
 * The key of an EXT-X-KEY tag, applying to the segments that follow it.
 */
public final class EncryptionKey {

    public static final String METHOD_AES_128 = "AES-128";

    private String method;
    private URI uri;
    private String iv;

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public URI getUri() {
        return uri;
    }

    public void setUri(URI uri) {
        this.uri = uri;
    }

    /**
     * @return the IV as written in the tag (e.g. "0x46e8..."), null when the tag has none.
     */
    public String getIv() {
        return iv;
    }

    public void setIv(String iv) {
        this.iv = iv;
    }

    /**
     * Only an AES-128 key with a key URI encrypts segments; METHOD=NONE, or a method this agent
     * does not decrypt, leaves the following segments without a key.
     */
    public boolean isValid() {
        return METHOD_AES_128.equals(method) && uri != null;
    }
}
