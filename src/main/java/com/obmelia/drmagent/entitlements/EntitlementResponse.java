package com.obmelia.drmagent.entitlements;

/**
 * Filled by an {@link EntitlementDelegate} with the server's reply to an {@link EntitlementRequest}.
 */
public class EntitlementResponse {

	private byte[] mEntitlementResponseData;

	public byte[] getEntitlementResponseData() {
		return mEntitlementResponseData;
	}

	public void setEntitlementResponseData(byte[] entitlementResponseData) {
		this.mEntitlementResponseData = entitlementResponseData;
	}
}
