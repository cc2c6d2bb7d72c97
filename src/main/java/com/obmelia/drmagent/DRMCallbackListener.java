package com.obmelia.drmagent;

import java.net.URI;

/**
 * Implemented by the application and called by the DRM Agent when a media descriptor arrives or a
 * silent entitlement acquisition starts.
 */
public interface DRMCallbackListener {
    /**
     * Method called by the DRM Agent when a media descriptor is received.
     *
     * @param manifestURI the received media descriptor
     * @param multiDRMLicenseServerURI the URI passed along with the media descriptor
     * @return the string handed back to the DRM Agent
     */
    public abstract String mediaDescriptorReceived(String manifestURI, URI multiDRMLicenseServerURI);

    /**
     * Method called by the DRM Agent when a silent entitlement acquisition has been initiated.
     *
     * @param request Request that was initiated
     */
    public abstract void silentEntitlementAcquisitionInitiated(AcquireLicenseRequest request);

}
