package com.obmelia.drmagent;

/**
 * The protection schemes of content. The native layer receives the ordinal.
 */
public enum DRMScheme {
	CLEARTEXT,
	PLAYREADY
}
