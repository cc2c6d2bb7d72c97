package com.obmelia.drmagent;

import java.net.URL;

/**
 * Handles the license acquisition of a {@link DRMContent} against a rights issuer.
 */
public interface DRMLicenseAcquisitionHandler {

	/**
	 * @return the DRM scheme this handler acquires licenses for.
	 */
	public abstract DRMScheme getRequiredDRMScheme();

	/**
	 * Acquires and installs the license of the content.
	 *
	 * @param drmContent Content the license is acquired for, may be null.
	 * @param riEndPoint Rights issuer URL.
	 * @param challenge License challenge.
	 */
	public abstract void acquireLicense(DRMContent drmContent, URL riEndPoint, String challenge);

	/**
	 * Acquires and installs the license of the content.
	 *
	 * @param drmContent Content the license is acquired for, may be null.
	 * @param riEndPoint Rights issuer URL.
	 * @param challenge License challenge.
	 */
	public abstract void acquireLicense(DRMContent drmContent, URL riEndPoint, byte[] challenge);
}
