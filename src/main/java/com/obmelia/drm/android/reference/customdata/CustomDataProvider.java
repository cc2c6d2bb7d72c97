package com.obmelia.drm.android.reference.customdata;

/**
 * The implementations shown return null, not an error, when non-null parameters don't match their
 * markup.
 */
public interface CustomDataProvider {

	/**
	 * <p>Returns the custom data described by the given custom data parameters.</p>
	 *
	 * @param customData The custom data parameters, can be null
	 * @return The custom data, or null if none could be found
	 * @throws Exception on errors
	 */
	public String getCustomData(String customData) throws Exception;
}
