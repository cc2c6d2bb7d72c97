package com.obmelia.drmagent;

/**
 * Types of PKI data that can be installed in the DRM Agent.
 */
public enum PKIType {
	PLAYREADY_MODEL_CERTIFICATE(0),
	PLAYREADY_MODEL_PRIVATE_KEY(1);

	private final int mInternalOrdinal;

	PKIType(int internalOrdinal) {
		mInternalOrdinal = internalOrdinal;
	}

	/**
	 * @return the value the native layer uses for this type.
	 */
	public int getInternalOrdinal() {
		return mInternalOrdinal;
	}
}
