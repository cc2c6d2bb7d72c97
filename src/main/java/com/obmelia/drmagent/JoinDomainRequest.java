package com.obmelia.drmagent;

/**
 * Request to join a domain, built from the data naming the domain (for instance a license
 * response that requires a domain join).
 *
 * @see DRMAgent#joinDomain(JoinDomainRequest)
 */
public class JoinDomainRequest {

	private final byte[] mData;
	private String mCustomData;

	/**
	 * @param data Data the join challenge is generated from, not null.
	 */
	public JoinDomainRequest(byte[] data) {
		if (data == null) {
			throw new NullPointerException("data");
		}
		this.mData = data;
	}

	public byte[] getData() {
		return mData;
	}

	/**
	 * @return custom data sent with the join challenge, may be null.
	 */
	public String getCustomData() {
		return mCustomData;
	}

	public void setCustomData(String customData) {
		this.mCustomData = customData;
	}
}
