package com.obmelia.drmagent.internal.http;

import com.obmelia.drmagent.internal.AgentUtils;
import com.obmelia.drmagent.internal.bridge.NativeBridge;
import com.obmelia.drmagent.internal.cache.CacheStore;
import com.obmelia.drmagent.internal.cache.CachedResponse;
import com.obmelia.drmagent.internal.http.client.HttpRequest;
import com.obmelia.drmagent.internal.utils.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fetches a resource over HTTP, following redirects, with the HTTP cache of {@link CacheStore} in
 * front of it.
 */
public final class HttpClient {

    /**
     * Redirects followed before a request fails
     */
    private static final int MAX_REDIRECTS = 5;

    private static final NativeBridge bridge = new NativeBridge();

    private HttpClient() {
    }

    /**
     * Request methods; each is sent as the {@link com.obmelia.drmagent.internal.http.core.HttpMethod}
     * of the same name.
     */
    public enum HttpMethod {
        GET,
        HEAD,
        POST
    }

    /**
     * Connection parameters that replace the agent defaults for a request.
     */
    public static final class ConnectionSettings {
        /**
         * Connect timeout in seconds, 0 for the agent default
         */
        public int connectTimeout;

        /**
         * Read timeout in seconds, 0 for the agent default
         */
        public int readTimeout;

        /**
         * Proxy to connect through, null for the agent's proxy if any
         */
        public NativeBridge.AgentProxy proxy;
    }

    public static final class Request {
        public final String cacheKey;
        public final HttpMethod method;
        public final URL url;

        /**
         * First byte wanted; 0 fetches the whole resource
         */
        public final long byteOffset;

        /**
         * Extra request headers, may be null
         */
        public final Map<String, String> requestOptions;

        /**
         * Whether the response may be served from and stored in the cache under cacheKey
         */
        public boolean cacheable = true;

        public Request(String cacheKey, HttpMethod method, URL url, long byteOffset, Map<String, String> requestOptions) {
            this.cacheKey = cacheKey;
            this.method = method;
            this.url = url;
            this.byteOffset = byteOffset;
            this.requestOptions = requestOptions;
        }
    }

    public static final class Response {
        public int responseCode;
        public byte[] body;
        public Map<String, List<String>> headers = new HashMap<String, List<String>>();

        /**
         * The targets of the redirects followed, in order
         */
        public final List<URL> redirects = new ArrayList<URL>();
    }

    /**
     * Executes the request. A cacheable request is answered from the cache when its entry is
     * there; otherwise the response is fetched and, when cacheable, stored.
     *
     * @param request The request
     * @param settings Connection settings, may be null
     * @return The response
     * @throws IOException on transport errors, too many redirects or a response code outside 2xx
     */
    public static Response execute(Request request, ConnectionSettings settings) throws IOException {
        Response response = new Response();
        if (request.cacheable && request.cacheKey != null) {
            CachedResponse cached = CacheStore.get(request.cacheKey);
            if (cached != null) {
                response.responseCode = cached.responseCode;
                response.body = cached.getBytes();
                for (String[] header : AgentUtils.parseHeaders(cached.headers)) {
                    response.headers.put(header[0], Arrays.asList(header[1]));
                }
                return response;
            }
        }

        URL url = request.url;
        for (int redirects = 0; ; ++redirects) {
            HttpRequest httpRequest = new HttpRequest(url);
            Map<String, List<String>> properties = new HashMap<String, List<String>>();
            if (request.requestOptions != null) {
                for (Map.Entry<String, String> option : request.requestOptions.entrySet()) {
                    properties.put(option.getKey(), Arrays.asList(option.getValue()));
                }
            }
            if (request.byteOffset > 0) {
                properties.put("Range", Arrays.asList("bytes=" + request.byteOffset + "-"));
            }
            httpRequest.requestProperties = properties;
            httpRequest.proxy = settings != null && settings.proxy != null ? settings.proxy : AgentUtils.proxy;

            HttpURLConnection con = bridge.openConnection(
                    com.obmelia.drmagent.internal.http.core.HttpMethod.valueOf(request.method.name()), httpRequest);
            InputStream in = null;
            try {
                if (settings != null && settings.connectTimeout > 0) {
                    con.setConnectTimeout(settings.connectTimeout * 1000);
                }
                if (settings != null && settings.readTimeout > 0) {
                    con.setReadTimeout(settings.readTimeout * 1000);
                }
                int code = con.getResponseCode();
                if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                    String location = con.getHeaderField("Location");
                    if (location == null || redirects == MAX_REDIRECTS) {
                        throw new IOException("Can not follow redirect " + code + " from " + url);
                    }
                    url = new URL(url, location);
                    response.redirects.add(url);
                    continue;
                }
                if (code < 200 || code > 299) {
                    throw new IOException("HTTP " + code + " for " + url);
                }

                response.responseCode = code;
                StringBuilder headerLines = new StringBuilder();
                for (Map.Entry<String, List<String>> header : con.getHeaderFields().entrySet()) {
                    // The status line has a null name
                    if (header.getKey() != null) {
                        response.headers.put(header.getKey(), header.getValue());
                        headerLines.append(header.getKey()).append(": ").append(header.getValue().get(0)).append("\r\n");
                    }
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                if (request.method != HttpMethod.HEAD) {
                    in = con.getInputStream();
                    try {
                        StreamUtils.copy(in, body, 0, 16384);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new InterruptedIOException("Interrupted while reading " + url);
                    }
                }
                response.body = body.toByteArray();

                if (request.cacheable && request.cacheKey != null) {
                    CacheStore.put(CacheStore.createEntryFromBytes(request.cacheKey, request.method.name(), code,
                            headerLines.toString(), response.body.length, response.body));
                }
                return response;
            } finally {
                AgentUtils.closeQuietly(con, in);
            }
        }
    }
}
