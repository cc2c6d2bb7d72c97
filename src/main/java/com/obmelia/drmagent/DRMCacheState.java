package com.obmelia.drmagent;

/**
 * How much of a content is held in the download cache.
 */
public enum DRMCacheState {
	/** Nothing cached. */
	NONE,
	/** Part of the content cached. */
	PARTIAL,
	/** All of the content cached. */
	COMPLETE
}
