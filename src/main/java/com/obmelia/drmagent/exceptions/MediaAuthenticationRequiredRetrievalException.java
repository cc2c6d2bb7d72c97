/*
 * Reports a 401 response for a URL as a retrieval failure with the generic HTTP error and no
 * response body kept.
 */
package com.obmelia.drmagent.exceptions;

import com.obmelia.drmagent.DRMError;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The server answered 401.
 */
public class MediaAuthenticationRequiredRetrievalException extends MediaRetrievalException {

	public MediaAuthenticationRequiredRetrievalException(URL url) {
		super(url, HttpURLConnection.HTTP_UNAUTHORIZED, "Authentication required: " + url, DRMError.IO_HTTP_ERROR);
	}
}
