package com.obmelia.drmagent.internal;

import com.obmelia.drmagent.DRMError;

/**
 * Thrown by the native layer when a native call fails. Carries the native error code and the
 * {@link DRMError} it maps to.
 */
public class NativeLayerException extends RuntimeException {

	private final int mOriginalNativeError;

	/**
	 * @param message     description of the failure.
	 * @param nativeError the native error code.
	 */
	public NativeLayerException(String message, int nativeError) {
		super(message);
		this.mOriginalNativeError = nativeError;
	}

	/**
	 * @return the error the native error code maps to.
	 */
	public DRMError getDRMError() {
		return NativeErrorMapper.fromNativeCode(mOriginalNativeError);
	}

	public int getOriginalNativeError() {
		return mOriginalNativeError;
	}
}
