package com.obmelia.drmagent.entitlements;

/**
 * Performs the entitlement (licence) requests of the DRM Agent on behalf of the application. Set
 * it on the agent or on a content; see {@link PlayReadyEntitlementDelegate} for PlayReady.
 */
public interface EntitlementDelegate {

	/**
	 * Asks the delegate to cancel the request it is running, if any.
	 */
	void cancelEntitlementRequest();
}
