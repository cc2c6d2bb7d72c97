package com.obmelia.drm.android.reference;

/**
 * Argument and state checks of the application.
 */
public final class Assertions {

	private Assertions() {
	}

	/**
	 * @return the reference, when it is not null
	 * @throws NullPointerException with the given message when the reference is null
	 */
	public static <T> T checkNotNull(T reference, Object errorMessage) {
		if (reference == null) {
			throw new NullPointerException(String.valueOf(errorMessage));
		}
		return reference;
	}
}
