package com.obmelia.drmagent.internal.bridge;

import com.obmelia.drmagent.internal.AgentUtils;
import com.obmelia.drmagent.internal.http.client.HttpRequest;
import com.obmelia.drmagent.internal.http.core.HttpMethod;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

/**
 * Opens the HTTP connections the agent makes on behalf of the native layer.
 */
public class NativeBridge {

    /**
     * The proxy that outbound requests are routed through (see {@link HttpRequest#proxy}).
     */
    public static class AgentProxy extends Proxy {
        public AgentProxy(Proxy.Type type, SocketAddress address) {
            super(type, address);
        }
    }

    /**
     * Creates an unconnected connection for the request: method, agent timeouts and user agent,
     * the request's headers and, when set, its proxy. Redirects are not followed, the caller
     * handles them. A POST connection is opened for output.
     *
     * @param method The request method
     * @param request The request
     * @return The connection, not yet connected
     * @throws IOException if the URL is not an HTTP(S) URL or the connection can not be created
     */
    public HttpURLConnection openConnection(HttpMethod method, HttpRequest request) throws IOException {
        URLConnection connection = request.proxy != null
                ? request.url.openConnection(request.proxy) : request.url.openConnection();
        if (!(connection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + request.url);
        }
        HttpURLConnection con = (HttpURLConnection) connection;
        con.setRequestMethod(method.name());
        con.setInstanceFollowRedirects(false);
        con.setUseCaches(false);
        con.setConnectTimeout(AgentUtils.connectTimeout * 1000);
        con.setReadTimeout(AgentUtils.readTimeout * 1000);
        con.setRequestProperty("User-Agent", AgentUtils.getUserAgent());
        if (method == HttpMethod.POST) {
            con.setDoOutput(true);
        }
        if (request.requestProperties != null) {
            for (Map.Entry<String, List<String>> header : request.requestProperties.entrySet()) {
                // A header given here replaces the default of the same name, e.g. User-Agent.
                boolean first = true;
                for (String value : header.getValue()) {
                    if (first) {
                        con.setRequestProperty(header.getKey(), value);
                        first = false;
                    } else {
                        con.addRequestProperty(header.getKey(), value);
                    }
                }
            }
        }
        return con;
    }
}
