/*
 * Unchecked exception that pairs a message and an optional cause with a DRMError code; the code is
 * set only through the private setter during construction, so it cannot change afterwards.
 */
package com.obmelia.drmagent;

public class DRMAgentException extends RuntimeException
{
	private DRMError mDRMError;


	public DRMAgentException(String detailMessage, DRMError detailDRMError) {
		super(detailMessage);
		setDRMError(detailDRMError);
	}

	public DRMAgentException(String detailMessage, DRMError detailDRMError, Throwable throwable) {
		super(detailMessage, throwable);
		setDRMError(detailDRMError);
	}

	public DRMError getDRMError() {
		return mDRMError;
	}

	private void setDRMError(DRMError drmError) {
		this.mDRMError = drmError;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof DRMAgentException)) return false;

		DRMAgentException that = (DRMAgentException) o;

		// Compares only the error code with ==, so exceptions with different messages or causes
		// but the same DRMError are equal; hashCode matches this.
		return mDRMError == that.mDRMError;

	}

	@Override
	public int hashCode() {
		return mDRMError != null ? mDRMError.hashCode() : 0;
	}

	@Override
	public String toString() {
		return "DRMAgentException{" +
				"mDRMError=" + mDRMError +
				"} " + super.toString();
	}
}
