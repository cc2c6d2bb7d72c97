package com.obmelia.drmagent.internal.utils;

import java.net.MalformedURLException;
import java.net.URI;

/**
 * URI conversions.
 */
public final class UriUtils {

    private UriUtils() {
    }

    /**
     * @return The URI as a URL string, e.g. for the native layer
     * @throws IllegalArgumentException if the URI is not absolute or has no URL handler
     */
    public static String toUrlString(URI uri) {
        try {
            return uri.toURL().toString();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Not a URL: " + uri, e);
        }
    }
}
