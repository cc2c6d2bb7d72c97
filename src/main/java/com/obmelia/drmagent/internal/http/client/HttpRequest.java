package com.obmelia.drmagent.internal.http.client;

import com.obmelia.drmagent.internal.bridge.NativeBridge;

import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * An outbound request as handed to {@link NativeBridge#openConnection}.
 */
public final class HttpRequest {

    /**
     * The URL to connect to
     */
    public final URL url;

    /**
     * Request headers, each name with its values in the order they are sent. May be null.
     */
    public Map<String, List<String>> requestProperties;

    /**
     * Proxy the connection goes through; null connects directly.
     */
    public NativeBridge.AgentProxy proxy;

    public HttpRequest(URL url) {
        this.url = url;
    }
}
