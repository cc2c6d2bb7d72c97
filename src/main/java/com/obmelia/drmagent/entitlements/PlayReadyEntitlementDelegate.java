package com.obmelia.drmagent.entitlements;

import com.obmelia.drmagent.DRMContent;
import com.obmelia.drmagent.DRMError;

/**
 * An {@link EntitlementDelegate} for PlayReady: sends each challenge in the
 * {@link EntitlementRequest} to its server URL and puts the server's reply in the
 * {@link EntitlementResponse}.
 */
public interface PlayReadyEntitlementDelegate extends EntitlementDelegate {

	/**
	 * Sends a licence acquisition challenge.
	 *
	 * @return {@link DRMError#SUCCESS} when the response holds the server's reply.
	 */
	DRMError acquireLicense(DRMContent content, EntitlementRequest entitlementRequest, EntitlementResponse entitlementResponse);

	/**
	 * Sends a licence acknowledgement.
	 *
	 * @return {@link DRMError#SUCCESS} when the response holds the server's reply.
	 */
	DRMError acknowledgeLicense(DRMContent content, EntitlementRequest entitlementRequest, EntitlementResponse entitlementResponse);

	/**
	 * Sends a join domain challenge.
	 *
	 * @return {@link DRMError#SUCCESS} when the response holds the server's reply.
	 */
	DRMError joinDomain(EntitlementRequest entitlementRequest, EntitlementResponse entitlementResponse);

	/**
	 * Sends a leave domain challenge.
	 *
	 * @return {@link DRMError#SUCCESS} when the response holds the server's reply.
	 */
	DRMError leaveDomain(EntitlementRequest entitlementRequest, EntitlementResponse entitlementResponse);
}
