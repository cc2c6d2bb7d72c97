package com.obmelia.drmagent;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Lets the application take part in the HTTP requests the DRM Agent makes: rewrite their URL, add
 * headers, set up the connection and look at the response headers. Set it with
 * {@link DRMAgentConfiguration#setHttpConnectionHelper(HTTPConnectionHelper)}.
 */
public interface HTTPConnectionHelper {

	/**
	 * The kinds of request the agent makes. Each has the number the native layer gives it when it
	 * asks the Java layer to perform a request.
	 */
	public enum RequestType {
		UNKNOWN(0),
		PLAYREADY_LICENSE_ACQUISITION(1),
		PLAYREADY_LICENSE_ACKNOWLEDGEMENT(2),
		PLAYREADY_JOIN_DOMAIN(3),
		PLAYREADY_LEAVE_DOMAIN(4),
		PLAYREADY_REVOCATION_LIST_RETRIEVAL(5),
		WMDRM_LICENSE_ACQUISITION(6),
		CLOCK_SYNCH(7);

		private final int mNativeValue;

		RequestType(int nativeValue) {
			mNativeValue = nativeValue;
		}

		/**
		 * Resolves a native request type number.
		 *
		 * @param value the native request type number.
		 * @return the matching request type, {@link #UNKNOWN} for a number no type has.
		 */
		public static RequestType getRequestTypeByInteger(int value) {
			for (RequestType type : values()) {
				if (type.mNativeValue == value) {
					return type;
				}
			}
			return UNKNOWN;
		}
	}

	/**
	 * Called before a request is made, to let the application change its URL.
	 *
	 * @param requestType type of the request.
	 * @param url         URL of the request.
	 * @return the URL to use; the given one to leave it as it is.
	 */
	URL rewriteURL(RequestType requestType, URL url);

	/**
	 * Called before a request is made, to let the application add or change its headers.
	 *
	 * @param requestType type of the request.
	 * @param url         URL of the request.
	 * @param headers     the request headers, which the application may change.
	 */
	void addHeaders(RequestType requestType, URL url, Map<String, List<String>> headers);

	/**
	 * Called with the connection before it connects.
	 *
	 * @param connection the connection of the request.
	 * @param url        URL of the request.
	 */
	void setupClient(HttpURLConnection connection, URL url);

	/**
	 * Called with the response headers of a request.
	 *
	 * @param requestType type of the request.
	 * @param url         URL of the request.
	 * @param headers     the response headers.
	 */
	void processHeaders(RequestType requestType, URL url, Map<String, List<String>> headers);
}
