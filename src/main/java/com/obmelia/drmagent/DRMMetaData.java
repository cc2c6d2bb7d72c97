package com.obmelia.drmagent;

/**
 * Metadata fields of protected content. The native field id is the ordinal plus one, so the
 * order of the constants must not change.
 */
public enum DRMMetaData {
	/** Native field id 1. */
	CONTENT_ID,
	/** Native field id 2. */
	CONTENT_TYPE,
	/** Native field id 3: the silent rights issuer URL. */
	RI_URL_SILENT
}
