package com.obmelia.drmagent;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * An entitlement (a licence or a domain controller response) to be installed with
 * {@link DRMAgent#installEntitlement(InstallEntitlementRequest)}.
 */
public class InstallEntitlementRequest {

	/**
	 * The kinds of entitlement data that can be installed.
	 */
	public enum InstallEntitlementRequestType {
		/** A PlayReady licence server response. */
		PR_LICENSE_RESPONSE(0),
		/** A PlayReady domain controller response to a join domain request. */
		PR_JOIN_DOMAIN_RESPONSE(1),
		/** A PlayReady domain controller response to a leave domain request. */
		PR_LEAVE_DOMAIN_RESPONSE(2);

		private final int mInternalOrdinal;

		InstallEntitlementRequestType(int internalOrdinal) {
			mInternalOrdinal = internalOrdinal;
		}

		/**
		 * @return the value the native layer uses for this type.
		 */
		public int getInternalOrdinal() {
			return mInternalOrdinal;
		}
	}

	private final InstallEntitlementRequestType mInstallEntitlementRequestType;
	private final InputStream mInstallEntitlementData;
	private String mCustomData;

	public InstallEntitlementRequest(InstallEntitlementRequestType installEntitlementRequestType,
			InputStream installEntitlementData) {
		this.mInstallEntitlementRequestType = installEntitlementRequestType;
		this.mInstallEntitlementData = installEntitlementData;
	}

	public InstallEntitlementRequest(InstallEntitlementRequestType installEntitlementRequestType,
			byte[] installEntitlementData) {
		this(installEntitlementRequestType, new ByteArrayInputStream(installEntitlementData));
	}

	public InstallEntitlementRequestType getInstallEntitlementRequestType() {
		return mInstallEntitlementRequestType;
	}

	public InputStream getInstallEntitlementData() {
		return mInstallEntitlementData;
	}

	public String getCustomData() {
		return mCustomData;
	}

	/**
	 * @param customData custom data handed to the native layer with the entitlement, or null.
	 */
	public void setCustomData(String customData) {
		this.mCustomData = customData;
	}
}
