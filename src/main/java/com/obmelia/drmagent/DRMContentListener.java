package com.obmelia.drmagent;

/**
 * A DRM content listener is registered on the DRM content object in order
 * to be notified of the DRM content acquire rights progress.
 * 
 */
public interface DRMContentListener {

	/**
	 * DRM has started acquiring rights license.
	 * 
	 * @param drmContent object notifying DRM has been initiated.
	 * 
	 */
	public void licenseAcquisitionInitiated(DRMContent drmContent);

	/**
	 * DRM has ended acquiring rights license.
	 * 
	 * @param drmContent object notifying DRM acquire has ended.
	 * @param drmError the error status
	 */
	public void licenseAcquisitionCompleted(DRMContent drmContent, DRMError drmError);

    /**
     * An error was emitted.
     * @param drmContent
     * @param drmError
     */
    public void error(DRMContent drmContent, DRMError drmError);
}
