package com.obmelia.drmagent.internal;

import com.obmelia.drmagent.DRMError;

/**
 * Maps the error codes of the native layer to {@link DRMError}s.
 */
public final class NativeErrorMapper {

	/**
	 * Second native code of an entitlement processing error, beside the one
	 * {@link DRMError#ENTITLEMENT_PROCESSING_ERROR} carries.
	 */
	private static final int ENTITLEMENT_PROCESSING_ERROR_2 = -50;

	private NativeErrorMapper() {
	}

	/**
	 * @param nativeCode a result or error code of the native layer.
	 * @return the error whose native code it is; {@link DRMError#GENERAL_DRM_ERROR} for a code no
	 *         error has.
	 */
	public static DRMError fromNativeCode(int nativeCode) {
		if (nativeCode == ENTITLEMENT_PROCESSING_ERROR_2) {
			return DRMError.ENTITLEMENT_PROCESSING_ERROR;
		}
		for (DRMError error : DRMError.values()) {
			if (error.getNativeCode() == nativeCode) {
				return error;
			}
		}
		return DRMError.GENERAL_DRM_ERROR;
	}
}
