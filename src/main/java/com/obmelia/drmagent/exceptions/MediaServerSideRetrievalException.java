package com.obmelia.drmagent.exceptions;

import com.obmelia.drmagent.DRMError;

import java.net.URL;

/**
 * The server answered with a 5xx status; the error body is kept as content.
 */
public class MediaServerSideRetrievalException extends MediaRetrievalException {

	public MediaServerSideRetrievalException(URL url, int httpStatusCode, byte[] content) {
		super(url, httpStatusCode, "Server side error " + httpStatusCode + ": " + url, DRMError.IO_HTTP_ERROR, content);
	}
}
