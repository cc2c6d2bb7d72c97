package com.obmelia.drmagent.internal;

import java.util.Date;

/**
 * Filled by the native initializer with what it decoded from the runtime activation data (RAD).
 * Dates are milliseconds since the epoch; -1 marks a value not set.
 */
public class RADInfo {

	public long generationDate = -1;

	public long expirationDate = -1;

	public int type = -1;

	/**
	 * @return the generation date, null if not set.
	 */
	public Date getGenerationDate() {
		return generationDate == -1 ? null : new Date(generationDate);
	}

	/**
	 * @return the expiration date, null if not set.
	 */
	public Date getExpirationDate() {
		return expirationDate == -1 ? null : new Date(expirationDate);
	}
}
