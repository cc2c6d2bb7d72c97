package com.obmelia.drmagent;

import java.net.URI;

/**
 * A {@link DRMCallbackListener} with empty implementations, to be extended for the callbacks of
 * interest.
 */
public abstract class AbstractDRMCallbackListener implements DRMCallbackListener {

	/**
	 * @return the manifest URI unchanged.
	 */
	@Override
	public String mediaDescriptorReceived(String manifestURI, URI multiDRMLicenseServerURI) {
		return manifestURI;
	}

	@Override
	public void silentEntitlementAcquisitionInitiated(AcquireLicenseRequest request) {
	}

	/**
	 * Invoked when an error occurs for the content with the given URI.
	 *
	 * @param drmError The error.
	 * @param drmContentURI URI of the content.
	 */
	public void errorReceived(DRMError drmError, URI drmContentURI) {
	}
}
