package com.obmelia.drmagent.internal.utils;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;

/**
 * Query string handling.
 */
public final class UrlUtils {

    private UrlUtils() {
    }

    /**
     * One query parameter.
     */
    public static final class Parameter {
        private final String name;
        private final String value;

        public Parameter(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * @return The UTF-8 form decoding of the text ("a%20b" and "a+b" give "a b")
     */
    public static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return The base URL followed by the parameters as an encoded query string, e.g.
     * "http://h/p?a=1&b=x+y"; the base alone when there are no parameters
     */
    public static String buildUrl(URL baseUrl, List<Parameter> parameters) {
        StringBuilder url = new StringBuilder(baseUrl.toString());
        char separator = '?';
        try {
            for (Parameter parameter : parameters) {
                url.append(separator).append(URLEncoder.encode(parameter.getName(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
                separator = '&';
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return url.toString();
    }
}
