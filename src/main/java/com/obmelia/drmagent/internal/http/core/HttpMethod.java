package com.obmelia.drmagent.internal.http.core;

/**
 * HTTP request methods the agent issues. The native layer passes the method by name, so the
 * constant names are the method tokens sent on the wire.
 */
public enum HttpMethod {
    GET,
    HEAD,
    POST
}
