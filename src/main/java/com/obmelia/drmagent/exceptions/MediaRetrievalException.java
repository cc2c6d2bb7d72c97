package com.obmelia.drmagent.exceptions;

import com.obmelia.drmagent.DRMError;

import java.net.URL;

/**
 * A media or license retrieval failed with an HTTP status code.
 */
public class MediaRetrievalException extends MediaException {

	private final int mHttpStatusCode;
	private final byte[] mContent;

	public MediaRetrievalException(URL url, int httpStatusCode, String message, DRMError drmError) {
		this(url, httpStatusCode, message, drmError, null);
	}

	protected MediaRetrievalException(URL url, int httpStatusCode, String message, DRMError drmError, byte[] content) {
		super(message, drmError, url);
		this.mHttpStatusCode = httpStatusCode;
		this.mContent = content;
	}

	public int getHttpStatusCode() {
		return mHttpStatusCode;
	}

	/**
	 * @return the response body sent with the error, null if none was read.
	 */
	public byte[] getContent() {
		return mContent;
	}
}
