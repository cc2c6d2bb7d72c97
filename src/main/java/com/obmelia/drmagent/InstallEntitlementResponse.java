package com.obmelia.drmagent;

/**
 * The outcome of installing an entitlement.
 */
public class InstallEntitlementResponse {

	/**
	 * What the installation asks for next. The native layer reports the ordinal.
	 */
	public enum InstallEntitlementResponseType {
		/** Installed, nothing more to do. */
		SUCCESS,
		/** Installed; the licence server asks for an acknowledgement, the response buffer holds it. */
		LICENSE_ACKNOWLEDGEMENT_REQUESTED,
		/** The device must join a domain first; the response buffer may hold the join data. */
		JOIN_DOMAIN_REQUIRED;

		/**
		 * @param nativeValue the response type reported by the native layer.
		 * @return the response type with that ordinal.
		 * @throws IllegalArgumentException if no type has that ordinal.
		 */
		public static InstallEntitlementResponseType valueOf(int nativeValue) {
			final InstallEntitlementResponseType[] types = values();
			if (nativeValue < 0 || nativeValue >= types.length) {
				throw new IllegalArgumentException("Unknown install entitlement response type: " + nativeValue);
			}
			return types[nativeValue];
		}
	}

	private InstallEntitlementResponseType mInstallEntitlementResponseType;
	private byte[] mInstallEntitlementResponseBuffer;

	public InstallEntitlementResponseType getInstallEntitlementResponseType() {
		return mInstallEntitlementResponseType;
	}

	public void setInstallEntitlementResponseType(InstallEntitlementResponseType installEntitlementResponseType) {
		this.mInstallEntitlementResponseType = installEntitlementResponseType;
	}

	public byte[] getInstallEntitlementResponseBuffer() {
		return mInstallEntitlementResponseBuffer;
	}

	public void setInstallEntitlementResponseBuffer(byte[] installEntitlementResponseBuffer) {
		this.mInstallEntitlementResponseBuffer = installEntitlementResponseBuffer;
	}
}
