package com.obmelia.drmagent.entitlements;

/**
 * A request to be sent by an {@link EntitlementDelegate}: the server URL and the data (challenge)
 * to send.
 */
public class EntitlementRequest {

	private final String mServerURL;
	private final byte[] mEntitlementRequestData;

	public EntitlementRequest(String serverURL, byte[] entitlementRequestData) {
		this.mServerURL = serverURL;
		this.mEntitlementRequestData = entitlementRequestData;
	}

	public String getServerURL() {
		return mServerURL;
	}

	public byte[] getEntitlementRequestData() {
		return mEntitlementRequestData;
	}
}
