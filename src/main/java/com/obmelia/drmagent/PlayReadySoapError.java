package com.obmelia.drmagent;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A SOAP fault returned by a PlayReady license server.
 */
public class PlayReadySoapError {

	private static final Pattern STATUS_CODE_PATTERN = Pattern.compile(
			"<(?:\\w+:)?StatusCode>\\s*([^<\\s]+)\\s*</(?:\\w+:)?StatusCode>");

	private final String mStatusCode;

	/**
	 * @param soapResponse The SOAP response body of the license server.
	 */
	public PlayReadySoapError(String soapResponse) {
		Matcher matcher = STATUS_CODE_PATTERN.matcher(soapResponse);
		// Status codes are hexadecimal; kept in lower case, e.g. "0x8004c605"
		mStatusCode = matcher.find() ? matcher.group(1).toLowerCase(Locale.US) : null;
	}

	/**
	 * @return the PlayReady status code of the fault in lower case, null if the fault carries none.
	 */
	public String getStatusCode() {
		return mStatusCode;
	}

	@Override
	public String toString() {
		return "PlayReadySoapError{mStatusCode=" + mStatusCode + "}";
	}
}
