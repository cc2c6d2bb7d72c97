package com.obmelia.drmagent;

/**
 * A silent licence acquisition the DRM Agent has started, handed to
 * {@link DRMCallbackListener#silentEntitlementAcquisitionInitiated(AcquireLicenseRequest)}.
 */
public class AcquireLicenseRequest {
}
