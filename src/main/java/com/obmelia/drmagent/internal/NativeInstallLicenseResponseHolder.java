package com.obmelia.drmagent.internal;

/**
 * Filled by the native layer when it installs an entitlement: the response type (the ordinal of
 * {@link com.obmelia.drmagent.InstallEntitlementResponse.InstallEntitlementResponseType}) and the
 * data that goes with it, if any.
 */
public class NativeInstallLicenseResponseHolder {

	public int responseType;

	public byte[] responseData;
}
